/*
 * Starts the StandInServer through StartHandlers, runs the program from its start screens to the
 * desktop with a login, and waits until the server holds a push client row. It then checks that
 * each request to "/ws/" came over TLS, pushes a JSON reply through InfraModules, and waits for
 * the desktop's view tagged with the reply's menu item id to show the count of inserted rows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.InfraModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** From the start (capabilities mode 0, https): a reply the server pushes while the desktop runs reaches it (the Email badge). */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfraPushChannelStartTest {

    private StandInServer server;

    /**
     * Runs after each test. stopService is a static call, so the push service is stopped
     * explicitly, before the server itself.
     */
    @After
    public void stop() {
        PushChannelService.stopService();
        server.stop();
    }

    @Test
    public void aPushedMailReachesTheRunningDesktopOverHttps() throws Exception {
        server = StartHandlers.startStandIn();
        Activity desktop = StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        assertTrue(StartScreens.runUntil(() -> !server.rows(InfraModules.PUSH_CLIENTS).isEmpty(), 30000));
        // Iterates under the list's own lock. Only requests to "/ws/" are checked, and each of
        // them must have come over TLS.
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                if (request.path.equals("/ws/")) assertTrue(request.tls);
        }

        InfraModules.push(server, "{\"root\":{\"hdrs\":{},\"data\":{\"sm\":\"df\",\"storage\":\"db:DBCgo/D0_11499_DB1\","
                + "\"datamap\":\"Id:Id,Subject:Subject\",\"mnid\":\"MenuItem1_11499_\",\"insert\":{\"D0_11499_DB1\":["
                + "{\"Id\":\"1\",\"Subject\":\"Budget\"},{\"Id\":\"2\",\"Subject\":\"Agenda\"}]}}}}");
        // The pushed data inserts two rows, so the view tagged "MenuItem1_11499_" must become
        // shown and read "2". runUntil polls for up to 30000 ms.
        assertTrue(StartScreens.runUntil(() -> {
            TextView badge = (TextView) desktop.getWindow().getDecorView().findViewWithTag("MenuItem1_11499_");
            return badge != null && badge.isShown() && "2".equals(String.valueOf(badge.getText()));
        }, 30000));
    }
}
