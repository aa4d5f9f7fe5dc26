/*
 * Shows a debug preference screen for the native FIPS crypto module: some entries run a self test
 * or show the module version as a toast, and two entries toggle the FIPS mode and native debug
 * logging flags stored in the "AppData" preferences. Each toggle's title shows its current state,
 * and the click handler reads that title to decide which way to flip the flag. onCreate records
 * the FIPS mode as it was when the screen opened, and onBackPressed compares it with the stored
 * value to warn that a restart is needed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.fipssupport.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl.NativeCrypto;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

@SuppressWarnings("deprecation")
public class SettingsFIPSSecurityActivity extends BaseSherlockPreferenceActivity {

	/**
	 * These keys are looked up with findPreference, so they must match the keys in
	 * settings_fips_security; if one were absent, findPreference would return null and the
	 * setTitle calls in onCreate would throw.
	 */
	public static final String TAG = "SettingsFIPSSecurity";
	public static final String PREF_FIPS_SELF_TEST = "settings_pref_debug_fips_self_test";
	public static final String PREF_FIPS_MODULE_VERSION_LONG = "settings_pref_debug_fips_module_version_long";
	public static final String PREF_FIPS_MODULE_VERSION_STRING = "settings_pref_debug_fips_module_version_string";
	public static final String PREF_FIPS_MODE_ENABLED = "settings_pref_debug_control_fips_mode";
	public static final String PREF_FIPS_ENABLE_DEBUG = "settings_pref_debug_control_fips_native_debug";
	
	/**
	 * FIPS mode as stored when the screen opened; onBackPressed compares the current stored value
	 * against it.
	 */
	private boolean mFipsModeEnabled;
	/**
	 * Only used to choose the debug toggle's first title; later clicks rely on the title text
	 * instead.
	 */
	private boolean mFipsModeDebugEnabled; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Show the home button as up navigation
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		// Set before the XML is inflated so the inflated preferences use the file named "AppData",
		// the same name passed to DataToolProvider below.
		getPreferenceManager().setSharedPreferencesName("AppData");
		addPreferencesFromResource(R.xml.settings_fips_security);
		StyleManager.updateActionBarColors(getActionBar(), getTitle().toString());
		
		mFipsModeEnabled = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).getBoolean(PREF_FIPS_MODE_ENABLED, false);
		mFipsModeDebugEnabled = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).getBoolean(PREF_FIPS_ENABLE_DEBUG, false);
		Preference fipsMode = findPreference(PREF_FIPS_MODE_ENABLED);
		Preference fipsDebug = findPreference(PREF_FIPS_ENABLE_DEBUG);
	
		// The title also records state: "disable" is shown while the flag is true, and
		// onPreferenceTreeClick matches this title to know the flag is on.
		fipsMode.setTitle(mFipsModeEnabled ? R.string.settings_pref_debug_control_fips_mode_title_disable : R.string.settings_pref_debug_control_fips_mode_title_enable);
		fipsDebug.setTitle(mFipsModeDebugEnabled ? R.string.settings_pref_debug_control_fips_native_debug_title_disable : R.string.settings_pref_debug_control_fips_native_debug_title_enable);
		
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		// Read once and compared below; the toggle branches use it rather than the stored boolean.
		String title = preference.getTitle().toString();
		// Self test and version entries only display results and change no stored value.
		if(TextUtils.equals(PREF_FIPS_SELF_TEST, key)) {
			boolean fipsSelfTestResult = NativeCrypto.fipsSelfTest();
			Toast.makeText(this, String.format("Result of FIPS self test was: %s", fipsSelfTestResult), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(PREF_FIPS_MODULE_VERSION_LONG, key)) {
			// %x prints the number in hexadecimal, so a version of 255 is shown as "ff".
			Toast.makeText(this, String.format("FIPS Module Version (long): %x", NativeCrypto.getFIPSModuleVersion()), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(PREF_FIPS_MODULE_VERSION_STRING, key)) {
			Toast.makeText(this, String.format("FIPS Module Version (String): %s", NativeCrypto.getFIPSModuleVersionString()), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.equals(PREF_FIPS_MODE_ENABLED, key)) {
			// If the title matches neither resource string, nothing is written and the title stays
			// as it is.
			if(getString(R.string.settings_pref_debug_control_fips_mode_title_disable).equals(title)) {
				// commit writes synchronously, so onBackPressed reads the new value right away.
				DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).edit().putBoolean(PREF_FIPS_MODE_ENABLED, false).commit();
				preference.setTitle(R.string.settings_pref_debug_control_fips_mode_title_enable);
			} else if (getString(R.string.settings_pref_debug_control_fips_mode_title_enable).equals(title)) {
				DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).edit().putBoolean(PREF_FIPS_MODE_ENABLED, true).commit();
				preference.setTitle(R.string.settings_pref_debug_control_fips_mode_title_disable);
			}
		} else if (TextUtils.equals(PREF_FIPS_ENABLE_DEBUG, key)) {
			if(getString(R.string.settings_pref_debug_control_fips_native_debug_title_disable).equals(title)) {
				DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).edit().putBoolean(PREF_FIPS_ENABLE_DEBUG, false).commit();
				preference.setTitle(R.string.settings_pref_debug_control_fips_native_debug_title_enable);
				// The native logger is switched at once, while FIPS mode only takes effect after a
				// restart.
				NativeCrypto.setLoggerEnabled(false);
				Toast.makeText(this, R.string.settings_pref_debug_control_fips_native_debug_disabling, Toast.LENGTH_SHORT).show();
			} else if (getString(R.string.settings_pref_debug_control_fips_native_debug_title_enable).equals(title)) {
				DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).edit().putBoolean(PREF_FIPS_ENABLE_DEBUG, true).commit();
				preference.setTitle(R.string.settings_pref_debug_control_fips_native_debug_title_disable);
				NativeCrypto.setLoggerEnabled(true);
				Toast.makeText(this, R.string.settings_pref_debug_control_fips_native_debug_enabling, Toast.LENGTH_SHORT).show();
			}
		}
		
		// Every click, handled or not, still goes to the base class.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	// The home button behaves like the back button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// android.R.id.home is the up arrow enabled in onCreate.
		if (item.getItemId() == android.R.id.home) {
			// Go back
			onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    /**
     * Check if FIPS setting is changed.  If so then restart is required, present a warning to the user.
     */
    @Override
    public void onBackPressed() {
        // Compared with the value at open; for example, opened false and toggled twice ends false
        // again, so no warning is shown.
        boolean fipsModeEnabled = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE).getBoolean(PREF_FIPS_MODE_ENABLED, false);
        if (fipsModeEnabled != mFipsModeEnabled) {
            RuntimeDialogs.displayWarning(this, null, getString(R.string.SETTINGS_RESTART_REQUIRED_FOR_CHANGES_TO_TAKE_EFFECT), false, 0, null);
        }
        super.onBackPressed();
    }
}
