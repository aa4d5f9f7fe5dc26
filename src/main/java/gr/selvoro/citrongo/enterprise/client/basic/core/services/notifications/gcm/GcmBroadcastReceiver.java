/*
 * Forwards incoming cloud messages to NotificationHandler, but only once the app has stored
 * "initialized" as true in "AppData". Earlier messages and other actions are logged and dropped.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import timber.log.Timber;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isAppInitialised = DataToolProvider.getSharedPreferences(context, "AppData",
          	Context.MODE_PRIVATE).getBoolean("initialized", false);
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && isAppInitialised) {
            Timber.d("Received new c2d message");  
            // putExtras copies every extra of the received intent, so NotificationHandler sees the
            // message fields as sent.
            context.startService(new Intent(context, NotificationHandler.class).putExtras(intent));
        } else {
            Timber.d("Receiver cannot handle action.");
        }
    }
}
