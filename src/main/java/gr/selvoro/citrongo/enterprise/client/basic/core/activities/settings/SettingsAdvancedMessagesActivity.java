/*
 * Shows the messages settings screen, which has a list value and a past-messages count, both
 * stored in "AppData" and seeded from UDVVariables on a new screen. Any change sets the static
 * updateServer flag. On back or Up, onBackPressed posts the two values from getData through the VM
 * execution context and then clears the flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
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

public class SettingsAdvancedMessagesActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String TAG = "SettingsAdvancedMessagesActivity";

	/**
	 * The flag is static and is cleared only in onBackPressed, after a post.
	 */
	private static boolean updateServer;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		this.getPreferenceManager().setSharedPreferencesName("AppData");

		// Inflation comes after the file name is set, so the preferences use "AppData".
		this.addPreferencesFromResource(R.xml.settings_advanced_messages);

		ListPreference messages = (ListPreference) findPreference(HashingUtilities
				.hashString("settings_pref_advanced_messages"));
		if (savedInstanceState == null) {
			// The list value is seeded as a string from UDVVariables, only on a new screen.
			messages.setValue(UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv6",
					this.getString(R.string.settings_pref_default_advanced_messages)));
		}
		messages.setOnPreferenceChangeListener(this);

		NumberPickerPreference pastMessages = (NumberPickerPreference) findPreference(HashingUtilities
				.hashString("settings_pref_advanced_messages_past_messages"));
		if (savedInstanceState == null) {
			pastMessages
					.setValue(Integer.parseInt(UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv5",
							this.getString(R.string.settings_pref_default_advanced_past_messages))));
		}
		pastMessages.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is routed through onBackPressed, so any pending post still runs.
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
		// Any change to either preference marks the settings for posting. Returning true stores
		// the value.
		updateServer = true;
		return true;
	}

	@Override
	public void onBackPressed() {
		if (updateServer) {
			updateServer();
			// The flag is cleared after the post, so another back press does not send the same
			// data again.
			updateServer = false;
		}
		super.onBackPressed();
	}

	/**
	 * Fills the ${CONFIG:SERVER} and %FORMDATA placeholders and runs the postData action on the
	 * page "AccountingPage_4545_" only when a VM execution context exists.
	 */
	public void updateServer() {

		String containerPageId = "AccountingPage_4545_";
		String action = "cgo:postData('https://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB40_38&cgo.t=D0_4545_DB40&cgo.log=Define GO!Messaging settings.',%FORMDATA, 0, 0, 'Define GO!Messaging settings.')";

		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		actionReplaceableItems.getStorageForOthers().put("${CONFIG:SERVER}", SessionData.getInstance().getUserNodeServerURL());
		actionReplaceableItems.getStorageForOthers().put("%FORMDATA", getData());

		if (VirtualMachine.getVMExecutionContext() != null) {
			VirtualMachine.getVMExecutionContext().executeAction(containerPageId, action, actionReplaceableItems);
		}
	}

	// Builds the form data posted with the settings action.
	private String getData() {
		SharedPreferences cgoPreferences = DataToolProvider.getSettingsPreferences(this, "AppData", Context.MODE_PRIVATE);

		// Example: with nothing stored and the UDV fallbacks at 30 and 100, the result is
		// "&cgo.udv.v5=30&cgo.udv.v6=100".
		String pastMessagesParam = "&cgo.udv.v5="
				+ cgoPreferences.getInt("settings_pref_advanced_messages_past_messages",
						Integer.parseInt(UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv5", "30")));
		String messagesParam = "&cgo.udv.v6="
				+ cgoPreferences
						.getString("settings_pref_advanced_messages", UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv6", "100"));

		return pastMessagesParam + messagesParam;
	}
}
