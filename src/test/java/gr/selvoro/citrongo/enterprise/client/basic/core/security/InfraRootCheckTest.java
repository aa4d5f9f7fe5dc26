/*
 * Runs the root check end to end under Robolectric. An empty su file is made in a temporary
 * folder, and the detector is made to search only that folder. The welcome screen is created, and
 * the RootDetector intent it starts is picked out and run. Then the RootHelper state is checked. A
 * parsed web-service reply must then lead to a restart at WelcomeScreen, a row in the server's
 * POSTS table and a cleared initialized flag. The server is held in a field so that tearDown can
 * stop it even after a failed assertion.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootToolsInternalMethods;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;
import standin.server.InfraModules;
import standin.server.StandInServer;

/** The root check: the start screen has it run in the background; a server that forbids root then has the data wiped. */
@RunWith(RobolectricTestRunner.class)
public class InfraRootCheckTest {

    /**
     * Null when the test fails before StandInServer.start returns, which is why tearDown checks
     * it.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so neither the desktop nor the server
        // carries over into the next test.
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    @Test
    public void aRootedDeviceIsWipedWhenTheServerForbidsRoot() throws Exception {
        // the device has a su binary: the check looks in a folder of the test instead of this host's folders
        final File bin = java.nio.file.Files.createTempDirectory("bin").toFile();
        assertTrue(new File(bin, "su").createNewFile());
        // Only findBinary is overridden. It answers from the temp folder, so the result does not
        // depend on whether the build machine has su.
        RootDetector.setRim(new RootToolsInternalMethods() {
            @Override
            public boolean findBinary(String binaryName) {
                return new File(bin, binaryName).exists();
            }
        });
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        final Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        InfraModules.install(server);
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());
        // Marks the app as set up, so that the wipe can later be seen as this flag turning back to
        // false.
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();

        Robolectric.buildActivity(WelcomeScreen.class).create();
        Intent check = null;
        // Drains the whole queue of started services. If several RootDetector intents were
        // started, the last one is kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (RootDetector.class.getName().equals(started.getComponent().getClassName())) check = started;
        }
        assertNotNull("the start screen runs the root check", check);
        // handleIntent runs the check synchronously on the test thread, so the RootHelper asserts
        // below see its result.
        Robolectric.buildIntentService(RootDetector.class, check).create().handleIntent();
        assertTrue(RootHelper.get(app).isRooted());
        assertFalse("not again within a day", RootHelper.get(app).shouldCheck());
        assertTrue("allowed until the server says otherwise", RootHelper.get(app).isRootAllowed());

        // Cleared so that the activity found below can only have been started after the reply is
        // parsed.
        shadowOf(app).clearNextStartedActivities();
        GenericDataProcessor.parseWebServiceResponse("{\"root\":{\"hdrs\":{\"jbA\":false},\"data\":\"\"}}");
        final Intent[] restarted = new Intent[1];
        // getNextStartedActivity consumes what it returns, so the first activity seen is
        // remembered across polls. The condition also needs a POSTS row, and both must hold within
        // 60 000 ms.
        StartScreens.runUntil(() -> (restarted[0] = restarted[0] != null ? restarted[0] : shadowOf(app).getNextStartedActivity()) != null
                && !server.rows(InfraModules.POSTS).isEmpty(), 60_000);
        assertEquals(WelcomeScreen.class.getName(), restarted[0].getComponent().getClassName());
        assertFalse(DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).getBoolean("initialized", false));
    }
}
