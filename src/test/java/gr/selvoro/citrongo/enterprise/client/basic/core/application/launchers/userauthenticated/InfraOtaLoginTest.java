/*
 * Starts a StandInServer whose capabilities ask for mode "1", logs in as demo, and checks that the
 * session switched to OTA encryption over http and still reached MainDesktop with the IRIS apps on
 * screen. The asked helper searches the requests the server received, so that the test can inspect
 * the parameters the confirmation and IRIS calls carried.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * Login when the server's capabilities ask for over-the-air encryption over plain http: the
 * confirmation and the IRIS go out encrypted and their encrypted replies are read.
 */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfraOtaLoginTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first received request whose path ends with the given suffix, or null when none
     * does. It holds the list's monitor while iterating because the server thread appends to it.
     */
    private StandInServer.Request asked(String path) {
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                if (request.path.endsWith(path)) return request;
        }
        return null;
    }

    @Test
    public void encryptedLoginReachesMainDesktop() throws Exception {
        server = StartHandlers.startStandIn();
        // Capabilities mode "1" is the setting that sends the client down the encrypted path in
        // this test.
        server.settings.setProperty("capabilities.mode", "1");

        Activity shown = StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");

        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        // the IRIS reply was decrypted and parsed: its apps are on the desktop
        assertTrue(StartScreens.texts(shown.getWindow().getDecorView()).contains("Orders"));
        assertTrue(SessionData.getInstance().getUseOTAEncryption());
        assertEquals("http", SessionData.getInstance().getURLScheme());
        StandInServer.Request confirmation = asked("/ac.aspx");
        // The confirmation must carry the device identifier in parama and the user name in cgo.u.
        assertEquals(SessionData.getInstance().getDeviceUniqueIdentifier(), confirmation.param("parama"));
        assertEquals("demo", confirmation.param("cgo.u"));
        // Only the presence of paramb on the IRIS request is checked, not its value.
        assertTrue(asked(StartHandlers.IRIS_PATH).params.containsKey("paramb"));
        // The first login row the server recorded must have status "1".
        assertEquals("1", server.rows(StartHandlers.LOGINS).get(0).get("status"));
    }
}
