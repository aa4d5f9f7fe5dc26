/*
 * Stores two contact-sharing settings, an import flag and an export mode, in the
 * "contact_preferences" file. The getters fall back to import allowed and export none when nothing
 * is stored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class ContactsHelper {

    public static final String PREF_NAME = "contact_preferences";

    public static final String PREF_KEY_ALLOW_IMPORT = "allow_contact_import";
    public static final String PREF_KEY_ALLOW_EXPORT = "allow_contact_export";

    public static final int EXPORT_MODE_NONE = 0;
    public static final int EXPORT_MODE_ALL = 1;
    public static final int EXPORT_MODE_PERSONAL_ONLY = 2;
    public static final int EXPORT_MODE_GAL_ONLY = 3;

    private static final boolean DEFAULT_IMPORT_MODE = true;
    private static final int DEFAULT_EXPORT_MODE = EXPORT_MODE_NONE;

    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getContactPreferences(Context pContext) {
        int mode = Context.MODE_PRIVATE;
        // From API 11 on, MODE_MULTI_PROCESS lets a process see changes another process wrote when
        // it fetches the preferences again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode |= Context.MODE_MULTI_PROCESS;
        }

        return pContext.getSharedPreferences(PREF_NAME, mode);
    }


    public static boolean setImportMode(Context pContext, boolean pMode) {
        // commit writes synchronously and returns whether the write succeeded.
        return getContactPreferences(pContext).edit().putBoolean(PREF_KEY_ALLOW_IMPORT, pMode).commit();
    }

    public static boolean getImportMode(Context context) {
        return getContactPreferences(context).getBoolean(PREF_KEY_ALLOW_IMPORT, DEFAULT_IMPORT_MODE);
    }

    public static int getExportMode(Context context) {
        return getContactPreferences(context).getInt(PREF_KEY_ALLOW_EXPORT, DEFAULT_EXPORT_MODE);
    }

    public static boolean setExportMode(Context context, int pModeId) {
        // Any int is stored; nothing checks it against the EXPORT_MODE constants.
        return getContactPreferences(context).edit().putInt(PREF_KEY_ALLOW_EXPORT, pModeId).commit();
    }
}
