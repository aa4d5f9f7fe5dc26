/*
 * Settings screen that shows the client and configuration versions, read through the virtual
 * machine's execution context, plus a build date taken from the installed APK and cached in the
 * "AppData" preferences. The client-version entry also acts as a hidden switch. Repeated taps,
 * counted in mClickCount, turn on debug settings through DebugUtils, and toasts count down the
 * remaining taps.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DebugUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingsAboutActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

	public static final String TAG = SettingsAboutActivity.class.getSimpleName();

	private static final String PREF_KEY_CLIENT_VERSION = "settings_pref_about_client_version";
	private static final String PREF_KEY_CONFIGURATION_VERSION = "settings_pref_about_configuration_version";
	
	private static final int COUNT_FOR_DEBUG_SETTINGS = 7;
	
	private Toast mToast;
	private int mClickCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// the "AppData" file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("AppData");
		addPreferencesFromResource(R.xml.settings_about);

	    SharedPreferences prefs = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE);
		// "n/a" doubles as the not-yet-computed marker, so the APK is opened only when nothing has
		// been cached.
		String clientVersionDate = prefs.getString("clientversionbuilddate", "n/a");
		
		// Build date is taken once from the timestamp of classes.dex inside the APK and cached
		if(clientVersionDate != null && clientVersionDate.equalsIgnoreCase("n/a"))
		{
			try 
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				ZipFile zipFile = new ZipFile(packageInfo.applicationInfo.sourceDir);
				long buildTime;
				try {
					// A missing entry leaves zipEntry null, and the resulting exception skips the
					// caching, so the next launch tries again; finally still closes the zip.
					ZipEntry zipEntry = zipFile.getEntry("classes.dex");
					buildTime = zipEntry.getTime();
				} finally {
					zipFile.close();
				}
				clientVersionDate = DateTimeFormatter.getInstance().formatDateTime(buildTime, 4);
				
				SharedPreferences.Editor settingsEditor = prefs.edit();
				settingsEditor.putString("clientversionbuilddate", clientVersionDate);
				settingsEditor.commit();
			} 
			catch (Exception e) 
			{
				if (CompilationConfiguration.isLoggingEnabled()) {
					e.printStackTrace();
				}
			}
		}

		StyleManager.updateActionBarColors(getActionBar(), getTitle().toString());
		
		Preference clientVersion = findPreference(PREF_KEY_CLIENT_VERSION);
		clientVersion.setSummary(getClientVersion());
		clientVersion.setOnPreferenceClickListener(this);
		
		Preference configurationVersion = findPreference(PREF_KEY_CONFIGURATION_VERSION);
		configurationVersion.setSummary(getConfigurationVersion());
	}

	private String getClientVersion() {
		// Concatenates the VM's application-info result with the JavaScript version string, with
		// no separator.
		return (String) VirtualMachine.getVMExecutionContext().executeAction("", "glb:getApplicationInfo(4)", null) + GlobalApplicationContext.getJavascriptVersion();
	}
	
	private String getConfigurationVersion() {
		return (String) VirtualMachine.getVMExecutionContext().executeAction("", "glb:getApplicationInfo(2)", null);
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

	/**
	 * Cancelling the previous toast keeps rapid taps from queuing a backlog of messages.
	 */
	private void toast(String message) {
		if (mToast != null) {
			mToast.cancel();
		}

		mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		mToast.show();
	}

	// Repeated clicks on the client version enable the debug settings
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean receivingEvent = false;
		
		String key = preference.getKey();

		// Accepts the key either as written or in hashed form.
		if (TextUtils.equals(key, HashingUtilities.hashString(PREF_KEY_CLIENT_VERSION))
				|| TextUtils.equals(key, PREF_KEY_CLIENT_VERSION)) {
			
			// mClickCount lives only as long as this activity instance, so leaving the screen
			// restarts the count at zero.
			mClickCount++;
	
			boolean debugSettingsEnabled = DebugUtils.getInstance(this).areDebugSettingsEnabled();
			
			if (debugSettingsEnabled) {
				
				// With debug settings already on, taps 1 to 16 report that state, and from tap 17
				// (7 + 10) on the stop message appears.
				if(mClickCount >= COUNT_FOR_DEBUG_SETTINGS + 10){
					toast("Ok, you need to stop doing this now");
				}
				else{
					toast("Debug settings are already enabled");
				}
			}
			else {
				if(mClickCount >= COUNT_FOR_DEBUG_SETTINGS){
					
					DebugUtils.getInstance(this).setDebugSettingsEnabled(true);
					toast("Debug settings are now enabled");					
				}
				else {
					
					// With a threshold of 7, taps 1 to 3 leave 6, 5 and 4 and show nothing. Taps 4
					// to 6 leave 3, 2 and 1 and count down, and tap 7 enables debug settings.
					int clicksLeft = COUNT_FOR_DEBUG_SETTINGS - mClickCount;
					
					if(clicksLeft == 1){
						toast("1 more click to enable debug settings.");
					}
					else if(clicksLeft <= 3){
						toast(clicksLeft + " more clicks to enable debug settings.");
					}
				}
			}
			
			// The tap counts as handled whether or not a toast appeared; other keys return false.
			receivingEvent = true;
		}
		
		return receivingEvent;
	}
	
}
