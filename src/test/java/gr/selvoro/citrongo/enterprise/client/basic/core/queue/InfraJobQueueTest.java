/*
 * Covers the log path end to end: a log broadcast handled by LogBroadcastReceiver becomes a job
 * that JobQueueService posts to a server started in the test, and the posted fields are read back
 * from that server. The second test checks only a job's network rule and needs no service.
 * tearDown destroys the service and stops the server, each only if the test got far enough to
 * create it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selvoro.jobqueue.Job;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs.PostLogJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.receivers.LogBroadcastReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** Logs that another app sends are queued by the job queue service and posted to the user node. */
@RunWith(RobolectricTestRunner.class)
public class InfraJobQueueTest {

    /**
     * Kept in fields so tearDown can release them even when an assertion fails partway.
     */
    private StandInServer server;
    private ServiceController<JobQueueService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void aLogBroadcastIsQueuedAndPosted() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        // The session is pointed at the test server over plain http so the job's post lands where
        // the test reads its rows.
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());

        // the application starts the queue service
        Intent started = null;
        // Drains every started-service intent and keeps the last one for JobQueueService, skipping
        // other services the application started; the service is then built from that intent so it
        // gets whatever the application put on it.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (JobQueueService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        assertNotNull(started);
        service = Robolectric.buildService(JobQueueService.class, started).create();

        // The log type, command and exception extras are the three values that the post is later
        // checked for.
        new LogBroadcastReceiver().onReceive(app, new Intent("com.selvoro.intent.ACTION_LOG")
                .putExtra("com.selvoro.intent.EXTRA_logType", 3)
                .putExtra("com.selvoro.intent.EXTRA_logCommand", "sync")
                .putExtra("com.selvoro.intent.EXTRA_logException", "timeout"));

        Map<String, String> posted = null;
        // Polls for up to a minute: the post runs off the test thread, so each round idles the
        // main looper to let queued work run, then scans the rows for one whose cgo.m is
        // logWSTraffic.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && posted == null; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (Map<String, String> post : server.rows(InfraModules.POSTS)) {
                if ("logWSTraffic".equals(post.get("cgo.m"))) posted = post;
            }
        }
        assertNotNull(posted);
        // Rows map strings to strings, so the log type 3 comes back as the text "3".
        assertEquals("3", posted.get("cgo.logtype"));
        assertEquals("sync", posted.get("cgo.cmd"));
        assertEquals("timeout", posted.get("cgo.exception"));
    }

    @Test
    public void aWifiOnlyJobWaitsForWifi() {
        // A Wi-Fi requirement refuses a cell network and accepts Wi-Fi, while a job with no
        // requirement set accepts cell.
        Job job = new PostLogJob(1, null);
        job.setNetworkRequirement(Job.NetworkRequirement.NetworkWifi);
        assertFalse(job.shouldRunOnNetwork(Job.NetworkRequirement.NetworkCell));
        assertTrue(job.shouldRunOnNetwork(Job.NetworkRequirement.NetworkWifi));
        assertTrue(new PostLogJob(1, null).shouldRunOnNetwork(Job.NetworkRequirement.NetworkCell));
    }
}
