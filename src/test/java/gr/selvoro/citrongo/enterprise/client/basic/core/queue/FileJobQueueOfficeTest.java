/*
 * Checks that PendingActionJobQueue keeps its jobs in a file, one line per job, so that a second
 * queue opened on the same file sees the same jobs, classes, ids, labels and order. The first test
 * adds two jobs through the shared instance, reads the file, reopens it, runs the head job and
 * removes it. The second test uses a file of its own to cover skip, update, remove of an unknown
 * job, the listener's replay and emptyQueue. Each check of what is on disk builds a fresh queue
 * with restart, so it sees only what was written and not what the first queue holds in memory.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvoro.jobqueue.Job;
import com.selvoro.jobqueue.JobQueue;

import gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs.PostDataJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs.PostLogJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileJobQueueOfficeTest {

    /**
     * Each call builds a new queue that shares nothing with the first one, so its contents come
     * only from the file; the tests call it again after every change rather than keeping one copy,
     * because a kept copy would not see later writes.
     */
    private static PendingActionJobQueue restart(File file) throws Exception {
        // a new process reads the same file with a new queue
        return new PendingActionJobQueue(file, new PendingItemJobAdapter());
    }

    @Test
    public void jobsPersistSurviveARestartAndRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared instance and a File built from the same name under the files directory must
        // be the same storage, or the line count below would not match.
        PendingActionJobQueue queue = PendingActionJobQueue.getInstance(context, PendingActionJobQueue.AS_JOB_QUEUE);
        File file = new File(context.getFilesDir(), PendingActionJobQueue.AS_JOB_QUEUE);

        HashMap<String, String> log = new HashMap<String, String>();
        log.put("com.selvoro.intent.EXTRA_logCommand", "sync");
        // Built with an empty first argument and null data; run below, this job reports
        // Boolean.FALSE through onSuccess, which the test expects.
        Job post = new PostDataJob("", null);
        post.setLabel("notes");
        Job logJob = new PostLogJob(3, log);
        queue.add(post);
        queue.add(logJob);

        // one line a job, naming its class
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Two adds give exactly two lines in add order: the data job's class on the first line and
        // the log job's class on the second.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains(PostDataJob.class.getName()));
        assertTrue(lines.get(1).contains(PostLogJob.class.getName()));

        // The reopened queue must rebuild each job as its own class with the same id and label,
        // and keep the log job second.
        PendingActionJobQueue again = restart(file);
        assertEquals(2, again.size());
        Job head = again.peek();
        assertTrue(head instanceof PostDataJob);
        assertEquals(post.getId(), head.getId());
        assertEquals("notes", head.getLabel());
        assertEquals(logJob.getId(), again.list().get(1).getId());

        // running the head: done, so the queue drops it (as the queue service does on success)
        final List<Object> results = new ArrayList<Object>();
        // The callback is expected to be called before execute returns, since the result list is
        // checked at once with no waiting.
        head.execute(context, new Job.Callback() {
            @Override
            public void onSuccess(String id, Object data) {
                results.add(data);
            }

            @Override
            public void onFailure(String id, Exception e) {
                results.add(e);
            }
        });
        assertEquals(1, results.size());
        // A run that ends in onSuccess with FALSE still counts one retry on the job.
        assertEquals(Boolean.FALSE, results.get(0));
        assertEquals(1, head.getRetries());
        // remove is given the job as the queue finds it by id; afterwards each fresh read of the
        // file holds one job, the log job, at the head.
        again.remove(again.getJob(head.getId()));
        assertEquals(1, restart(file).size());
        assertEquals(logJob.getId(), restart(file).peek().getId());
    }

    @Test
    public void skipUpdateRemoveAndRetriesFollowTheQueueRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A separate file, so this test never sees jobs written through the shared instance.
        File file = new File(context.getFilesDir(), "rules_queue");
        PendingActionJobQueue queue = restart(file);
        Job first = new PostDataJob("", null);
        Job second = new PostDataJob("", null);
        queue.add(first);
        queue.add(second);

        // skip moves the head to the end, on disk too
        queue.skip();
        // After skip, a fresh read puts the second job at the head, so the first job was moved to
        // the end of the file as well.
        assertEquals(second.getId(), restart(file).peek().getId());

        // retries counted in memory reach the file only with update()
        Job cached = queue.getJob(first.getId());
        // cached is the job as the queue holds it in memory; with a maximum of 1 retry, one run
        // leaves it not expired and a second run expires it, so expiry comes only once the count
        // passes the maximum.
        cached.setMaxRetries(1);
        cached.execute(context, null);
        // A null callback is accepted and the retry is still counted, but a fresh read shows 0
        // until update() writes the file, after which it shows 1.
        assertEquals(0, restart(file).getJob(first.getId()).getRetries());
        queue.update();
        assertEquals(1, restart(file).getJob(first.getId()).getRetries());
        assertFalse(cached.isExpired());
        cached.execute(context, null);
        assertTrue(cached.isExpired());

        // a job not in the queue changes nothing; the listener replays what is stored
        queue.remove(new PostDataJob("", null));
        // The unknown job removed above left both stored jobs in place, which the replay count of
        // two confirms.
        final List<String> replayed = new ArrayList<String>();
        // Setting the listener calls onAdd once for each stored job straight away, so the list
        // holds two ids before anything else runs.
        queue.setListener(new JobQueue.Listener<Job>() {
            @Override
            public void onAdd(JobQueue<Job> q, Job value) {
                replayed.add(value.getId());
            }

            @Override
            public void onRemove(JobQueue<Job> q) {
                replayed.add("removed");
            }
        });
        assertEquals(2, replayed.size());
        // Emptying clears both memory and file, and the list growing from two entries to four
        // means the two stored jobs produced two more listener calls.
        queue.emptyQueue();
        assertNull(queue.peek());
        assertEquals(0, restart(file).size());
        assertEquals(4, replayed.size());
    }
}
