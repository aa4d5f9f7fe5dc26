/*
 * Keeps one file-backed job queue per name, cached for the life of the process. Each queue is
 * stored under the app's files directory and uses PendingItemJobAdapter for its JSON form. It adds
 * a check for whether every job is stalled and a helper that empties the queue.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import android.content.Context;

import com.selvoro.jobqueue.FileJobQueue;
import com.selvoro.jobqueue.Job;
import com.selvoro.jobqueue.Job.JobStatus;
import com.selvoro.jobqueue.Job.NetworkRequirement;
import com.selvoro.jobqueue.JobAdapter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class PendingActionJobQueue extends FileJobQueue<Job> {

    public static final String V2_JOB_QUEUE = "job_queue";
    public static final String AS_JOB_QUEUE = "as_job_queue";
    /**
     * Keyed by queue name. Entries are never removed, so each name maps to the same queue instance
     * once created.
     */
    private static Map<String, PendingActionJobQueue> sQueueMap =
        new HashMap<String, PendingActionJobQueue>();
    public static final int MAX_RETRIES = 5;

    protected PendingActionJobQueue(File backingFile, JobAdapter<Job> adapter) throws IOException {
        super(backingFile, adapter);
        // Failures to create the directories or the file are only logged, and the queue object is
        // still returned.
        if (!backingFile.exists()) {
            try {
                backingFile.getParentFile().mkdirs();
                backingFile.createNewFile();
            } catch (Exception e) {
                Timber.e(e, "Caught exception");
            }
        }
    }

    public static PendingActionJobQueue getInstance(final Context context, final String name) {
        if (!sQueueMap.containsKey(name)) {
            // The file name is the queue name itself, so "job_queue" and "as_job_queue" are
            // separate files.
            File backingFile = new File(context.getFilesDir(), name);
            try {
                PendingActionJobQueue queue =
                    new PendingActionJobQueue(backingFile, new PendingItemJobAdapter());
                sQueueMap.put(name, queue);
            } catch (IOException e) {
                // The IOException is turned into an unchecked exception, so callers of getInstance
                // need no try block.
                throw new RuntimeException("Could not create queue.");
            }
        }
        return sQueueMap.get(name);
    }

    /**
     * Returns false as soon as any job is not Stalled or can run on networkReq. With jobs [Stalled
     * and WiFi-only] on cellular, it returns true. An empty queue also returns true.
     */
    public synchronized boolean areAllJobsStalledOrNotInRequiredNetwork(NetworkRequirement networkReq) {
        for (Job item : list()) {
            if (item.getJobStatus() != JobStatus.Stalled || item.shouldRunOnNetwork(networkReq)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the head repeatedly until size is zero, holding the queue lock throughout.
     */
    public synchronized void emptyQueue() {
        while (size() > 0) {
            remove();
        }
    }
}
