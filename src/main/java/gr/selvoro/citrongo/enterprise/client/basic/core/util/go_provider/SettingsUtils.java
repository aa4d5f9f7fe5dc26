/*
 * Stores the server's mail settings in the GoEnterprise provider and keeps a process-wide cache of
 * the hash of the last stored set. parseSettings skips input whose Hash is empty or equal to the
 * known hash. Otherwise it turns each MailParameters entry into a category-2 row and appends
 * category-0 rows for device id, hash, credentials, HTML editing and notification sound, writing
 * all of them in one bulkInsert. On success it updates the cache and broadcasts
 * ACTION_PROVIDER_SETTINGS_CHANGED; on failure it clears the cache. All public methods synchronize
 * on the class, so the cache is read and written under one lock.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.go_provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selvoro.contracts.Settings;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles parsing and storage of the settings received from the server.
 */
public class SettingsUtils {
    private SettingsUtils() {}

    /**
     * Cache of the MailSettingsHash row's value. Null means it is not loaded yet, so
     * getMailSettingsHash queries the provider on next use.
     */
    private static String MAIL_SETTINGS_HASH;

    /**
     * Converts a server settings json response to a settings database insert batch.
     */
    public static synchronized void parseSettings(Context context, JSONObject settings) {
        if (settings == null) {
            Timber.w("No server settings to save in database.");
            return;
        }

        JSONArray json = settings.optJSONArray("MailParameters");
        if (json == null || json.length() == 0) {
            Timber.w("The server settings json is empty.");
            return;
        }

        // Example: with a known hash "h1", an incoming Hash of "h1" returns here without writing,
        // while "h2" proceeds. A missing Hash yields optString's empty string, which also returns.
        String oldHash = getMailSettingsHash(context);
        String newHash = settings.optString("Hash");
        if (TextUtils.isEmpty(newHash) || TextUtils.equals(oldHash, newHash)) {
            return; //no hash, or hash has not changed, hence these settings have already been saved
        }

        List<ContentValues> values = new ArrayList<>();
        boolean useWorkspaceCredentials = false;
        String alternativeUsername = null;
        String alternativePassword = null;

        // Entries that are not objects are skipped, and every object yields one row. Three keys
        // are also captured to decide the credential rows below; if a key repeats, the last value
        // seen wins.
        for (int i = 0; i < json.length(); i++) {
            JSONObject object = json.optJSONObject(i);
            if (object == null) {
                continue;
            }

            values.add(buildSettingsContentValues(object));
            String key = object.optString("key");
            String value = object.optString("value");
            if (TextUtils.equals(key, "UseWorkspaceCredits")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so every
                // other value means false.
                useWorkspaceCredentials = Boolean.parseBoolean(value);
            } else if (TextUtils.equals(key, "AlternativeUsername")) {
                alternativeUsername = value;
            } else if (TextUtils.equals(key, "AlternativePassword")) {
                alternativePassword = value;
            }
        }

        // These local rows follow the server rows in the same batch. The MailSettingsHash row is
        // what getMailSettingsHash reads back when the cache is empty.
        values.add(buildDeviceIdContentValues());
        values.add(buildSettingsHashContentValues(newHash));
        values.add(buildUsernameContentValues(alternativeUsername, useWorkspaceCredentials));
        values.add(buildPasswordContentValues(alternativePassword, useWorkspaceCredentials));
        values.add(buildHTMLEditingContentValues(context));
        values.add(buildNotificationSoundContentValues(context));

        try {
            ContentValues[] toInsert = values.toArray(new ContentValues[values.size()]);
            int inserted = context.getContentResolver().bulkInsert(Settings.CONTENT_URI, toInsert);
            Timber.d("Saved %s server settings in database.", inserted);
            // The cache is set only after bulkInsert returns without throwing, so a later call
            // with the same Hash is skipped.
            MAIL_SETTINGS_HASH = newHash;
            // This broadcast carries no EXTRA_CHANGED_BY_USER, so SettingsStatusReceiver does not
            // post these settings back to the server.
            context.sendBroadcast(new Intent("com.selvoro.intent.ACTION_PROVIDER_SETTINGS_CHANGED"));
        } catch (Exception e) {
            Timber.w(e, "Could not save settings.");
            // Clearing makes the next parseSettings reload the hash from the database instead of
            // reusing the cached value.
            clearMailSettingsHash();
        }
    }

    public static synchronized String getMailSettingsHash(Context context) {
        // Only a null cache triggers a query. If no MailSettingsHash row exists, the field stays
        // null and every later call queries again.
        if (MAIL_SETTINGS_HASH == null) {
            long t0 = System.nanoTime();
            String[] projection = { "setting_value" };
            String selection =  "setting_key = ?";
            String[] selectionArgs = { "MailSettingsHash" };
            // LIMIT 1 rides in the sort clause, so when several MailSettingsHash rows exist, the
            // one with the highest _id is read.
            String sortOrder = "_id DESC LIMIT 1"; //should be enough to get one record
            Cursor c = context.getContentResolver().query(Settings.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    MAIL_SETTINGS_HASH = c.getString(c.getColumnIndex("setting_value"));
                }
                c.close();
            }
            long dt = System.nanoTime() - t0;
            Timber.d("Got settings hash from db in %s ms", TimeUnit.NANOSECONDS.toMillis(dt));
        }

        return MAIL_SETTINGS_HASH;
    }

    public static synchronized void clearMailSettingsHash() {
        MAIL_SETTINGS_HASH = null;
    }

    private static ContentValues buildDeviceIdContentValues() {
        ContentValues values = new ContentValues();
        values.put("setting_key", "DeviceId");
        values.put("setting_value", DeviceProperties.getDeviceIMEI());
        values.put("setting_category", 0);
        return values;
    }

    private static ContentValues buildSettingsHashContentValues(String hash) {
        ContentValues values = new ContentValues();
        values.put("setting_key", "MailSettingsHash");
        values.put("setting_value", hash);
        values.put("setting_category", 0);
        return values;
    }

    /**
     * Example: with useWorkspaceCredentials false and AlternativeUsername "x", "x" is stored. If
     * the flag is true, or the alternative is null or empty, the session user name is stored
     * instead.
     */
    private static ContentValues buildUsernameContentValues(String alternativeUsername, boolean useWorkspaceCredentials) {
        ContentValues values = new ContentValues();
        values.put("setting_key", "Username");
        values.put("setting_value",
                !useWorkspaceCredentials && !TextUtils.isEmpty(alternativeUsername) ? alternativeUsername
                : SessionData.getInstance().getUserName());
        values.put("setting_category", 0);
        return values;
    }

    /**
     * Makes the same choice as buildUsernameContentValues, here between AlternativePassword and
     * the session password.
     */
    private static ContentValues buildPasswordContentValues(String alternativePassword, boolean useWorkspaceCredentials) {
        ContentValues values = new ContentValues();
        values.put("setting_key", "Password");
        values.put("setting_value",
                !useWorkspaceCredentials && !TextUtils.isEmpty(alternativePassword) ? alternativePassword
                : SessionData.getInstance().getPassword());
        values.put("setting_category", 0);
        return values;
    }

    private static ContentValues buildNotificationSoundContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("setting_key", "NotificationSound");
        values.put("setting_value", SessionData.getInstance().getBadgeSoundsEnabled());
        values.put("setting_category", 0);
        return values;
    }

    private static ContentValues buildHTMLEditingContentValues(Context context) {
        ContentValues values = new ContentValues();
        values.put("setting_key", "HtmlEditing");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been written.
        values.put("setting_value", defaultSharedPreferences.getBoolean("HtmlEditing", true));
        values.put("setting_category", 0);
        return values;
    }

    /**
     * Missing fields fall back to optString's empty string, false and 0. The category is always 2,
     * which separates these rows from the category-0 rows built locally.
     */
    private static ContentValues buildSettingsContentValues(JSONObject json) {
        String key = json.optString("key");
        String value = json.optString("value");
        boolean permission = json.optBoolean("permission");
        int max = json.optInt("max");
        boolean visible = json.optBoolean("visible");
        int category = 2;

        ContentValues values = new ContentValues();
        values.put("setting_key", key);
        values.put("setting_value", value);
        values.put("setting_visibility", visible);
        values.put("setting_permission", permission);
        values.put("setting_max", max);
        values.put("setting_category", category);
        // Never write the alternative password to the log
        String loggedValue = TextUtils.equals(key, "AlternativePassword") ? "***" : value;
        Timber.d("Creating settings value [%s][%s][%s][%s][%s][%s]", key, loggedValue, visible, permission, max, category);
        return values;
    }
}
