package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.InfraModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start, a user with a second-factor token (stand-in setting token.NAME) logs in; the server's push asks for
 * the token, the token dialog opens, a wrong token is refused and the right one is confirmed and sent from then on.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesEnterTokenTest {

    /**
     * Assigned inside the test and stopped in stop(); no other member reads it.
     */
    private StandInServer server;

    @After
    public void stop() {
        // Stops the push service started by the login, then the server, so neither runs on into
        // the next test.
        PushChannelService.stopService();
        server.stop();
    }

    @Test
    public void aTokenUserLogsInAndEntersTheToken() throws Exception {
        server = StartHandlers.startStandIn();
        // The key names the user "demo" logged in below; "4711" is the token entered as the right
        // one later, and any other entry is refused.
        server.settings.setProperty("token.demo", "4711");
        StartScreens screens = new StartScreens(new File("target/start-screens/token"), false);
        Activity desktop = StartProgram.run(screens, server.address(), "demo", "demo123");
        assertTrue(String.valueOf(desktop), desktop instanceof MainDesktop);

        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] asked = new Intent[1];
        assertTrue(StartScreens.runUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so every poll drops other
            // activities from the queue until EnterToken appears, for up to 60000 ms.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && EnterToken.class.getName().equals(next.getComponent().getClassName())) asked[0] = next;
            return asked[0] != null;
        }, 60000));
        EnterToken token = StartScreens.start(EnterToken.class, asked[0]);
        EditText entry = token.findViewById(R.id.TokenDialogPasswordEntryText);

        // "1234" differs from the server's "4711", so the server keeps asking for a token.
        entry.setText("1234");
        token.findViewById(R.id.TokenDialogButtonOk).performClick();
        // the server still asks for a token: the field is cleared and the dialog stays
        assertTrue(StartScreens.runUntil(() -> entry.getText().length() == 0, 30000));
        assertFalse(token.isFinishing());
        assertTrue(GlobalApplicationContext.isTokenIncomplete());

        entry.setText("4711");
        screens.show(token);
        token.findViewById(R.id.TokenDialogButtonOk).performClick();
        assertTrue(StartScreens.runUntil(token::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        assertFalse(GlobalApplicationContext.isTokenIncomplete());

        // the channel, opened again as the system runs the service, carries the token
        org.robolectric.Robolectric.buildService(PushChannelService.class).create().startCommand(0, 2);
        assertTrue(StartScreens.runUntil(() -> server.rows(InfraModules.PUSH_CLIENTS).size() == 2, 30000));
        // Row index 1 is the channel opened just above, so it must be the one carrying the
        // confirmed token.
        assertEquals("4711", server.rows(InfraModules.PUSH_CLIENTS).get(1).get("cgo.token"));
        assertEquals("4711", SessionData.getInstance().getTokenPassword());
    }
}
