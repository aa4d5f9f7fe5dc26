/*
 * Drives a full login through StartProgram.run against a StandInServer whose certificate PIN is
 * set to "4711", and answers the certificate dialogs inside the wizard callback. The first answer
 * is a wrong PIN. A second, separate dialog with the re-enter prompt must appear, and the right
 * PIN is typed into that one. Once the callback returns, the test checks that the flow ended on
 * MainDesktop, that the server recorded the accepted PIN, that SessionData switched to client
 * authentication with a non-empty certificate password, and that the .pfx file was written.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * Login for a user whose account needs a client certificate: the confirmation asks for the
 * certificate PIN, a wrong PIN asks again with the re-enter prompt, the right PIN typed into the dialog
 * fetches the certificate, which is stored and used: the login goes on over the certificate's TLS client to the desktop.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfraCertificateLoginTest {

    /**
     * Started by the test method itself and stopped in tearDown after every run.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void certificatePinFetchesAndStoresTheClientCertificateAndTheLoginReachesTheDesktop() throws Exception {
        server = StartHandlers.startStandIn();
        // The only PIN the server accepts here; the assertion on the server's certificates table
        // compares against the same value.
        server.settings.setProperty("certificate.pin.demo", "4711");
        // Resolved before the login so that the final length check reads the file the client
        // stores in the certificate directory.
        File pfx = new File(FileSystemLocations.getCertificateDirectory(), "clientCertificate.pfx");
        // a company server name that the certificate's TLS client accepts; here it is the stand-in (stubs/standin/server/hosts)
        String address = "e.company.example:" + server.port();

        // The lambda receives the login wizard and performs the user's steps; run returns the
        // activity on screen once the login flow has finished.
        Activity shown = StartProgram.run(new StartScreens(null, false), address, wizard -> {
            View login = StartScreens.wizardPage(wizard).getView();
            ((EditText) login.findViewById(R.id.input_server)).setText(address);
            ((EditText) login.findViewById(R.id.input_username)).setText("demo");
            ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
            login.findViewById(R.id.button_login).performClick();
            // Waits up to 60 seconds for a dialog holding the PIN entry field, which is the sign
            // that the client asked for the certificate PIN.
            assertTrue(StartScreens.runUntil(() -> StartScreens.dialog() != null
                    && StartScreens.dialog().findViewById(R.id.CertificateDialogPasswordEntryText) != null, 60000));
            Dialog wrongDialog = StartScreens.dialog();
            ((EditText) wrongDialog.findViewById(R.id.CertificateDialogPasswordEntryText)).setText("0000");
            ((AlertDialog) wrongDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Requiring a dialog other than wrongDialog proves that rejecting "0000" opened a new
            // prompt, rather than the first one staying open.
            assertTrue(StartScreens.runUntil(() -> StartScreens.dialog() != wrongDialog && StartScreens.dialog() != null
                    && StartScreens.dialog().findViewById(R.id.CertificateDialogPrompt) != null, 60000));
            Dialog pinDialog = StartScreens.dialog();
            // The retry must carry the re-enter prompt text, which tells it apart from the first
            // request for the PIN.
            assertEquals(pinDialog.getContext().getString(R.string.REENTER_CERTIFICATE_PASSWORD_DIALOG_PROMPT),
                    ((TextView) pinDialog.findViewById(R.id.CertificateDialogPrompt)).getText().toString());
            ((EditText) pinDialog.findViewById(R.id.CertificateDialogPasswordEntryText)).setText("4711");
            ((AlertDialog) pinDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });

        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        // The first row the server holds for certificates must carry "4711", so the rejected
        // "0000" left no row ahead of it.
        assertEquals("4711", server.rows("certificates").get(0).get("pin"));
        // The session must now use client authentication with a stored certificate password, and
        // the fetched certificate must have bytes on disk.
        assertTrue(SessionData.getInstance().shouldUseClientAuthentication());
        assertTrue(SessionData.getInstance().getClientCertificatePassword().length() > 0);
        assertTrue(pfx.length() > 0);
    }
}
