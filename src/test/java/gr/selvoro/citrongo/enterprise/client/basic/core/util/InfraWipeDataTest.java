/*
 * Checks a data wipe triggered by WipeDataHelper.wipeData while the desktop is running. The test
 * first plants state the wipe must remove: an initialized flag in AppData, a badge count of 4 and
 * a document under internal storage. It then polls until a restarted activity has been seen and
 * the server has received a POST. It asserts the restart goes to WelcomeScreen, that some POST
 * carried cgo.m = RSTPN, and that the flag, the badge and the document are gone.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** A wipe (remote command, policy or root veto): the server stops pushing, the data goes, the app starts over. */
@RunWith(RobolectricTestRunner.class)
public class InfraWipeDataTest {

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        // Stops the server only if the test got far enough to start it.
        if (server != null) server.stop();
    }

    @Test
    public void wipeResetsPushClearsDataAndRestarts() throws Exception {
        // the wipe comes while the application runs
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());
        // The flag is written through DataToolProvider, the same accessor the later assertion
        // reads through, so both see the same preferences.
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();
        BadgeManager.get(app).saveBadge("pending_items_badge", 4);
        File document = new File(app.getFilesDir(), "internalstorage/Documents/report.txt");
        document.getParentFile().mkdirs();
        // Writes the document with a plain FileOutputStream; the test only checks that the file no
        // longer exists, not its contents.
        FileOutputStream out = new FileOutputStream(document);
        out.write("secret".getBytes());
        out.close();
        // Clears activities started during desktop start-up, so the next started activity can only
        // come from the wipe.
        shadowOf(app).clearNextStartedActivities();

        WipeDataHelper.wipeData("Data erased by the administrator");

        Intent restarted = null;
        // Polls every 20 ms for up to 60 seconds, which is about 3000 passes. The loop ends once a
        // restart has been seen and the POSTS table is no longer empty.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && (restarted == null || server.rows(InfraModules.POSTS).isEmpty()); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // Keeps the first activity started after the wipe and stops reading once one has been
            // found.
            if (restarted == null) restarted = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(restarted);
        assertEquals(WelcomeScreen.class.getName(), restarted.getComponent().getClassName());
        boolean reset = false;
        // Any POST with cgo.m equal to RSTPN satisfies the check, whatever order the posts arrived
        // in.
        for (Map<String, String> post : server.rows(InfraModules.POSTS)) {
            reset |= "RSTPN".equals(post.get("cgo.m"));
        }
        assertTrue(reset);
        // The flag's default is false, so this passes whether the wipe cleared the value or
        // removed the whole preferences file.
        assertFalse(DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).getBoolean("initialized", false));
        assertEquals(0, app.getSharedPreferences("badges", Context.MODE_PRIVATE).getInt("pending_items_badge", 0));
        assertFalse(document.exists());
    }
}
