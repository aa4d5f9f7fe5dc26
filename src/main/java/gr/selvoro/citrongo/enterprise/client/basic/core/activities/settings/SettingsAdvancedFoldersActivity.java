/*
 * Shows the files settings screen, which has a result count and a time list, both stored in
 * "AppData" and seeded from UDVVariables on a new screen. Any preference change sets the static
 * updateServer flag. On back or Up, onBackPressed posts the two values built by getData through
 * the VM execution context. The nested fragment inflates the same preference XML and writes the
 * same static flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.ListPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.NumberPickerPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

public class SettingsAdvancedFoldersActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String TAG = "SettingsAdvancedFoldersActivity";

	/**
	 * This flag is static, so the activity and the nested fragment share it. onCreate clears it
	 * only when the screen is opened anew.
	 */
	private static boolean updateServer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The file name is set before inflating, so the preferences store their values where
		// getData reads them.
		this.getPreferenceManager().setSharedPreferencesName("AppData");

		if (savedInstanceState == null) {
			updateServer = false;
		}

		this.addPreferencesFromResource(R.xml.settings_advanced_folders);

		NumberPickerPreference fileResults = (NumberPickerPreference) findPreference(HashingUtilities.hashString("settings_pref_files_results"));
		if (savedInstanceState == null) {
			// The number picker needs an int, so the UDV value or the default resource is parsed,
			// and a non-numeric value throws NumberFormatException.
			fileResults.setValue(Integer.parseInt(UDVVariables.getInstance()
					.getVariable("D2547_UDV.cgoudvv2", this.getString(R.string.settings_pref_default_files_results))));
		}
		fileResults.setOnPreferenceChangeListener(this);

		ListPreference time = (ListPreference) findPreference(HashingUtilities.hashString("settings_pref_files_time"));
		if (savedInstanceState == null) {
			// A ListPreference stores its value as a string, so no parsing is needed here.
			time.setValue(UDVVariables.getInstance()
					.getVariable("D2547_UDV.cgoudvv3", this.getString(R.string.settings_pref_default_files_time_items)));
		}
		time.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes through onBackPressed, so it posts in the same way as the back button.
				this.onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// Any change marks the settings for posting. Returning true lets the new value be stored.
		updateServer = true;
		return true;
	}

	@Override
	public void onBackPressed() {
		if (updateServer) {
			// The post runs only if some preference reported a change since the screen opened anew
			// and onCreate reset the flag.
			updateServer();
		}
		// The superclass call closes the screen after any post has been dispatched.
		super.onBackPressed();
	}

	/**
	 * Registers replacements for the ${CONFIG:SERVER} and %FORMDATA placeholders, then runs the
	 * postData action on the page "AccountingPage_2547_" when a VM execution context exists.
	 */
	public void updateServer() {

		String containerPageId = "AccountingPage_2547_";
		String action = "cgo:postData('https://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB21_75&cgo.t=D0_2547_DB21&cgo.log=Define GO!Files settings.',%FORMDATA, 0, 0, 'Define GO!Files settings.')";

		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		actionReplaceableItems.getStorageForOthers().put("${CONFIG:SERVER}", SessionData.getInstance().getUserNodeServerURL());
		// getData is evaluated before the context check, so the preferences are read even if
		// nothing is posted.
		actionReplaceableItems.getStorageForOthers().put("%FORMDATA", getData());

		if (VirtualMachine.getVMExecutionContext() != null) {
			VirtualMachine.getVMExecutionContext().executeAction(containerPageId, action, actionReplaceableItems);
		}
	}

	// Builds the form data posted with the settings action.
	private String getData() {
		SharedPreferences cgoPreferences = DataToolProvider.getSettingsPreferences(this, "AppData", Context.MODE_PRIVATE);

		// Example: with nothing stored and the UDV fallback at 100 and 20, the result is
		// "&cgo.udv.v2=100&cgo.udv.v3=20".
		String fileResultsParam = "&cgo.udv.v2=" + cgoPreferences.getInt("settings_pref_files_results", Integer.parseInt(UDVVariables.getInstance().getVariable("D2547_UDV.cgoudvv2", "100")));
		String filesTimeParam = "&cgo.udv.v3=" + cgoPreferences.getString("settings_pref_files_time", UDVVariables.getInstance().getVariable("D2547_UDV.cgoudvv3", "20"));

		return fileResultsParam + filesTimeParam;
	}

	/**
	 * The fragment has no back handling of its own. It only sets the activity's static flag, and
	 * the activity's onBackPressed is what posts.
	 */
	public static class SettingsAdvancedFoldersFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the same "AppData" file as the activity, so values edited here are the ones
			// getData posts.
			this.getPreferenceManager().setSharedPreferencesName("AppData");

			// Resets the flag shared with the activity and loads the stored settings, the same as the
			// activity's onCreate does, only for a new screen.
			if (savedInstanceState == null) {
				SettingsAdvancedFoldersActivity.updateServer = false;
			}

			this.addPreferencesFromResource(R.xml.settings_advanced_folders);

			NumberPickerPreference fileResults = (NumberPickerPreference) findPreference(HashingUtilities.hashString("settings_pref_files_results"));
			if (savedInstanceState == null) {
				fileResults.setValue(Integer.parseInt(UDVVariables.getInstance()
						.getVariable("D2547_UDV.cgoudvv2", this.getString(R.string.settings_pref_default_files_results))));
			}
			fileResults.setOnPreferenceChangeListener(this);

			ListPreference time = (ListPreference) findPreference(HashingUtilities.hashString("settings_pref_files_time"));
			if (savedInstanceState == null) {
				time.setValue(UDVVariables.getInstance()
						.getVariable("D2547_UDV.cgoudvv3", this.getString(R.string.settings_pref_default_files_time_items)));
			}
			time.setOnPreferenceChangeListener(this);

		}

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			// This writes the activity's static field directly, which works because the fragment
			// is a nested class.
			SettingsAdvancedFoldersActivity.updateServer = true;
			return true;
		}
	}
}
