/*
 * Reads and writes two debug flags, one for debug settings and one for logging, in the
 * "debug_preferences" file. The file comes from DataToolProvider, which wraps it in an encrypted
 * implementation when the build configuration asks for one. One static instance keeps the
 * preferences built from the first context passed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugUtils {

    public static final String DEBUG_PREFERENCES_TITLE = "debug_preferences";

    public static final String PREF_DEBUG_SETTINGS_ENABLED = "pref_debug_settings_enabled";

    public static final boolean PREF_DEBUG_DEFAULT = false;
    private SharedPreferences mPreferences;
    private static DebugUtils sInstance;

    public static DebugUtils getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new DebugUtils(pContext);
        }
        return sInstance;
    }

    private DebugUtils(Context pContext) {
        mPreferences = DataToolProvider.getSharedPreferences(pContext, DEBUG_PREFERENCES_TITLE, Context.MODE_PRIVATE);
    }

    public boolean areDebugSettingsEnabled() {
        return mPreferences.getBoolean(PREF_DEBUG_SETTINGS_ENABLED, PREF_DEBUG_DEFAULT);
    }

    public void setDebugSettingsEnabled(boolean pEnabled) {
        // commit writes synchronously; its success result is discarded.
        mPreferences.edit().putBoolean(PREF_DEBUG_SETTINGS_ENABLED, pEnabled).commit();
    }

    /**
     * Resets only the debug-settings flag; the logging flag keeps its value.
     */
    public void resetDebugSettings() {
        mPreferences.edit().putBoolean(PREF_DEBUG_SETTINGS_ENABLED, PREF_DEBUG_DEFAULT).commit();
    }

    public static final boolean PREF_LOGGING_SETTINGS_DEFAULT = false;

    public static final String PREF_LOGGING_ENABLED = "pref_logging_enabled";

    public void setLoggingEnabled(boolean pEnabled) {
        mPreferences.edit().putBoolean(PREF_LOGGING_ENABLED, pEnabled).commit();
    }

    public boolean isLoggingEnabled() {
        return mPreferences.getBoolean(PREF_LOGGING_ENABLED, PREF_LOGGING_SETTINGS_DEFAULT);
    }
}
