/*
 * Runs a one-off background task when the fragment is created and reports its result to the
 * hosting activity through `IrisTaskCallback`. The task unzips the bundled raw "resources" archive
 * and returns the raw "configuration" text, but only when two checks pass. A local IRIS must be
 * enabled and both raw resources must exist. The app must also have been upgraded since the
 * version stored in the "AppData" preferences, and the bundled IRIS version must differ from the
 * stored one. Otherwise, or when unzipping fails, the callback receives null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisHTMLResources;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.Unzipper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import timber.log.Timber;

/**
 * This represents the startup fragment with async task
 */
@SuppressWarnings("UnusedDeclaration")
public class StartupFragment extends Fragment {

	/**
	 * Preferences file read by `assetUpdateNeeded` for the "irisversion", "appversioncode" and
	 * "initialized" keys.
	 */
	private static final String PREFERENCES = "AppData";
	public static final String TAG = "StartupFragment";
	/**
	 * Host activity assigned in `onAttach`; it stays null when the activity does not implement the
	 * interface.
	 */
	private IrisTaskCallback mCallback;

	/**
	 * Callback interface through which the fragment will report the
	 * task's results back to the Activity.
	 */
	public interface IrisTaskCallback {
		void onIrisTaskComplete(String irisResponse);
	}

	public StartupFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the task from `onCreate`, handing it the activity as its `Context`.
		new StartupTask(getActivity()).execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (IrisTaskCallback) activity;
		} catch (ClassCastException e) {
			Timber.w(e, "%s must implement IrisTaskCallback.", activity.getLocalClassName());
		}
	}

	/**
	 * Reached from `onPostExecute`, so the activity callback runs on the main thread.
	 */
	private void onTaskComplete(String response) {
		mCallback.onIrisTaskComplete(response);
	}

	/**
	 * Produces the configuration text as its result, or null when nothing was extracted.
	 */
	private class StartupTask extends AsyncTask<Integer, Void, String> {

		private Context context;

		public StartupTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Integer... task) {
			// unzip the bundled resources and read the local configuration if an update is needed
			String irisResponse = null;
			// `&&` short-circuits, so `irisIsAvailable` is checked only when an update is needed;
			// if either is false the result stays null.
			if (assetUpdateNeeded() && irisIsAvailable()) {
				int resourcesId = this.context.getResources().getIdentifier("resources", "raw", this.context.getPackageName());
				ZipInputStream zipIs = new ZipInputStream(GlobalApplicationContext.getGlobalApplicationContext().getResources().openRawResource(resourcesId));
				// `getBaseName("resources.zip")` yields "resources", so files are extracted into a
				// "resources" folder under the store data directory.
				File outputFolder = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getBaseName("resources.zip"));
				try {
					Unzipper.unzipFile(zipIs, outputFolder, true);

					Timber.d("--finished unzipping local resources");
					// HTML extraction runs only for V2 builds, after unzipping, and is given the
					// folder the archive was unpacked into.
					if (CompilationConfiguration.isV2FeaturesSupported()) {
						IrisHTMLResources.extractRawHtmlResourcesToInternalStorage(GlobalApplicationContext.getGlobalApplicationContext(), outputFolder);
					}

					int configurationId = this.context.getResources().getIdentifier("configuration", "raw", this.context.getPackageName());
					// Reached only if unzipping and extraction did not throw `IOException`; on
					// failure the catch leaves `irisResponse` null.
					irisResponse = RawResourcesReader.readAsString(GlobalApplicationContext.getGlobalApplicationContext(), configurationId);
				} catch (IOException e) {
					Timber.e(e, "Error unzipping resources");
				}
			}
			return irisResponse;
		}

		/**
		 * Returns true only when all of these hold: "initialized" is set, the installed
		 * versionCode exceeds the saved one, the saved IRIS version is neither empty nor "-1", and
		 * it differs from the bundled one. For example, saved code 5, installed 6, saved version
		 * "3" and bundled "4" gives true; bundled "3" gives false.
		 */
		private boolean assetUpdateNeeded() {
			boolean needed = false;

			SharedPreferences prefs = DataToolProvider.getSharedPreferences(this.context, PREFERENCES, Context.MODE_PRIVATE);
			// Defaults of "-1", 0 and false stand for values never stored; a missing "initialized"
			// flag makes the whole check false.
			String irisCurrentVersion = prefs.getString("irisversion", "-1");
			int savedVersionCode = prefs.getInt("appversioncode", 0);
			boolean initialized = prefs.getBoolean("initialized", false);

			if (initialized) {
				String assetsIrisVersion;
				// get package info to check the current version.
				int appVersionCode;
				try {
					PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
					appVersionCode = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Timber.e(e, "Package name not found!");
					// Package info that cannot be found counts as no update.
					return needed;
				}
				boolean localVersionIsNewer = (appVersionCode > savedVersionCode);
				if (localVersionIsNewer && !(TextUtils.isEmpty(irisCurrentVersion) || irisCurrentVersion.equals("-1"))) {
					try {
						int configurationId = GlobalApplicationContext.getGlobalApplicationContext().getResources().getIdentifier("configuration", "raw", GlobalApplicationContext.getGlobalApplicationContext().getPackageName());
						String irisResponse = RawResourcesReader.readAsString(GlobalApplicationContext.getGlobalApplicationContext(), configurationId);
						IrisParser parser = new IrisParser(GlobalApplicationContext.getGlobalApplicationContext());
                        assetsIrisVersion = parser.getIrisVersion(irisResponse);
						// Plain string comparison of versions; a `JSONException` or
						// `NullPointerException` from parsing leaves `needed` false.
						needed = !irisCurrentVersion.equals(assetsIrisVersion);
					} catch (JSONException e) {
						Timber.e(e, "IRIS parsing error");
					} catch (NullPointerException e) {
						// no prefs
						Timber.e(e, "No prefs");
					}
				}
			}
			return needed;
		}

		private boolean irisIsAvailable() {
			boolean available = false;
			// Only an option value of "1" enables the local IRIS path; a missing option counts as
			// unavailable.
			String hasLocalIris = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_USE_LOCAL_IRIS);
			if (hasLocalIris != null && hasLocalIris.equalsIgnoreCase("1")) {
				int configurationId = this.context.getResources().getIdentifier("configuration", "raw", this.context.getPackageName());
				int resourcesId = this.context.getResources().getIdentifier("resources", "raw", this.context.getPackageName());
				// `getIdentifier` returns 0 for a missing resource, so both raw files must exist
				// for this to be true.
				available = (configurationId != 0 && resourcesId != 0);
			}
			return available;
		}

		@Override
		protected void onPostExecute(String irisResponse) {
			// Runs on the main thread and forwards null whenever the background step skipped or
			// failed.
			StartupFragment.this.onTaskComplete(irisResponse);
		}
	}
}
