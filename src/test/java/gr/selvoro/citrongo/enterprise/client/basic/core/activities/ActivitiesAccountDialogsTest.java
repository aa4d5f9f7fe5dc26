/*
 * Drives the account dialogs the VM raises in a logged-in session and checks each outcome on the
 * server, in stored preferences and in SessionData. Before each test a StandInServer is started,
 * the device is prepared and a real login runs with demo/demo123. After each test, client
 * authentication is switched off and the server is stopped. opened posts the message code to the
 * VM's UI-thread handler and hands off to started, which waits for the matching activity Intent
 * and builds that activity so the test can fill its fields and press OK.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.ActivitiesModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The account dialogs the VM opens on the server's word (message 19 change password, 7 wrong password, 18 client
 * certificate; 21 token: ActivitiesEnterTokenTest), each confirming with the stand-in registration server after a
 * real login.
 */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesAccountDialogsTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StartHandlers.startStandIn();
        ActivitiesTestSupport.setUpDevice();
        // StartProgram.run drives the start screens through login to the desktop; StartScreens
        // gets no File here.
        Activity desktop = StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        assertTrue(desktop instanceof MainDesktop);
        // Drains every Intent the login queued, so started later sees only screens the test itself
        // opens; the empty loop body is intended.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    @After
    public void stop() {
        // The downloaded certificate switches client authentication on for the whole process.
        SessionData.getInstance().useClientAuthentication(false);
        server.stop();
    }

    /** Sends the VM's UI thread the message the data processor sends, and returns the dialog it starts. */
    private static <T extends Activity> T opened(int what, Class<T> type) {
        Message message = Message.obtain(VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents(), what);
        message.setData(new Bundle());
        message.sendToTarget();
        return started(type);
    }

    private static <T extends Activity> T started(Class<T> type) {
        Intent[] started = new Intent[1];
        // Pulls queued Intents until one names the wanted class, and Intents for other screens are
        // consumed on the way. The one-element array lets the lambda keep the match, because a
        // lambda may only capture effectively final locals. After 10000 the wait gives up and the
        // assertion fails.
        assertTrue(StartScreens.runUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }, 10000));
        return StartScreens.start(type, started[0]);
    }

    private static String stored(String key) {
        // Reads the app's "AppData" preferences, where the dialogs persist credentials; the result
        // is null when the key is absent.
        return DataToolProvider.getSharedPreferences(RuntimeEnvironment.getApplication(), "AppData", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void changePasswordSendsTheNewPasswordAndKeepsIt() {
        ChangePassword change = opened(19, ChangePassword.class);
        EditText old = change.findViewById(R.id.changepassword_txt_old_password);
        EditText fresh = change.findViewById(R.id.changepassword_txt_new_password);
        EditText confirm = change.findViewById(R.id.changepassword_txt_new_password_confirm);

        // A wrong old password: refused on the spot, nothing sent.
        old.setText("nope");
        fresh.setText("newpass77");
        confirm.setText("newpass77");
        change.findViewById(R.id.changepassword_ok).performClick();
        assertEquals(change.getString(R.string.SETTINGS_SECURITY_INCORRECT_OLD_PASSWORD), String.valueOf(old.getError()));

        // Only the old password changes here; the new and confirm fields still hold "newpass77"
        // from the refused attempt.
        old.setText("demo123");
        change.findViewById(R.id.changepassword_ok).performClick();
        // The change waits on the server's reply, so the dialog finishes only after it arrives; up
        // to 30000 is allowed.
        assertTrue(StartScreens.runUntil(change::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The new password must land in three places: the server's account for demo, the
        // "password" preference and the session.
        assertEquals("newpass77", server.passwordOf("demo"));
        assertEquals("newpass77", stored("password"));
        assertEquals("newpass77", SessionData.getInstance().getPassword());
        assertTrue(GlobalApplicationContext.isChangePasswordComplete());
    }

    @Test
    public void reEnterPasswordAfterTheServerRefusedIt() {
        // Marks the password as refused first, which is the state in which message 7 is raised.
        GlobalApplicationContext.setPasswordIsWrong();
        ReEnterPasswordActivity again = opened(7, ReEnterPasswordActivity.class);
        EditText entry = again.findViewById(R.id.ReenterPasswordDialogPasswordEntryText);

        entry.setText("wrong");
        again.findViewById(R.id.ReenterPasswordDialogButtonOk).performClick();
        // A refused retry shows as the field being emptied while the dialog stays open and
        // isPasswordOk stays false.
        assertTrue(StartScreens.runUntil(() -> entry.getText().length() == 0, 30000));
        assertFalse(again.isFinishing());
        assertFalse(GlobalApplicationContext.isPasswordOk());

        entry.setText("demo123");
        again.findViewById(R.id.ReenterPasswordDialogButtonOk).performClick();
        assertTrue(StartScreens.runUntil(again::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(GlobalApplicationContext.isPasswordOk());
        assertEquals("demo123", stored("password"));
    }

    @Test
    public void enterCertificatePasswordDownloadsTheClientCertificate() {
        // The server accepts "2580" as demo's PIN, so "0000" below is refused.
        server.settings.setProperty("certificate.pin.demo", "2580");
        File pfx = new File(FileSystemLocations.getCertificateDirectory(), "clientCertificate.pfx");

        // A wrong PIN: the server refuses, HTTP is blocked and the dialog is asked for again.
        EnterCertificatePassword first = opened(18, EnterCertificatePassword.class);
        ((EditText) first.findViewById(R.id.CertificateDialogPasswordEntryText)).setText("0000");
        first.findViewById(R.id.CertificateDialogButtonOk).performClick();
        // The refusal finishes the first dialog at once, with no wait, and starts a fresh instance
        // that started picks up.
        assertTrue(first.isFinishing());
        EnterCertificatePassword second = started(EnterCertificatePassword.class);
        assertFalse(pfx.exists());

        ((EditText) second.findViewById(R.id.CertificateDialogPasswordEntryText)).setText("2580");
        second.findViewById(R.id.CertificateDialogButtonOk).performClick();
        // Success shows as the .pfx file appearing in the certificate directory; the server then
        // holds exactly one certificate row and the session has a non-empty certificate password.
        assertTrue(StartScreens.runUntil(pfx::isFile, 30000));
        assertEquals(1, server.rows(ActivitiesModules.CERTIFICATES).size());
        assertTrue(SessionData.getInstance().getClientCertificatePassword().length() > 0);
    }
}
