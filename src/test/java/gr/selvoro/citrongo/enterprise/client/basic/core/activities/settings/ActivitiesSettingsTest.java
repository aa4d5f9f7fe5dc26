/*
 * Exercises the settings screens under Robolectric: SettingsActivity's rows start their
 * sub-screens, the general screen stores sound and font size and warns of a restart on back, and
 * an intent action resolves to SettingsSecurityActivity. It also checks that seven version clicks
 * unlock the debug row, that the change-passphrase request carries its extra and request code, and
 * that the debug screen reaches a FIPS switch that stores its value. Before each test,
 * ActivitiesTestSupport.setUpDevice prepares the device. The click helper turns a preference key
 * into the intent its row starts.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.SettingsFIPSSecurityActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DebugUtils;

/** The settings screens, reached the way the preference XMLs and the code reach them. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesSettingsTest {

    /**
     * Runs before each test, so every screen built below finds the device state the settings
     * storage needs.
     */
    @Before
    public void device() throws Exception {
        // A device id for the string encryption the settings storage uses, as on a device.
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.setUpDevice();
    }


    /**
     * Unlike a real tap, this passes the list no view. It returns the intent the click started, or
     * null if the click started nothing.
     */
    private static Intent click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // The key is the assertion message, so a missing preference names itself.
        assertNotNull(key, preference);
        // A tap on the row: the screen's list hands it to the preference, which runs its intent.
        android.widget.ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        // Stays -1 when no row holds the preference, and -1 is then what onItemClick gets. If
        // several rows match, the last one wins.
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) position = i;
        }
        // Clicks once after the scan, through the PreferenceScreen's own item handler, which runs
        // the preference's intent.
        activity.getPreferenceScreen().onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the started intent, so later clicks on the same activity each return their own.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpensItsScreensThroughThePreferenceIntents() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // All three rows are clicked on the same SettingsActivity; because each read consumes its
        // intent, each assertion sees only its own row's start.
        assertEquals(SettingsLiveActivity.class.getName(), click(settings, "settings_pref_live").getComponent().getClassName());
        assertEquals(SettingsSecurityActivity.class.getName(), click(settings, "settings_pref_security_screen").getComponent().getClassName());
        assertEquals(SettingsAboutActivity.class.getName(), click(settings, "settings_pref_about").getComponent().getClassName());
    }

    @Test
    public void theGeneralSettingsKeepTheSoundAndFontSizeAndWarnOfTheRestart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Built from the intent the general row starts, so the screen gets whatever extras that
        // row supplies.
        SettingsGeneralActivity general = Robolectric.buildActivity(SettingsGeneralActivity.class,
                click(settings, "settings_pref_general")).setup().get();

        // The general screen keys its preferences by the hashed form of the constant, so
        // findPreference needs HashingUtilities.hashString of it. The storage reads below use the
        // plain constant.
        click(general, HashingUtilities.hashString(SettingsGeneralActivity.PREF_KEY_NOTIFICATION_SOUND));
        // One click turns the sound on in the session. The stored value is checked with false as
        // its default, so a missing entry fails.
        assertTrue(SessionData.getInstance().getBadgeSoundsEnabled());
        // What the desktop reads at its next start.
        assertTrue(DataToolProvider.getSettingsPreferences(general, "AppData", Context.MODE_PRIVATE)
                .getBoolean(SettingsGeneralActivity.PREF_KEY_NOTIFICATION_SOUND, false));

        // The font-size row opens a list dialog, and clickOnItem(3) picks its fourth entry.
        click(general, HashingUtilities.hashString(SettingsGeneralActivity.PREF_KEY_FONT_SIZE));
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        // Lets the dialog's choice be stored before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The session's font preference reads it under this name.
        assertEquals("--^^big^^--", DataToolProvider.getSharedPreferences(general, "AppData", Context.MODE_PRIVATE)
                .getString(SettingsGeneralActivity.PREF_KEY_FONT_SIZE, null));

        // With changes made, back does not finish the screen; it shows the restart warning first.
        general.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(general.isFinishing());
        android.app.AlertDialog warning = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(general.getString(gr.selvoro.citrongo.enterprise.client.basic.R.string.SETTINGS_RESTART_REQUIRED_FOR_CHANGES_TO_TAKE_EFFECT),
                shadowOf(warning).getMessage().toString());
        // Only the warning's positive button finishes the screen, after the looper has run.
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(general.isFinishing());
    }

    @Test
    public void theLockScreensSecurityActionOpensTheSecuritySettings() {
        // Resolves the action against the manifest with no flags; a null result would mean no
        // activity declares it.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent("gr.selvoro.action.open_security_settings"), 0);
        assertNotNull(info);
        assertEquals(SettingsSecurityActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void sevenTapsOnTheVersionUnlockTheDebugSettings() {
        // The about screen is built directly, with no intent from the settings list.
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        Preference version = about.findPreference("settings_pref_about_client_version");
        // Six clicks through the row's listener leave debug settings off, and the seventh turns
        // them on, so the threshold is checked on both sides.
        for (int i = 0; i < 6; i++) {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        }
        assertFalse(DebugUtils.getInstance(about).areDebugSettingsEnabled());
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertTrue(DebugUtils.getInstance(about).areDebugSettingsEnabled());

        // A SettingsActivity built after the unlock has a debug row that opens
        // SettingsDebugActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(SettingsDebugActivity.class.getName(), click(settings, "settings_pref_debug").getComponent().getClassName());
    }

    @Test
    public void changePassphraseIsAskedForWithItsRequestCode() {
        // Built with a default intent and no server policy, unlike the policy test.
        SettingsSecurityActivity security = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        Preference change = security.findPreference("settings_pref_security_passcode_text");
        // onPreferenceTreeClick is called directly, bypassing the row lookup the click helper
        // does.
        security.onPreferenceTreeClick(security.getPreferenceScreen(), change);
        ShadowActivity.IntentForResult started = shadowOf(security).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(ChangePassphrase.class.getName(), started.intent.getComponent().getClassName());
        // The default is false, so a missing allowcancel extra fails the test.
        assertTrue(started.intent.getBooleanExtra("allowcancel", false));
        // Same request code the policy test expects from this row.
        assertEquals(54, started.requestCode);
    }

    @Test
    public void theDebugSettingsOpenTheFipsScreenWhichSwitchesFips() {
        SettingsDebugActivity debug = Robolectric.buildActivity(SettingsDebugActivity.class).setup().get();
        // The debug row's intent must name the FIPS screen and also resolve in the manifest.
        Intent fips = click(debug, "settings_pref_debug_fips");
        assertEquals(SettingsFIPSSecurityActivity.class.getName(), fips.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(fips, 0));

        // The FIPS screen is built from that same intent.
        SettingsFIPSSecurityActivity screen = Robolectric.buildActivity(SettingsFIPSSecurityActivity.class, fips).setup().get();
        Preference mode = screen.findPreference(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED);
        // One click on the mode preference stores true under its own key in the "AppData"
        // preferences.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), mode);
        assertTrue(DataToolProvider.getSharedPreferences(screen, "AppData", Context.MODE_PRIVATE)
                .getBoolean(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED, false));
    }
}
