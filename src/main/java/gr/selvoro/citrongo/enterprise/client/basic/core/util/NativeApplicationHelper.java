/*
 * A lazily created singleton that records in settings preferences whether a native email app is
 * available; the value defaults to false until it is set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NativeApplicationHelper {

    private static NativeApplicationHelper sInstance;

    private static final String PREF_KEY_EMAIL = "email";

    private static final String PREF_NAME = "native_application_helper";

    private SharedPreferences mSharedPreferences;

    private NativeApplicationHelper(Context context) {
        mSharedPreferences = DataToolProvider.getSettingsPreferences(context, PREF_NAME, Context.MODE_PRIVATE);
    }

    public static NativeApplicationHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new NativeApplicationHelper(context);
        }

        return sInstance;
    }

    public void setHasNativeEmail(boolean hasEmail) {
        // commit writes synchronously, so a read made right after this call sees the new value.
        mSharedPreferences.edit().putBoolean(PREF_KEY_EMAIL, hasEmail).commit();
    }

    public boolean hasNativeEmail() {
        return mSharedPreferences.getBoolean(PREF_KEY_EMAIL, false);
    }
}
