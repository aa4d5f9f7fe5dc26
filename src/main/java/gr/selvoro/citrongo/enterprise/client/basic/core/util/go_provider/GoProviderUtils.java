/*
 * Entry points for the GoEnterprise provider's settings. registerReceiver listens for its
 * settings-changed broadcast. parseAndStoreSettingsJSON hands a server settings JSON object to
 * SettingsUtils.parseSettings without blocking the main thread. wipeSettings broadcasts a reset
 * request. The receiver returned by registerReceiver stays registered until the caller unregisters
 * it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.go_provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;

public class GoProviderUtils {

    /**
     * Registers a BroadcastReceiver for the GoEnterprise provider
     */
    public static SettingsStatusReceiver registerReceiver(Activity act) {
        SettingsStatusReceiver receiver = new SettingsStatusReceiver();
        // This is the action SettingsUtils.parseSettings broadcasts after a successful save;
        // SettingsStatusReceiver does nothing unless the broadcast also carries
        // EXTRA_CHANGED_BY_USER as true.
        IntentFilter filter = new IntentFilter("com.selvoro.intent.ACTION_PROVIDER_SETTINGS_CHANGED");
        act.registerReceiver(receiver, filter);
        return receiver;
    }

    public static void parseAndStoreSettingsJSON(final Context context, final JSONObject object) {
        // parseSettings queries the content resolver and bulk-inserts through it. On the main
        // looper it therefore runs on a new thread. On any other thread it runs inline, so the
        // call returns only after storing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                public void run() {
                    // Parse server settings and store in go provider
                    SettingsUtils.parseSettings(context, object);
                }
            }).start();
        } else {
            // Parse server settings and store in go provider
            SettingsUtils.parseSettings(context, object);
        }
    }

    /**
     * Wipes settings from GoProvider.
     */
    public static void wipeSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.selvoro.intent.ACTION_PROVIDER_SETTINGS_RESET");
        context.sendBroadcast(intent);
    }
}
