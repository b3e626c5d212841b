package io.vessel.data;

// a definition as the backend's getbatch sends it
public class Definition {
    public long batch_id;
    public String term;
    public String full_name;
    public String link;
    public String title;
    public String description;
}
