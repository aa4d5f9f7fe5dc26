// Stand-in for the companion (GO provider / ActiveSync) app's contract: the settings table its ContentProvider serves.
package com.selvoro.contracts;

import android.net.Uri;

public final class Settings {
    public static final String AUTHORITY = "com.selvoro.goprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    public static final String _ID = "_id";
    public static final String SETTING_KEY = "setting_key";
    public static final String SETTING_VALUE = "setting_value";
    public static final String SETTING_CATEGORY = "setting_category";
    public static final String SETTING_VISIBILITY = "setting_visibility";
    public static final String SETTING_PERMISSION = "setting_permission";
    public static final String SETTING_MAX = "setting_max";

    private Settings() {
    }
}
