/*
 * Base class for a unit of queued work, carrying a random id, a label, retry and timing counters,
 * a status and a network requirement. execute counts an attempt, stamps the run time, calls the
 * subclass's onExecute, and reports either the result or the thrown exception to an optional
 * callback. isExpired and isDelayed compare those counters with the limits set by setters, where
 * -1 means no limit. Subclasses supply the work by overriding one of the two onExecute forms.
 */
package com.selvoro.jobqueue;

import android.content.Context;

import java.util.UUID;

public abstract class Job {

    /**
     * -1 in any of these three limits means the limit is off.
     */
    private static final int DEFAULT_MAX_RETRIES = -1;
    private static final long DEFAULT_TIMEOUT = -1;
    private static final long DEFAULT_DELAY = -1;

    /**
     * A new random UUID for each instance; setId can replace it.
     */
    private String id = UUID.randomUUID().toString();
    private String label;
    private int retries;
    private int maxRetries;
    private long timeOfCreation;
    private long timeout;
    private long delay;
    /**
     * Zero means the job has not run since it was built or reset.
     */
    private long lastRun;
    private JobStatus jobStatus = JobStatus.Waiting;
    /**
     * The default accepts any connection, as shouldRunOnNetwork shows.
     */
    private NetworkRequirement requiredNetwork = NetworkRequirement.NetworkCell;

    /** Where a job stands; a queue skips jobs that wait for dependencies or have stalled. */
    public enum JobStatus {
        Waiting, Running, Stalled, WaitingForDependencies
    }

    /** The connection a job needs: any (cell) or Wi-Fi only. */
    public enum NetworkRequirement {
        NetworkCell, NetworkWifi
    }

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

    /**
     * Example with maxRetries 3: after four executes, retries is 4 > 3, so the job is expired.
     * With a timeout of 60000, it expires once more than 60000 ms have passed since creation or
     * the last reset.
     */
    public final boolean isExpired() {
        return (retries > 0 && retries > maxRetries && maxRetries != DEFAULT_MAX_RETRIES) ||
                (timeout != DEFAULT_TIMEOUT && System.currentTimeMillis() - timeOfCreation > timeout);
    }

    /**
     * Example with delay 5000 after a run at t: at t+3000 the job is delayed, at t+6000 it is not.
     * Before any run, lastRun is 0, so the elapsed time is huge and the job is not delayed.
     */
    public final boolean isDelayed() {
        return (delay > 0 && System.currentTimeMillis() - lastRun <= delay);
    }

    /**
     * Also restarts the timeout clock from now.
     */
    public final void reset() {
        retries = 0;
        lastRun = 0;
        timeOfCreation = System.currentTimeMillis();
    }

    /**
     * retries counts this attempt before the work runs. An exception thrown by onSuccess is caught
     * too and passed to onFailure; with a null callback, failures are dropped silently.
     */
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

    /**
     * Same steps as the other execute, but it passes the Context; the default onExecute(Context)
     * falls back to the no-argument form.
     */
    public final void execute(Context context, Callback callback) {
        retries++;
        lastRun = System.currentTimeMillis();
        try {
            Object data = onExecute(context);
            if (callback != null) {
                callback.onSuccess(id, data);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(id, e);
            }
        }
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public NetworkRequirement getNetworkRequirement() {
        return requiredNetwork;
    }

    public void setNetworkRequirement(NetworkRequirement requiredNetwork) {
        this.requiredNetwork = requiredNetwork;
    }

    /** A job that needs Wi-Fi runs only on Wi-Fi; any other job runs on any connection. */
    public boolean shouldRunOnNetwork(NetworkRequirement available) {
        return requiredNetwork != NetworkRequirement.NetworkWifi || available == NetworkRequirement.NetworkWifi;
    }

    public boolean shouldRun() {
        // this method is overrideable to check for condition
        return true;
    }

    /** A job overrides one of the two onExecute forms: this one, or the one given a Context. */
    public Object onExecute() throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " overrides no onExecute");
    }

    public Object onExecute(Context context) throws Exception {
        return onExecute();
    }

    public interface Callback {
        void onSuccess(String id, Object data);
        void onFailure(String id, Exception e);
    }

}
