/*
 * Main settings screen, built from the settings XML and stored in the "AppData" preference file.
 * onCreate marks the email, messages and folders entries as updating and requests a refresh from
 * UDVUpdateService when their stored values are empty. It then removes entries whose backing table
 * is absent or that a white-label build hides. A listener on the "badges" preferences keeps the
 * live entry's badge in step with the upload and pending counts. onResume adds or removes the
 * debug entry to match DebugUtils, so enabling it elsewhere shows it on return.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.IconPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.settings.UDVUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DebugUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

public class SettingsActivity extends BaseSherlockPreferenceActivity {

	public static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Kept for badge updates by getLiveBadges, which runs from the listener and from onPostCreate.
	 */
	private IconPreference livePreferences ;
	PreferenceCategory mWorkspacePreferenceCategory;

	private static final String KEY_PREF_DEBUG = "settings_pref_debug";
	private static final String KEY_PREF_SECURITY_PROVIDER = "settings_pref_security_provider";

	SharedPreferences badges;
	SharedPreferences.OnSharedPreferenceChangeListener listener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getPreferenceManager().setSharedPreferencesName("AppData");
		addPreferencesFromResource(R.xml.settings);

		livePreferences = (IconPreference) findPreference("settings_pref_live");
		mWorkspacePreferenceCategory = (PreferenceCategory) findPreference("settings_pref_workspace");
		
		
		//D11499_UDV - eMail		
		if (!gotEmailSettingsValues()){
			IconPreference mails = (IconPreference) findPreference("settings_pref_advanced_email");
			mails.setIcon(R.drawable.ic_settings_updating);
			mails.setShowBadge(true);
			mails.setEnabled(false);
			UDVUpdateService.updateUdv(this,"D11499_UDV") ;
		}
		//D4545_UDV - messages
		if (!gotMessagesSettingsValues()){
			IconPreference messages = (IconPreference) findPreference("settings_pref_advanced_messages");
			messages.setIcon(R.drawable.ic_settings_updating);
			messages.setShowBadge(true);
			messages.setEnabled(false);
			UDVUpdateService.updateUdv(this,"D4545_UDV") ;
		}
		//D2547_UDV - folders
		if (!gotFoldersSettingsValues()){
			IconPreference folders = (IconPreference) findPreference("settings_pref_advanced_folders");
			folders.setIcon(R.drawable.ic_settings_updating);
			folders.setShowBadge(true);
			folders.setEnabled(false);
			UDVUpdateService.updateUdv(this,"D2547_UDV") ;
		} 
		
		// Removal runs after the updating marks above, so an entry may be marked and then dropped;
		// each entry goes when its table is missing or the build is white-label.
		if (!hasEmailSettings() || CompilationConfiguration.isSomeWhiteLabelApplication()) {			
			mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_advanced_email"));
		}
		
		if (!hasMessageSettings() || CompilationConfiguration.isSomeWhiteLabelApplication()) {
			mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_advanced_messages"));
		}
		
		if (!hasFolderSettings() || CompilationConfiguration.isSomeWhiteLabelApplication()) {
			mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_advanced_folders"));
		}
		
		if(!GlobalApplicationContext.hasContacts() || CompilationConfiguration.isSomeWhiteLabelApplication()){
			mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_sync"));
		}
	    
	    // White-label builds also lose the general and live entries and get a recoloured action
	    // bar.
	    if(CompilationConfiguration.isSomeWhiteLabelApplication()){
	        mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_general"));
	        mWorkspacePreferenceCategory.removePreference(findPreference("settings_pref_live"));
	        StyleManager.updateActionBarColors(getActionBar(), getTitle().toString());
	    }

		badges = getSharedPreferences("badges", Context.MODE_PRIVATE) ;

		// Any change to any key in "badges" recomputes the live badge; the listener is kept in a
		// field because SharedPreferences holds registered listeners only weakly.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				getLiveBadges() ;
			}
		} ;

		// Paired with the unregister in onDestroy.
		badges.registerOnSharedPreferenceChangeListener(listener);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sets the initial badge state, since the listener fires only on later changes.
		getLiveBadges() ;
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean debugEnabled = DebugUtils.getInstance(this).areDebugSettingsEnabled();
		Preference debugPreference = findPreference(KEY_PREF_DEBUG);

		// For example, after debug settings are enabled on the About screen, returning here finds
		// the flag on and no entry, so one is added. The null checks keep the entry from being
		// added twice or removed when absent.
		if (debugEnabled && debugPreference == null) {
			IconPreference debugPreferences = new IconPreference(this);
			debugPreferences.setKey(KEY_PREF_DEBUG);
			debugPreferences.setTitle(R.string.settings_pref_title_debug);
			mWorkspacePreferenceCategory.addPreference(debugPreferences);
		}
		else if (!debugEnabled && debugPreference != null) {
			mWorkspacePreferenceCategory.removePreference(debugPreference);
		}
	}

	@Override
	protected void onDestroy() {
		badges.unregisterOnSharedPreferenceChangeListener(listener) ;
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean receivesEvent = false;

		String key = preference.getKey();

		// Only the debug entry is handled here; every other click goes to the superclass.
		if (TextUtils.equals(key, KEY_PREF_DEBUG)) {
			startActivity(new Intent(this, SettingsDebugActivity.class));

			receivesEvent = true;
		}

		if (!receivesEvent) {
			receivesEvent = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return receivesEvent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superReceives = true;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		superReceives = super.onOptionsItemSelected(item);
        return superReceives;
	}

	private void getLiveBadges() {
		// The live entry is badged when either the upload count or the pending count is above
		// zero; absent counts read as 0.
		if (badges.getInt("upload_items_badge", 0) > 0 || badges.getInt("pending_items_badge", 0) > 0) {
			livePreferences.setShowBadge(true) ;
			return ;
		}
		livePreferences.setShowBadge(false) ;
	}

	private boolean gotEmailSettingsValues () {
		// True when either of the two variables, each read with a resource string as its default,
		// is non-empty; the same shape serves folders and messages below.
		return (!UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv15",getString(R.string.settings_pref_default_sync_num_sync)).equals("") ||
				!UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv19",getString(R.string.settings_pref_default_sync_days_sync)).equals(""));
	}

	private boolean gotFoldersSettingsValues () {
		return (!UDVVariables.getInstance().getVariable("D2547_UDV.cgoudvv2",getString(R.string.settings_pref_default_files_results)).equals("") ||
				!UDVVariables.getInstance().getVariable("D2547_UDV.cgoudvv3",getString(R.string.settings_pref_default_files_time_items)).equals(""));
	}

	private boolean gotMessagesSettingsValues () {
		return (!UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv6",getString(R.string.settings_pref_default_advanced_messages)).equals("") ||
				!UDVVariables.getInstance().getVariable("D4545_UDV.cgoudvv5",getString(R.string.settings_pref_default_advanced_past_messages)).equals(""));
	}
	
	/**
	 * Each of these three checks asks the VM context whether the named table exists in "DBCgo";
	 * onCreate drops the matching entry when it does not.
	 */
	public static boolean hasEmailSettings() {
		return VirtualMachine.getVMExecutionContext().tableExists("DBCgo", "D11499_UDV");
	}
	
	public static boolean hasMessageSettings() {
		return VirtualMachine.getVMExecutionContext().tableExists("DBCgo", "D4545_UDV");
	}
	
	public static boolean hasFolderSettings() {
		return VirtualMachine.getVMExecutionContext().tableExists("DBCgo", "D2547_UDV");
	}
}
