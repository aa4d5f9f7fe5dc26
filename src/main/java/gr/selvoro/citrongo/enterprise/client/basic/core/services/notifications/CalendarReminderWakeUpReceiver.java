/*
 * Handles two broadcasts. After boot it asks CalendarRemindersManager to re-add every cached
 * reminder. For the event alarm action it reads the event details from the extras, drops that
 * reminder from CalendarRemindersCache and posts a silent notification that opens the event's
 * detail screen. It then records the notification id in ActiveNotificationsCache.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import timber.log.Timber;

public class CalendarReminderWakeUpReceiver extends BroadcastReceiver
{
	@SuppressLint("DefaultLocale")
    @Override
	public void onReceive(Context context, Intent intent)
	{
		Timber.d("sth received...");
		
		if (intent != null)
		{
			Timber.d("received action:" + intent.getAction());
			// Alarms do not survive a reboot: the cached reminders are set again.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// Returns at once, so a boot broadcast never reaches the alarm branch below.
				CalendarRemindersManager.getInstance().addAllRemindersAfterDeviceReboot(context);
				return;
			}
			if (StringUtils.equals(intent.getAction(), context.getString(R.string.intent_event_alarm_wake_up)))
			{
				//event alarm
				Bundle extras = intent.getExtras();
				String eventid = extras.getString("eventid");
				String eventtitle = extras.getString("eventtitle");
				String eventlocation = extras.getString("eventlocation");
				
				long eventstarttime = extras.getLong("eventstarttime");				
				long eventendtime = extras.getLong("eventendtime");
				long remindertime = extras.getLong("remindertime");
				
				Timber.d("received reminder for event [" + eventtitle + "] at " + DateTimeFormatter.getInstance().formatDateTime(remindertime, 3));
	
				// The hash of title, location and the three times becomes the PendingIntent
				// request code, so distinct reminders get distinct PendingIntents, while equal
				// data yields the same code and so the same PendingIntent.
				String combinedeventdata = String.format("%s-%s-%d-%d-%d", eventtitle, eventlocation, eventstarttime, eventendtime, remindertime);
				int msAppNotificationId = combinedeventdata.hashCode();			
						
				PendingIntent notifIntent;
				Intent openIntent = new Intent();            

				// The target activity is named by a string, so renaming that class is not caught
				// at compile time.
				openIntent.setClassName(context, "gr.selvoro.testfra.DetailActivity");
				
				openIntent.putExtra("idoftheevent", eventid);
				openIntent.putExtra("startedfromreminder", true);
				
				Timber.d("created open notification for event [" + eventtitle + "] with event id " + eventid);

				// With flags 0, an existing matching PendingIntent is returned as it is, keeping
				// its original extras.
				notifIntent = PendingIntent.getActivity(context, msAppNotificationId, openIntent, 0);      
				
				//remove reminder
				CalendarRemindersCache.getInstance(context).removeReminderFromEvent(eventid, remindertime);

				String notificationTitle = eventtitle;
				// The body shows the event start time, in format style 3 as used in the log lines.
				String notificationMsg = DateTimeFormatter.getInstance().formatDateTime(eventstarttime, 3);
				
				// A post-increment on a shared static counter: this notification takes the current
				// value and the next one gets one more.
				int useNotificationId = NotificationIdentifiersPool.CalendarEventStartingNotificationId++;
				Timber.d("Current notification id:" + String.valueOf(useNotificationId));
				
				//proceed and create a notification entry
				Notification notification = new NotificationCompat.Builder(context)
				  .setSmallIcon(R.drawable.ic_stat_calendar)
				  .setColor(NotificationUtils.getNotificationColor(context))
				  .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
				  .setTicker(notificationTitle)
				  .setContentTitle(notificationTitle)
				  .setContentText(notificationMsg)
				  .setContentIntent(notifIntent)
				  .setAutoCancel(true)
				  .setSound(null)
				  .build();
												
				// Get an instance of the NotificationManager service
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.notify(useNotificationId, notification);									
				
				// Recorded after notify, so the cache lists only notifications that were actually
				// posted.
				ActiveNotificationsCache.getInstance().addNotification(useNotificationId);				
			}
		}
	}
}
