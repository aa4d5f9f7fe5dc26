/*
 * Checks the connectivity broadcast path. With the upload server unreachable, an upload job fails.
 * After the server address is corrected, a CONNECTIVITY_ACTION broadcast makes the job run again
 * and complete, and the indicator broadcast goes out with this package set. A second test only
 * times the main looper while the same broadcast is handled.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** The network comes back: the receiver the application registers restarts a failed upload and tells the indicator. */
@RunWith(RobolectricTestRunner.class)
public class InfraNetworkStateTest {

    private StandInServer server;

    @After
    public void tearDown() {
        // UploadFileManager is a singleton, so its jobs would otherwise carry into the next test;
        // the null check covers the second test, which starts no server.
        UploadFileManager.getInstance().shutdown();
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    @Test
    public void aFailedUploadRestartsWhenTheNetworkIsBack() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL("127.0.0.1:1"); // no network: nothing answers

        // The pattern i * 7 wraps modulo 256 (index 40 gives 280, stored as 24), so a shifted,
        // truncated or zero-filled upload fails the array comparison below.
        byte[] content = new byte[8 * 1024];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File file = new File(app.getFilesDir(), "internalstorage/Photos/offline.jpg");
        file.getParentFile().mkdirs();
        OutputStream out = FileSystemOperations.getOutputStream(file, 0);
        out.write(content);
        out.close();
        final UploadFileJob job = new UploadFileJob(file.getAbsolutePath(), content.length);
        UploadFileManager.getInstance().addJob(job);
        // runUntil gives up after 60 seconds; the assertion after it tells a real failure from a
        // timeout.
        StartScreens.runUntil(job::isFailed, 60_000);
        assertTrue("the upload fails while nothing answers", job.isFailed());

        SessionData.getInstance().setUserNodeServerURL(server.address());
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartScreens.runUntil(job::isCompleted, 60_000);

        assertTrue("restarted and completed", job.isCompleted());
        byte[] held = Base64.getDecoder().decode(server.rows(InfraModules.UPLOADS).get(0).get("data"));
        assertTrue(java.util.Arrays.equals(content, held));
        Intent indicator = null;
        // The loop keeps the last broadcast carrying the indicator's action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (app.getString(R.string.intent_indicator_controller_networkstatus_event).equals(sent.getAction())) indicator = sent;
        }
        assertEquals("the indicator is told, in this package", app.getPackageName(), indicator.getPackage());
    }

    @Test
    public void theMainThreadIsFreeWhileTheNetworkComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Queued main-looper work is drained first, so the timed idle below covers only the
        // broadcast's handling; under one second means the receiver did not hold the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the broadcast is handled without holding the main thread", System.currentTimeMillis() - start < 1000);
    }
}
