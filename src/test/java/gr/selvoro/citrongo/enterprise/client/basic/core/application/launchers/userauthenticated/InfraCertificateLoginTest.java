package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * Login for a user whose account needs a client certificate: the confirmation asks for the
 * certificate PIN, a wrong PIN asks again with the re-enter prompt, the right PIN typed into the dialog
 * fetches the certificate, which is stored and used.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfraCertificateLoginTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void certificatePinFetchesAndStoresTheClientCertificate() throws Exception {
        server = StartHandlers.startStandIn();
        server.settings.setProperty("certificate.pin.demo", "4711");
        File pfx = new File(FileSystemLocations.getCertificateDirectory(), "clientCertificate.pfx");

        StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        Dialog wrongDialog = StartScreens.dialog();
        ((EditText) wrongDialog.findViewById(R.id.CertificateDialogPasswordEntryText)).setText("0000");
        ((AlertDialog) wrongDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.runUntil(() -> StartScreens.dialog() != wrongDialog && StartScreens.dialog() != null
                && StartScreens.dialog().findViewById(R.id.CertificateDialogPrompt) != null, 60000));
        Dialog pinDialog = StartScreens.dialog();
        assertEquals(pinDialog.getContext().getString(R.string.REENTER_CERTIFICATE_PASSWORD_DIALOG_PROMPT),
                ((TextView) pinDialog.findViewById(R.id.CertificateDialogPrompt)).getText().toString());
        EditText pin = (EditText) pinDialog.findViewById(R.id.CertificateDialogPasswordEntryText);
        pin.setText("4711");
        ((AlertDialog) pinDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StartScreens.runUntil(() -> pfx.isFile() && SessionData.getInstance().shouldUseClientAuthentication(), 60000));
        assertEquals("4711", server.rows("certificates").get(0).get("pin"));
        assertTrue(SessionData.getInstance().getClientCertificatePassword().length() > 0);
        assertTrue(pfx.length() > 0);
        // the confirmation is sent again over the certificate's TLS client; let it end before the test does
        assertTrue(StartScreens.runUntil(() -> StartScreens.dialog() != pinDialog && StartScreens.dialog() != null
                && !(StartScreens.dialog() instanceof android.app.ProgressDialog), 60000));
    }
}
