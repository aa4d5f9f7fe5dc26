/*
 * Receiver that forwards a notification broadcast to the default EventBus as a BasicBusEvent
 * carrying the intent's extras.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
  /**
   * Built from the package name during class initialisation, so the global application context
   * must already be available when this class is first loaded.
   */
  public static final String ACTION_NOTIFICATION_RECEIVED =
      GlobalApplicationContext.getGlobalApplicationContext().getPackageName() + ".action_notification_received";

  public static final String EXTRA_NOTIFICATION_ID =
      GlobalApplicationContext.getGlobalApplicationContext().getPackageName() + ".extra_notification_id";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts with any other action are ignored and post nothing.
    if (TextUtils.equals(intent.getAction(), ACTION_NOTIFICATION_RECEIVED)) {
      // Forward the notification extras to the event bus.
      BasicBusEvent event = new BasicBusEvent.Builder()
      .setArgs(intent.getExtras())
      .build();
    
      EventBus.getDefault().post(event);
    }
  }
}
