package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.settings.EncryptedSharedPreferences;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.settings.SettingsSharedPreferences;

/**
 * Factory class for providing storage class instances that could have encryption implementation
 * inside them.
 */
public class DataToolProvider {

    /**
     * Fixed by the build configuration, so every call gets the same answer.
     */
    public static boolean shouldUseEncryption() {
        return CompilationConfiguration.useEncryptedLocalStorage();
    }

    /**
     * Returns a preferences class to access default shared preferences.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Default preferences. The mode is unused on this path.
        return getSharedPreferences(context, null, Context.MODE_PRIVATE);
    }

    /**
     * Returns a preferences class to access shared preferences.
     *
     * @param name Desired preferences file. If null, the default shared preferences of the application are used
     * @param mode Operating mode.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        SharedPreferences sharedPrefs = null;

        // if name is null, use default shared preferences instance
        if (null == name) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sharedPrefs = context.getSharedPreferences(name, mode);
        }

        // Wrap with encrypted storage implementation if needed
        if (shouldUseEncryption()) {
            // Callers get the wrapper, so reads and writes go through EncryptedSharedPreferences
            // rather than the raw file.
            sharedPrefs = new EncryptedSharedPreferences(context, sharedPrefs);
        }

        return sharedPrefs;
    }

    /**
     * Returns a preferences class to access settings.
     *
     * @param name Desired preferences file. If null, the default shared preferences of the application are used
     * @param mode Operating mode.
     */
    public static SharedPreferences getSettingsPreferences(Context context, String name, int mode) {
        SharedPreferences sharedPrefs = null;

        // if name is null, use default shared preferences instance
        if (null == name) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sharedPrefs = context.getSharedPreferences(name, mode);
        }

        // Wrap with settings storage implementation if needed
        if (shouldUseEncryption()) {
            sharedPrefs = new SettingsSharedPreferences(sharedPrefs);
        }

        return sharedPrefs;
    }
}
