/*
 * Stores edit-remote-file settings in one named SharedPreferences file: edit mode, override flag
 * and destination path. All access goes through getEditRemoteFilePreferences, so every accessor
 * opens the same file in the same mode. Each setter commits synchronously and returns commit's
 * success flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class EditRemoteFileHelper {

	public static final String PREF_KEY_EDIT_MODE = "editRemoteFiles";
	public static final String PREF_KEY_DESTINATION_PATH = "destinationPathForEditRemoteFile";
	public static final String PREF_KEY_OVERRIDE = "OverrideFile";
	public static final String PREF_KEY_DATE_MODIFIED = "DateModified";
	public static final String PREF_NAME = "edit_remote_file_preferences";

	/**
	 * Returns the edit remote file shared preferences, opened with
	 * MODE_MULTI_PROCESS if running on Honeycomb and above.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static SharedPreferences getEditRemoteFilePreferences(final Context context) {
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		return context.getSharedPreferences(PREF_NAME, mode);
	}

	public static void removeSharedPreferences(Context context){
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		// Clears every key in this preferences file, not only the keys named in this class.
		sharedPref.edit().clear().commit();
	}

	public static boolean setDestinationPath(Context context, String edit) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		return sharedPref.edit().putString(PREF_KEY_DESTINATION_PATH, edit).commit();
	}

	/**
	 * When no path has been stored, returns the key's own text
	 * ("destinationPathForEditRemoteFile") rather than null.
	 */
	public static String getDestinationPath(Context context) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		return sharedPref.getString(PREF_KEY_DESTINATION_PATH, PREF_KEY_DESTINATION_PATH);
	}

	public static boolean getEditMode(Context context) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		// Edit mode defaults to false until setEditMode stores a value.
		return sharedPref.getBoolean(PREF_KEY_EDIT_MODE, false);
	}

	public static boolean setEditMode(Context context, Boolean edit) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		return sharedPref.edit().putBoolean(PREF_KEY_EDIT_MODE, edit).commit();
	}

	public static boolean getEnableOverrideFile(Context context) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		// The override flag also defaults to false.
		return sharedPref.getBoolean(PREF_KEY_OVERRIDE, false);
	}

	public static boolean setEnableOverrideFile(Context context, Boolean editOverride) {
		SharedPreferences sharedPref = getEditRemoteFilePreferences(context);
		return sharedPref.edit().putBoolean(PREF_KEY_OVERRIDE, editOverride).commit();
	}
}
