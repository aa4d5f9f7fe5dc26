/*
 * Checks that a file is uploaded whole through the v2 uploader. A 40 KB file is written through
 * the application's file layer and queued as an UploadFileJobV2 on the UploadFileManagerV2
 * singleton. The test then polls until the StandInServer's UPLOADS table holds a row and the job
 * reports completion. The session must point at the server over http before the manager starts,
 * and the manager must be started before the job is added. The decoded row data must match the
 * written bytes exactly.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** A file upload (v2): sent to the user node in Base64 chunks until the server holds all of it. */
@RunWith(RobolectricTestRunner.class)
public class InfraUploadV2Test {

    private StandInServer server;

    @After
    public void tearDown() {
        // The manager singleton outlives the test, so it is shut down first; the server is stopped
        // only if the test got far enough to start it.
        UploadFileManagerV2.getInstance().shutdown();
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    @Test
    public void aFileIsUploadedWhole() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());

        byte[] content = new byte[40 * 1024];
        // Fills 40 * 1024 = 40960 bytes with a repeating pattern that wraps through the byte cast.
        // For example, i = 9 gives 279, which is stored as 23, so a chunk that is misplaced or
        // dropped changes the decoded result.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
        File photo = new File(app.getFilesDir(), "internalstorage/Photos/site.jpg");
        photo.getParentFile().mkdirs();
        // stored as the application stores its files (encrypted when local storage is)
        java.io.OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(photo, 0);
        out.write(content);
        out.close();

        UploadFileManagerV2.getInstance().start();
        UploadFileJobV2 job = new UploadFileJobV2(photo.getAbsolutePath(), content.length); // the size the file index keeps
        UploadFileManagerV2.getInstance().addJob(job);

        Map<String, String> uploaded = null;
        // Polls every 50 ms for up to 120 seconds. Each pass runs pending main-looper work and
        // rereads the first UPLOADS row; the loop ends once that row exists and the job is
        // completed.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && (uploaded == null || !job.isCompleted()); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            if (!server.rows(InfraModules.UPLOADS).isEmpty()) uploaded = server.rows(InfraModules.UPLOADS).get(0);
        }
        assertTrue(job.isCompleted());
        assertEquals("site.jpg", uploaded.get("name"));
        // The server keeps the data as Base64 text, so it is decoded before being compared with
        // the plain content written at the start.
        assertTrue(java.util.Arrays.equals(content, Base64.getDecoder().decode(uploaded.get("data"))));
    }
}
