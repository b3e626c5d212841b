package io.vessel.data;

// the batch whose definitions were opened last: "Search in batch" and "View batch" use it
public class ActiveBatch {

    private static final ActiveBatch instance = new ActiveBatch();

    private long activeBatch;

    public static ActiveBatch getInstance() {
        return instance;
    }

    public long getActiveBatch() {
        return activeBatch;
    }

    public void setActiveBatch(long activeBatch) {
        this.activeBatch = activeBatch;
    }
}
