/*
 * Runs the app from its launcher under Robolectric through StartProgram.run against a
 * StandInServer, and checks the screen it ends on, the texts shown there and what the server
 * recorded. A server is started before each test and stopped after it. The tests check requests by
 * path suffix in server.received, and logins through the rows under StartHandlers.LOGINS. They
 * cover a first start, logins that succeed, are refused or are paused by a server message, an
 * AppZone lookup, a damaged resources download, an empty password and a second start.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.LoginFragment;
import standin.server.Envelope;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The start: from the launcher to the login screen, and a login against the stand-in server to MainDesktop. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartLoginTest
{
    private StandInServer server;
    /**
     * With no picture directory and printing off, show still numbers its calls and returns the
     * texts it collected, but writes and prints nothing.
     */
    private final StartScreens screens = new StartScreens(null, false);

    @Before
    public void startServer() throws Exception
    {
        server = StartHandlers.startStandIn();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * True when any recorded request path ends with the given suffix, so "sc.aspx" also matches
     * any longer path ending that way. The list is locked while it is walked.
     */
    private boolean asked(String path)
    {
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                if (request.path.endsWith(path)) return true;
        }
        return false;
    }

    @Test
    public void firstStartReachesTheLoginScreen()
    {
        // An empty user makes StartProgram pass no user action, so the run stops at the wizard's
        // login page without typing anything.
        Activity shown = StartProgram.run(screens, server.address(), "", "");
        assertTrue(shown instanceof SetupWizard);
        assertTrue(StartScreens.wizardPage((SetupWizard) shown) instanceof LoginFragment);
        List<String> texts = screens.show(shown);
        assertTrue(texts.contains(shown.getString(R.string.wizard_title_login)));
        // No sc.aspx request is expected, because login was never tapped.
        assertFalse(asked("sc.aspx"));
    }

    @Test
    public void loginReachesMainDesktopWithTheIrisApps()
    {
        // With credentials the server accepts, the run follows the wizard's result back through
        // Startup and into MainDesktop.
        Activity shown = StartProgram.run(screens, server.address(), "demo", "demo123");
        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        List<String> texts = StartScreens.texts(shown.getWindow().getDecorView());
        // Each app name must appear as visible text somewhere in the desktop's view tree.
        for (String app : new String[] {"Email", "Contacts", "Calendar", "Chat", "Groups", "Notes", "Orders", "Shop"})
            assertTrue(app + " in " + texts, texts.contains(app));
        // Reads the first login row the server recorded. Status is "1" here and "3" in the
        // refused-password test below.
        Map<String, String> login = server.rows(StartHandlers.LOGINS).get(0);
        assertEquals("demo", login.get("user"));
        assertEquals("1", login.get("status"));
        // The iris request appears only on a path that went past login.
        assertTrue(asked("/nr/iris/iris.aspx"));
    }

    @Test
    public void theConfirmationsUserMessageIsShownBeforeTheLoginGoesOn()
    {
        // The message is set as two parts split by a pipe; the dialog is later expected to show
        // "Maintenance" and the sentence as separate texts.
        server.settings.setProperty("message.demo", "Maintenance|The server restarts at midnight.");
        List<String> shownTexts = new java.util.ArrayList<>();
        // The user action handles the message dialog itself, because run's own wait would stop at
        // the first non-progress dialog with the wizard still open.
        Activity shown = StartProgram.run(screens, server.address(), wizard -> {
            android.view.View login = StartScreens.wizardPage(wizard).getView();
            ((EditText) login.findViewById(R.id.input_server)).setText(server.address());
            ((EditText) login.findViewById(R.id.input_username)).setText("demo");
            ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
            login.findViewById(R.id.button_login).performClick();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded to wait for the
            // message dialog and not the busy indicator.
            assertTrue(StartScreens.runUntil(() -> StartScreens.dialog() instanceof android.app.AlertDialog
                    && !(StartScreens.dialog() instanceof android.app.ProgressDialog), 60000));
            android.app.AlertDialog dialog = (android.app.AlertDialog) StartScreens.dialog();
            shownTexts.addAll(StartScreens.texts(dialog.getWindow().getDecorView()));
            // While the message is open, the iris request must not have been made yet.
            assertFalse(asked("/nr/iris/iris.aspx"));
            // The positive button lets login go on. Waiting for the dialog to close keeps run's
            // next wait from seeing it and returning the unfinished wizard.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            StartScreens.runUntil(() -> !dialog.isShowing(), 10000);
        });
        // shownTexts was filled inside the lambda while the dialog was up.
        assertTrue(shownTexts.toString(), shownTexts.contains("Maintenance"));
        assertTrue(shownTexts.toString(), shownTexts.contains("The server restarts at midnight."));
        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        assertTrue(asked("/nr/iris/iris.aspx"));
    }

    @Test
    public void anAppZoneLoginLooksUpTheServerOfTheUser()
    {
        // Sets the IsAppZone option on the CompilationConfiguration instance. No server field is
        // filled in below, so the server must come from the zone_api lookup.
        gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration.getInstance().getOptions().put("IsAppZone", "1");
        Activity shown = StartProgram.run(screens, server.address(), wizard -> {
            android.view.View login = StartScreens.wizardPage(wizard).getView();
            ((EditText) login.findViewById(R.id.input_username)).setText("demo");
            ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
            login.findViewById(R.id.button_login).performClick();
        });
        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        // If several lookups were recorded, the last one is kept.
        StandInServer.Request lookup = null;
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                if (request.path.endsWith("/zone_api.aspx")) lookup = request;
        }
        assertNotNull(lookup);
        // The lookup carries the typed credentials as the uname and upass parameters.
        assertEquals("demo", lookup.param("uname"));
        assertEquals("demo123", lookup.param("upass"));
        assertEquals("1", server.rows(StartHandlers.LOGINS).get(0).get("status"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage()
    {
        // A password the server rejects leaves the wizard open and not finishing, with the
        // server's message in a dialog.
        Activity shown = StartProgram.run(screens, server.address(), "demo", "not-the-password");
        assertTrue(shown instanceof SetupWizard);
        assertFalse(shown.isFinishing());
        Dialog dialog = StartScreens.dialog();
        assertNotNull(dialog);
        List<String> texts = StartScreens.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Login failed"));
        assertTrue(texts.toString(), texts.contains("The user name or the password is wrong."));
        // The refused login is still recorded, with status "3".
        assertEquals("3", server.rows(StartHandlers.LOGINS).get(0).get("status"));
        assertFalse(asked("/nr/iris/iris.aspx"));
    }

    @Test
    public void aDamagedResourcesZipStopsTheLoginWithAnError() throws Exception
    {
        // the resources zip arrives with its entry's data damaged; the IRIS itself is whole
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds, in memory, a zip with one entry holding small JSON settings.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("js/go.settings.js"));
            zip.write("{\"golib\":\"1\",\"gojs\":\"1\",\"released\":1}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        byte[] damaged = bytes.toByteArray();
        // 30 is the fixed size of a ZIP local file header, which is followed by the entry name.
        // Four bytes past the name, the XOR flips bits in the entry's stored data, so reading it
        // fails.
        damaged[30 + "js/go.settings.js".length() + 4] ^= 0x5A;
        // Replaces the IRIS_PATH handler. Requests carrying cgo.fp get the damaged zip, and every
        // other request gets iris.json wrapped by Envelope, so only the resources download goes
        // wrong.
        server.route(StartHandlers.IRIS_PATH, (request, s) -> request.param("cgo.fp") != null
                ? StandInServer.Reply.bytes(damaged, "application/zip")
                : Envelope.encode(request, new String(StandInServer.data("iris.json").readAllBytes(), StandardCharsets.UTF_8)));

        Activity shown = StartProgram.run(screens, server.address(), "demo", "demo123");
        // The run must not reach the desktop; the error shows in a dialog.
        assertFalse(String.valueOf(shown), shown instanceof MainDesktop);
        Dialog dialog = StartScreens.dialog();
        assertNotNull(dialog);
        List<String> texts = StartScreens.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("There was an error retrieving application configuration."));
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest()
    {
        // An empty user stops the run at the login page.
        SetupWizard wizard = (SetupWizard) StartProgram.run(screens, server.address(), "", "");
        Fragment login = StartScreens.wizardPage(wizard);
        ((EditText) login.getView().findViewById(R.id.input_server)).setText(server.address());
        ((EditText) login.getView().findViewById(R.id.input_username)).setText("demo");
        EditText password = (EditText) login.getView().findViewById(R.id.input_password);
        Button button = (Button) login.getView().findViewById(R.id.button_login);
        // With the password empty the button is disabled, so the form is submitted through the
        // password field's Go action.
        assertFalse(button.isEnabled());
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The refusal shows as a toast and as an error on the password field.
        assertEquals(wizard.getString(R.string.wizard_errors), ShadowToast.getTextOfLatestToast());
        assertEquals(wizard.getString(R.string.wizard_error_password), String.valueOf(password.getError()));
        // The condition is never true, so this only runs the loopers for about 500 ms, giving any
        // request time to go out before checking that none did.
        StartScreens.runUntil(() -> false, 500);
        assertFalse(asked("sc.aspx"));
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void aSecondStartOfASetUpAppGoesStraightToMainDesktop()
    {
        // The first run logs in and sets the app up.
        assertTrue(StartProgram.run(screens, server.address(), "demo", "demo123") instanceof MainDesktop);
        // Counts the requests so far, so that only requests from the second start are checked.
        int requests = server.received.size();
        // No user action is given, yet Startup goes straight to MainDesktop, so run returns
        // through desktop().
        Activity second = StartProgram.run(screens, server.address(), "", "");
        assertTrue(String.valueOf(second), second instanceof MainDesktop);
        // None of the new requests may be an .aspx path containing "/ac".
        for (StandInServer.Request request : server.received.subList(requests, server.received.size()))
            assertFalse(request.path, request.path.endsWith(".aspx") && request.path.contains("/ac"));
    }
}
