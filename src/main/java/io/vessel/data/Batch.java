package io.vessel.data;

// a batch as the backend's getbatch sends it
public class Batch {
    public long id;
    public String title;
}
