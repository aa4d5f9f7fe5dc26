/*
 * Drives SettingsFIPSSecurityActivity through preference clicks. Clicking the self-test preference
 * shows its result in a toast. Each click on the mode preference flips the boolean stored under
 * PREF_FIPS_MODE_ENABLED in the AppData shared preferences and retitles the preference.
 * setUpDevice runs first, so the device id and the BC provider are in place.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

/** The FIPS debug screen: self test, and the FIPS switch kept where the application reads it. */
@RunWith(RobolectricTestRunner.class)
public class InfraFipsSettingsTest {

    @Test
    public void selfTestPassesAndTheSwitchIsKeptForTheNextStart() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        // setup() takes the activity through its lifecycle, so its preferences exist before
        // findPreference is called.
        SettingsFIPSSecurityActivity screen = Robolectric.buildActivity(SettingsFIPSSecurityActivity.class).setup().get();

        Preference selfTest = screen.findPreference(SettingsFIPSSecurityActivity.PREF_FIPS_SELF_TEST);
        // Calling onPreferenceTreeClick directly stands for a tap on the preference.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), selfTest);
        assertEquals("Result of FIPS self test was: true", ShadowToast.getTextOfLatestToast());

        Preference mode = screen.findPreference(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED);
        // The default of false makes a missing key read as off, and the switch starts off.
        assertFalse(DataToolProvider.getSharedPreferences(screen, "AppData", Context.MODE_PRIVATE)
                .getBoolean(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED, false));
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), mode);
        assertTrue(DataToolProvider.getSharedPreferences(screen, "AppData", Context.MODE_PRIVATE)
                .getBoolean(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED, false));
        // Once the mode is on, the preference's title offers to disable it.
        assertEquals(screen.getString(R.string.settings_pref_debug_control_fips_mode_title_disable), mode.getTitle().toString());

        // A second click must turn the stored value back to false, so the switch toggles each time
        // rather than only turning on.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), mode);
        assertFalse(DataToolProvider.getSharedPreferences(screen, "AppData", Context.MODE_PRIVATE)
                .getBoolean(SettingsFIPSSecurityActivity.PREF_FIPS_MODE_ENABLED, false));
    }
}
