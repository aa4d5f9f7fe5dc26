/*
 * Shows the email and sync settings, all stored in the "AppData" preferences file. On a new
 * screen, each value except the alternative-credentials checkbox is seeded from UDVVariables.
 * Every edit goes through onPreferenceChange, which sets the shared static flags and keeps the new
 * signature. On back or Up, onBackPressed runs updateSignature and then updateServer for whichever
 * flags are set. updateSignature writes the signature to the local database, and updateServer
 * posts the form data from getData through the VM execution context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.EditTextPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.NumberPickerPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SettingsAdvancedEmailActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String TAG = "SettingsAdvancedEmailActivity";

	/**
	 * The checkbox state decides, in getData, whether the stored credential keys are removed and
	 * whether the credentials fall back to UDV values or to empty strings.
	 */
	private CheckBoxPreference alternative_enabled;

	/**
	 * Kept as a field so onPreferenceChange can recognise signature edits by comparing references.
	 */
	private EditTextPreference email_signature;
	/**
	 * Holds the last signature value reported by onPreferenceChange. It is static so it survives
	 * recreation together with the flags, and it is used only when updateSignature is set.
	 */
	private static String newSignature = "";

	/**
	 * Static, so these flags and newSignature are shared by every instance of this activity.
	 * onCreate resets the flags and loads the stored settings only for a new screen, so it starts
	 * with nothing pending, while a screen recreated, as on rotation, keeps the pending edits.
	 */
	private static boolean updateServer;
	private static boolean updateSignature;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// This must run before addPreferencesFromResource, so the inflated preferences read and
		// write "AppData", the same file getData reads.
		this.getPreferenceManager().setSharedPreferencesName("AppData");

		if (savedInstanceState == null) {
			updateServer = false;
			updateSignature = false;
		}

		this.addPreferencesFromResource(R.xml.settings_advanced_email);

		// Preferences are found by the hashed form of their names, while getData reads its values
		// under the plain names.
		NumberPickerPreference sync_num_sync = (NumberPickerPreference) findPreference(
				HashingUtilities.hashString("settings_pref_sync_num_sync"));
		// Seeding happens only on a new screen, so a recreated screen keeps what the widget
		// already shows. Integer.parseInt throws NumberFormatException if the UDV value or the
		// default resource is not an integer.
		if (savedInstanceState == null) {
			sync_num_sync.setValue(Integer.parseInt(UDVVariables.getInstance()
					.getVariable("D11499_UDV.cgoudvv15", this.getString(R.string.settings_pref_default_sync_num_sync))));
		}
		// Each listener registration sends edits to onPreferenceChange, which marks the settings
		// for posting.
		sync_num_sync.setOnPreferenceChangeListener(this);

		NumberPickerPreference sync_days_sync = (NumberPickerPreference) findPreference(
				HashingUtilities.hashString("settings_pref_sync_days_sync"));
		if (savedInstanceState == null) {
			sync_days_sync.setValue(Integer.parseInt(UDVVariables.getInstance()
					.getVariable("D11499_UDV.cgoudvv19", this.getString(R.string.settings_pref_default_sync_days_sync))));
		}
		sync_days_sync.setOnPreferenceChangeListener(this);

		NumberPickerPreference sync_past_calendar = (NumberPickerPreference) findPreference(
				HashingUtilities.hashString("settings_pref_sync_past_calendar"));
		if (savedInstanceState == null) {
			sync_past_calendar.setValue(Integer.parseInt(UDVVariables.getInstance()
					.getVariable("D11499_UDV.cgoudvv23", this.getString(R.string.settings_pref_default_sync_past_calendar))));
		}
		sync_past_calendar.setOnPreferenceChangeListener(this);

		NumberPickerPreference sync_future_calendar = (NumberPickerPreference) findPreference(
				HashingUtilities.hashString("settings_pref_sync_future_calendar"));
		if (savedInstanceState == null) {
			sync_future_calendar
					.setValue(Integer.parseInt(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv25", this.getString(R.string.settings_pref_default_sync_future_calendar))));
		}
		sync_future_calendar.setOnPreferenceChangeListener(this);

		email_signature = (EditTextPreference) findPreference(
				HashingUtilities.hashString("settings_pref_email_signature"));
		if (savedInstanceState == null) {
			email_signature.setText(UDVVariables.getInstance()
					.getVariable("D11499_UDV.cgoudvv31", this.getString(R.string.settings_pref_default_email_signature)));
		}
		email_signature.setOnPreferenceChangeListener(this);

		// Unlike the others, this checkbox is found by its plain key and is never seeded from
		// UDVVariables, so its state comes only from the stored preference.
		alternative_enabled = (CheckBoxPreference) findPreference("settings_pref_alternative_credentials_checkbox");
		alternative_enabled.setOnPreferenceChangeListener(this);

		EditTextPreference email_server = (EditTextPreference) findPreference(
				HashingUtilities.hashString("settings_pref_email_server"));
		if (savedInstanceState == null) {
			email_server.setText(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv5", this.getString(R.string.settings_pref_default_sync_email_server)));
		}
		email_server.setOnPreferenceChangeListener(this);

		EditTextPreference email_domain = (EditTextPreference) findPreference(
				HashingUtilities.hashString("settings_pref_email_domain"));
		if (savedInstanceState == null) {
			email_domain.setText(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv7", this.getString(R.string.settings_pref_default_sync_email_domain)));
		}
		email_domain.setOnPreferenceChangeListener(this);

		EditTextPreference email_username = (EditTextPreference) findPreference(
				HashingUtilities.hashString("settings_pref_email_username"));
		if (savedInstanceState == null) {
			email_username
					.setText(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv3", this.getString(R.string.settings_pref_default_sync_email_username)));
		}
		email_username.setOnPreferenceChangeListener(this);

		EditTextPreference email_password = (EditTextPreference) findPreference(
				HashingUtilities.hashString("settings_pref_email_password"));
		if (savedInstanceState == null) {
			email_password
					.setText(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv1", this.getString(R.string.settings_pref_default_sync_email_password)));
		}
		email_password.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is handled like back, so the same save-and-post path runs before the screen
				// closes.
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
		// Any change, including the checkbox, sets the flag for a server post. Returning true lets
		// the preference store the new value.
		updateServer = true;

		if (preference == email_signature) {
			// EditTextPreference reports its new value as a String, so the cast holds for this
			// preference.
			newSignature = (String) newValue;
			updateSignature = true;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// The signature is written locally before the post. Each flag is cleared after its step so
		// that another back press does not repeat it.
		if (updateSignature) {
			updateSignature();
			updateSignature = false;
		}

		if (updateServer) {
			updateServer();
			updateServer = false;
		}

		// The superclass call closes the screen after both steps have been dispatched.
		super.onBackPressed();
	}

	/**
	 * Writes the new signature into the local table and then mirrors it into the global variable
	 * pool, so later UDV reads see it. Both steps are skipped when there is no VM execution
	 * context.
	 */
	private void updateSignature() {
		// Single quotes are doubled so the signature stays inside the SQL string literal
		String escapedSignature = newSignature == null ? null : newSignature.replace("'", "''");
		// Example: the signature Bob's becomes Bob''s, giving update D11499_UDV set
		// cgoudvv31='Bob''s' where cgoudvv1='{null}'.
		String sqlStatement = String.format("update D11499_UDV set cgoudvv31='%s' where cgoudvv1='{null}'", escapedSignature);
		if (VirtualMachine.getVMExecutionContext() != null) {
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL("DBCgo", sqlStatement);
			// The pool receives the unescaped text, because the escaping is needed only inside the
			// SQL literal.
			VariablesPool.getInstance().addGlobalVariable("udv", "D11499_UDV.cgoudvv31", newSignature);
		}
	}

	/**
	 * Builds a postData action whose placeholders ${CONFIG:SERVER} and %FORMDATA are given values
	 * through the ReplaceableItemsCollection, then hands the action to the VM for the accounting
	 * page.
	 */
	public void updateServer() {

		String containerPageId = "AccountingPage_11499_";

		String action = "cgo:postData('https://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB147_103',%FORMDATA, 0, 0, 'Define GO!Mail&PIM settings.')";

		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		actionReplaceableItems.getStorageForOthers().put("${CONFIG:SERVER}", SessionData.getInstance().getUserNodeServerURL());
		// getData runs before the context check, so its credential key removal happens even when
		// no action is executed.
		actionReplaceableItems.getStorageForOthers().put("%FORMDATA", getData());

		if (VirtualMachine.getVMExecutionContext() != null) {
			VirtualMachine.getVMExecutionContext().executeAction(containerPageId, action, actionReplaceableItems);
		}
	}

	// Builds the form data posted with the settings action; alternative credentials are cleared when not in use.
	private String getData() {
		SharedPreferences cgoPreferences = DataToolProvider.getSettingsPreferences(this, "AppData", Context.MODE_PRIVATE);
		StringBuilder data = new StringBuilder();

		// The state is read once and used both for the removal below and for each credential
		// fallback.
		boolean checked = alternative_enabled.isChecked();

		// When the checkbox is unchecked, the four credential keys are removed with commit, which
		// writes synchronously. The getString calls below then find no stored value and fall back
		// to an empty string.
		if (!checked) {
			SharedPreferences.Editor editor = cgoPreferences.edit();
			editor.remove("settings_pref_email_server");
			editor.remove("settings_pref_email_domain");
			editor.remove("settings_pref_email_username");
			editor.remove("settings_pref_email_password");
			editor.commit();
		}

		try {
			// Each value comes from the stored preference first, and otherwise from the UDV
			// variable. Text values are URL-encoded as UTF-8, while numbers are appended as they
			// are. For example, with a stored signature "Hi all", this appends
			// &EmailSignature=Hi+all.
			data.append("&EmailSignature="
					+ URLEncoder.encode(cgoPreferences.getString("settings_pref_email_signature",
							UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv31", this.getString(R.string.settings_pref_default_email_signature))), "UTF-8"));
			data.append("&cgo.udv.v23="
					+ cgoPreferences.getInt("settings_pref_sync_past_calendar",
							Integer.parseInt(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv23", "180"))));
			// The parameters v11, v21 and v9 are always sent empty, and v27, v17 and v29 always
			// carry the fixed values 0, 1000 and 1.
			data.append("&cgo.udv.v11="
					+ ""
					+ "&cgo.udv.v25="
					+ cgoPreferences
							.getInt("settings_pref_sync_future_calendar", Integer.parseInt(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv25", "365")))
					+ "&cgo.udv.v21=" + "" + "&cgo.udv.v5="
					+ URLEncoder.encode(cgoPreferences.getString("settings_pref_email_server", (checked == false) ? "" : UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv5", "")), "UTF-8"));
			data.append("&cgo.udv.v7="
					+ URLEncoder.encode(cgoPreferences.getString("settings_pref_email_domain", (checked == false) ? "" : UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv7", "")), "UTF-8"));
			data.append("&cgo.udv.v9=" + "" + "&cgo.udv.v19="
					+ cgoPreferences
							.getInt("settings_pref_sync_days_sync", Integer.parseInt(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv19", "365"))));
			data.append("&cgo.udv.v27=" + "0");
			data
					.append("&cgo.udv.v1=" + URLEncoder.encode(cgoPreferences.getString("settings_pref_email_password", (checked == false) ? "" : UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv1", "")), "UTF-8"));
			data.append("&cgo.udv.v17=" + "1000");
			data.append("&cgo.udv.v29=" + "1");
			data.append("&cgo.udv.v3="
					+ URLEncoder.encode(cgoPreferences.getString("settings_pref_email_username", (checked == false) ? "" : UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv3", "")), "UTF-8"));
			data.append("&cgo.udv.v15="
					+ cgoPreferences.getInt("settings_pref_sync_num_sync", Integer.parseInt(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv15", "500"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The result starts with "&" and is substituted for %FORMDATA in the action.
		return data.toString();
	}
}
