/*
 * Settings screen built from a preference XML: tapping a row opens another screen, runs a script
 * action, or opens an erase-data warning. onCreate caches the build date and stores the preference
 * objects that onPreferenceTreeClick compares by identity. A listener on the "badges" preferences
 * is registered in onCreate and removed in onDestroy, and it keeps both badge rows current through
 * getBadges, which onPostCreate also calls once. The nested AlertDialogFragment wipes data on
 * confirmation, then shows ProgressBarDialogFragment through the static mUpdateDialog.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.IconPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppZoneSettingsActivity  extends BaseSherlockPreferenceActivity {
	

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
	 * listener referenced nowhere else could be collected and stop firing; onDestroy also needs
	 * this same object to unregister it.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	private Preference about;
	private Preference account;
	private IconPreference pendingActions;
	private IconPreference pendingUploads;
	private IconPreference files;
	private Preference reset;
	public static final String TAG = "AppZoneSettingsActivity";
	/**
	 * Static, so AlertDialogFragment's OK handler can set it without a reference to an activity
	 * instance.
	 */
	static ProgressBarDialogFragment mUpdateDialog;
	SharedPreferences badges;
	static Resources res;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.appzone_settings);

		// The client build date is taken from the classes.dex entry time and cached in the preferences.
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(this,"AppData",Context.MODE_PRIVATE);
		String buildTimeDate = appPreferences.getString("clientversionbuilddate","n/a");
		// Runs only while the cached value is still "n/a", so the APK is opened once; after a
		// failure nothing is stored and the next onCreate tries again.
		if (buildTimeDate != null && buildTimeDate.equalsIgnoreCase("n/a")) {
			try {
				PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				ApplicationInfo ai = pi.applicationInfo;
				String appPath = ai.sourceDir;
				ZipFile zf = new ZipFile(appPath);
				long time;
				try {
					// If the archive has no such entry, ze is null and getTime throws; the catch
					// below absorbs it and the date stays "n/a".
					ZipEntry ze = zf.getEntry("classes.dex");
					time = ze.getTime();
				} finally {
					zf.close();
				}
				buildTimeDate = DateTimeFormatter.getInstance().formatDateTime(time, 4);
				SharedPreferences.Editor settingsEditor = appPreferences.edit();
				settingsEditor.putString("clientversionbuilddate", buildTimeDate);
				settingsEditor.commit();
			} catch (Exception e) {
				if (CompilationConfiguration.isLoggingEnabled())
					e.printStackTrace();
			}
		}
		about = findPreference("pref_appzone_about");
		account = findPreference("pref_appzone_account");
		// The summary is the string returned by the script action with the JavaScript version
		// appended directly, with no separator; the cast expects the action to return a String.
		findPreference("pref_appzone_version").setSummary((String)VirtualMachine.getVMExecutionContext().executeAction("", "glb:getApplicationInfo(4)", null) + GlobalApplicationContext.getJavascriptVersion());
		pendingActions = (IconPreference)findPreference("pref_appzone_pending_items");
		pendingUploads = (IconPreference)findPreference("pref_appzone_pending_uploads");
		files = (IconPreference)findPreference("pref_appzone_files");
		badges = AppZoneSettingsActivity.this.getSharedPreferences("badges", Context.MODE_PRIVATE);
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences prefs, String key) {
				getBadges();
			}
		};
		// A change to any key in "badges" re-evaluates both badges, not only the one that changed.
		badges.registerOnSharedPreferenceChangeListener(listener);
		reset = findPreference("pref_appzone_reset");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The listener fires only on later changes, so the initial badge state is set here, after
		// onCreate has assigned pendingActions and pendingUploads.
		getBadges();
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so that later badge changes do not call getBadges on a
		// destroyed screen.
		badges.unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only home, acts as back.
		onBackPressed();
		return true;

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Compared by reference against the objects cached in onCreate; three rows open
		// AppZoneFragmentActivity and differ only in the "mode" extra.
		if (preference == about)
			startActivity(new Intent(this, AppZoneFragmentActivity.class).putExtra("mode", "about"));
		else if (preference == account)
			startActivity(new Intent(this, AppZoneUserInfoActivity.class));
		else if (preference == pendingActions)
			startActivity(new Intent(this, AppZoneFragmentActivity.class).putExtra("mode", "items"));
		else if (preference == pendingUploads)
			startActivity(new Intent(this, AppZoneFragmentActivity.class).putExtra("mode", "uploads"));
		else if (preference == reset){
			// Reset does not wipe anything here. It opens AlertDialogActivity with DIALOG_ERASE_DATA_WARNING.
			Intent i =new Intent(this, AlertDialogActivity.class);
			i.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_DATA_WARNING);
			startActivity(i);
		}else if (preference == files) {
			// The action is resolved against whatever page the VM currently holds and runs before
			// MainDesktop is brought forward; REORDER_TO_FRONT moves an existing MainDesktop to
			// the top instead of stacking a new one.
			CompiledAction action = VirtualMachine.getVMExecutionContext().getCurrentPage().resolveAction(
					"cgo:openPage(Subscriptions_2547_)");
			VirtualMachine.getVMExecutionContext().executeAction(action);
			startActivity(new Intent(this, MainDesktop.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			// The 500 ms delay lets MainDesktop come forward before this screen finishes and
			// broadcasts "appzone.mainactivity.force_close".
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					sendBroadcast(new Intent().setAction("appzone.mainactivity.force_close"));
				}        
			},500);
		}

		// Returns false for every row, including those handled above, so the click is reported as
		// not consumed.
		return false;

	}

	/**
	 * Shows the badge on the pending items and pending uploads preferences when they have entries.
	 */
	private void getBadges() {
		if (badges.getInt("upload_items_badge", 0) > 0)
			pendingUploads.setShowBadge(true);
		else
			pendingUploads.setShowBadge(false);
		if (badges.getInt("pending_items_badge", 0) > 0)
			pendingActions.setShowBadge(true);
		else
			pendingActions.setShowBadge(false);

	}


	/**
	 * Static nested class, so the framework can recreate the fragment without an outer instance.
	 */
	public static class ProgressBarDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog pd =  new ProgressDialog(getActivity());
			pd.setCancelable(false);
			pd.setTitle(getString(R.string.appzone_dialog_restarting_title));
			pd.setMessage(getString(R.string.appzone_dialog_restarting_message));
			return pd;
		}
	}

	public static class AlertDialogFragment extends DialogFragment
	{
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			getActivity().finish();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_email_mark_importance_high)
			.setTitle(R.string.PLEASE_CONFIRM)
			.setMessage(R.string.SETTINGS_ERASE_ALL_DATA_CONFIRMATION_TEST)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int whichButton) {

					// Data is wiped before the progress dialog is created.
					WipeDataHelper.wipeData();
					mUpdateDialog = new ProgressBarDialogFragment();
					// Shown through the host activity's fragment manager before dismiss(), while
					// this fragment is still attached and getActivity() is non-null.
					mUpdateDialog.show(getActivity().getFragmentManager(), "update_dialog");
					dismiss();
				}
			}
					)
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dismiss();
							getActivity().finish();
						}
					}
							)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									getActivity().finish();

								}
							})
							.setCancelable(false)
							.create();
		}

	}



}
