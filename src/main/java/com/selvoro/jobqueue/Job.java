package com.selvoro.jobqueue;

import java.util.UUID;

public abstract class Job {

    private static final int DEFAULT_MAX_RETRIES = -1;
    private static final long DEFAULT_TIMEOUT = -1;
    private static final long DEFAULT_DELAY = -1;

    private String id = UUID.randomUUID().toString();
    private String label;
    private int retries;
    private int maxRetries;
    private long timeOfCreation;
    private long timeout;
    private long delay;
    private long lastRun;

    public Job() {
        this(null);
    }

    public Job(String label) {
        this.label = label;
        this.maxRetries = DEFAULT_MAX_RETRIES;
        this.timeout = DEFAULT_TIMEOUT;
        this.delay = DEFAULT_DELAY;
        this.timeOfCreation = System.currentTimeMillis();
        this.lastRun = 0;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public void incrementRetries() {
        this.retries++;
    }

    public final void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetries() {
        return retries;
    }

    public long getTimeOfCreation() {
        return timeOfCreation;
    }

    public long getLastRun() {
        return lastRun;
    }

    public final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final void setDelay(long delay) {
        this.delay = delay;
    }

    public final boolean isExpired() {
        return (retries > 0 && retries > maxRetries && maxRetries != DEFAULT_MAX_RETRIES) ||
                (timeout != DEFAULT_TIMEOUT && System.currentTimeMillis() - timeOfCreation > timeout);
    }

    public final boolean isDelayed() {
        return (delay > 0 && System.currentTimeMillis() - lastRun <= delay);
    }

    public final void reset() {
        retries = 0;
        lastRun = 0;
        timeOfCreation = System.currentTimeMillis();
    }

    public final void execute(Callback callback) {
        retries++;
        lastRun = System.currentTimeMillis();
        try {
            Object data = onExecute();
            if (callback != null) {
                callback.onSuccess(id, data);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(id, e);
            }
        }
    }

    public boolean shouldRun() {
        // this method is overrideable to check for condition
        return true;
    }

    public abstract Object onExecute() throws Exception;

    public interface Callback {
        void onSuccess(String id, Object data);
        void onFailure(String id, Exception e);
    }

}
