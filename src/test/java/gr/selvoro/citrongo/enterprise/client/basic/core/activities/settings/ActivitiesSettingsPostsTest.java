/*
 * Logs in against a local server that StartHandlers starts, opens an advanced settings screen,
 * changes a setting through the dialog its row opens, presses back, and waits until the server has
 * recorded a matching settings post. Posts are found by the value of "cgo.m" among the server's
 * SETTINGS_POSTS rows, and the tests then check the fields the screen sent. The rotation tests
 * call recreate between the change and back, so a change made before the screen is rebuilt must
 * still be posted. Each test gets its own server and login, and the server is stopped after the
 * test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.ActivitiesModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The advanced settings screens post a changed setting to the user-node server (https://${CONFIG:SERVER}/ws/). */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesSettingsPostsTest {

    /**
     * Started in logIn and stopped in stop, once per test.
     */
    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        // a fresh process: the screen receiver that a rotation unregisters is registered by this start
        GlobalApplicationMethods._screenReceiver = null;
        // The server is started first, because login needs its address.
        server = StartHandlers.startStandIn();
        ActivitiesTestSupport.setUpDevice();
        // Login must reach MainDesktop, or the settings screens would post with no user; the tests
        // expect "demo" in cgo.u.
        assertTrue(StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123") instanceof MainDesktop);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the row of the screen's setting, as the user does, and gives the dialog it opens. */
    private static AlertDialog tapRow(PreferenceActivity screen, String key) {
        // Preferences here are keyed by the hash of their key name, so the lookup hashes the same
        // name; unlike click in the sync test, the row's enabled state is not checked.
        Preference preference = screen.findPreference(HashingUtilities.hashString(key));
        assertNotNull(key, preference);
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The row is matched by identity and clicked through the PreferenceScreen, the path a
            // real tap takes.
            if (rows.getItem(i) == preference) screen.getPreferenceScreen().onItemClick(null, null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The row must open an AlertDialog, or this cast fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a number row of the screen, turns the picker to the value and taps OK, as the user does. */
    private static void pick(PreferenceActivity screen, String key, int value) {
        AlertDialog dialog = tapRow(screen, key);
        // The dialog must hold a NumberPicker somewhere in its view tree, since picker returns
        // null otherwise.
        picker(dialog.getWindow().getDecorView()).setValue(value);
        // Only the positive button stores the picked value; the screen posts it later, on back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a text row of the screen, types the text and taps OK, as the user does. */
    private static void type(PreferenceActivity screen, String key, String text) {
        AlertDialog dialog = tapRow(screen, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first in child order and returns the first NumberPicker, or
     * null.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private Map<String, String> posted(String method) {
        // A one-element array lets the lambda keep the match, because a captured local has to be
        // effectively final.
        Map<String, String>[] found = new Map[1];
        assertTrue(StartScreens.runUntil(() -> {
            // Iterates while holding the list's monitor, so it does not run alongside any other
            // code that synchronizes on the same list.
            synchronized (server.rows(ActivitiesModules.SETTINGS_POSTS)) {
                for (Map<String, String> post : server.rows(ActivitiesModules.SETTINGS_POSTS))
                    if (method.equals(post.get("cgo.m"))) found[0] = post;
            }
            return found[0] != null;
        }, 60000));
        return found[0];
    }

    @Test
    public void aChangedFilesSettingIsPostedOnBack() {
        // An explicit Intent opens the screen on its own, without going through SettingsActivity.
        SettingsAdvancedFoldersActivity folders = Robolectric.buildActivity(SettingsAdvancedFoldersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedFoldersActivity.class)).setup().get();
        pick(folders, "settings_pref_files_results", 60);
        // The changed value is sent when the screen is left, not when it is picked.
        folders.onBackPressed();

        Map<String, String> post = posted("D0_2547_DB21_75");
        // cgo.t carries the table the post writes to, which differs from the cgo.m method key.
        assertEquals("D0_2547_DB21", post.get("cgo.t"));
        assertEquals("60", post.get("cgo.udv.v2"));
        assertEquals("demo", post.get("cgo.u"));
    }

    @Test
    public void aChangedMessagesSettingIsPostedOnBack() {
        SettingsAdvancedMessagesActivity messages = Robolectric.buildActivity(SettingsAdvancedMessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedMessagesActivity.class)).setup().get();
        pick(messages, "settings_pref_advanced_messages_past_messages", 45);
        // The messages list: tap its row, then the "200" entry.
        shadowOf(tapRow(messages, "settings_pref_advanced_messages")).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Both changes made on this screen go out together in the single post made on back.
        messages.onBackPressed();

        Map<String, String> post = posted("D0_4545_DB40_38");
        assertEquals("D0_4545_DB40", post.get("cgo.t"));
        assertEquals("45", post.get("cgo.udv.v5"));
        assertEquals("200", post.get("cgo.udv.v6"));
    }

    @Test
    public void aChangedMailSettingIsPostedOnBack() {
        SettingsAdvancedEmailActivity mail = Robolectric.buildActivity(SettingsAdvancedEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedEmailActivity.class)).setup().get();
        pick(mail, "settings_pref_sync_days_sync", 30);
        mail.onBackPressed();

        Map<String, String> post = posted("D0_11499_DB147_103");
        // The picked value is expected in field cgo.udv.v19.
        assertEquals("30", post.get("cgo.udv.v19"));
        // Alternative credentials are off: they go out empty.
        assertEquals("", post.get("cgo.udv.v3"));
    }

    @Test
    public void mailSettingsChangedBeforeARotationArePostedOnBack() {
        ActivityController<SettingsAdvancedEmailActivity> mail = Robolectric.buildActivity(SettingsAdvancedEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedEmailActivity.class)).setup();
        pick(mail.get(), "settings_pref_sync_days_sync", 30);
        // A second change of another kind, typed text, is made before the rotation as well.
        type(mail.get(), "settings_pref_email_signature", "Sent from the office");
        // The device is turned: the screen is made again.
        mail.recreate();
        // Back is pressed on the rebuilt screen, which must still hold both changes.
        mail.get().onBackPressed();

        Map<String, String> post = posted("D0_11499_DB147_103");
        assertEquals("30", post.get("cgo.udv.v19"));
        // The signature goes out under the field EmailSignature and not a cgo.udv field.
        assertEquals("Sent from the office", post.get("EmailSignature"));
        // The signature is kept locally too, in the UDV variable D11499_UDV.cgoudvv31; the default
        // "" would show it was never stored.
        assertEquals("Sent from the office", UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv31", ""));
    }

    @Test
    public void aFilesSettingChangedBeforeARotationIsPostedOnBack() {
        ActivityController<SettingsAdvancedFoldersActivity> folders = Robolectric.buildActivity(SettingsAdvancedFoldersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedFoldersActivity.class)).setup();
        pick(folders.get(), "settings_pref_files_results", 60);
        // The screen is rebuilt as on a rotation; the picked value must outlast it.
        folders.recreate();
        folders.get().onBackPressed();

        // The post must carry the value picked before the rebuild.
        assertEquals("60", posted("D0_2547_DB21_75").get("cgo.udv.v2"));
    }

    @Test
    public void aMessagesSettingChangedBeforeARotationIsPostedOnBack() {
        ActivityController<SettingsAdvancedMessagesActivity> messages = Robolectric.buildActivity(SettingsAdvancedMessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAdvancedMessagesActivity.class)).setup();
        pick(messages.get(), "settings_pref_advanced_messages_past_messages", 45);
        // The rebuild comes between the pick and back, as in the other rotation tests.
        messages.recreate();
        messages.get().onBackPressed();

        // The count picked before the rebuild must reach the server in cgo.udv.v5.
        assertEquals("45", posted("D0_4545_DB40_38").get("cgo.udv.v5"));
    }
}
