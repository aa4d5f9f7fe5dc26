/*
 * Turns a local-notification broadcast into a status-bar notification whose tap sends a broadcast
 * back to NotificationsAssistReceiver. onReceive reads the title, message and target page from the
 * intent extras and builds the notification. getContentIntent then wraps the page in a
 * PendingIntent. The page's hash code serves as both the notification id and the PendingIntent
 * request code, so the two stay paired.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationsAssistReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;

public class LocalNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		Resources res = ctx.getResources();
		Bundle extras = intent.getExtras();

		// When no "title" extra is present, the generic new-items text from resources is used
		// instead.
		String title = extras.getString("title", res.getString(R.string.NEW_NOTIFICATION_ITEMS_ARRIVED_TEXT));
		String alert = extras.getString(LocalNotification.KEY_MESSAGE);
		String page = extras.getString(LocalNotification.KEY_PAGE);
		// Equal page strings give equal codes, so a second notification for the same page replaces
		// the first instead of stacking beside it.
		int code = page.hashCode();

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
			.setSmallIcon(R.drawable.go_notification_icon).setWhen(System.currentTimeMillis()).setTicker(alert)
			.setColor(NotificationUtils.getNotificationColor(ctx)).setContentTitle(title).setContentText(alert)
			.setContentIntent(getContentIntent(ctx, page, code));

		notificationManager.notify(code, compatBuilder.build());

	}

	/**
	 * The extras mirror the incoming ones, with the hash code added as "extra_group_id" so the
	 * receiver can tell which notification was opened.
	 */
	private PendingIntent getContentIntent(Context ctx, String page, int code) {
		Intent ptIntent = new Intent(ctx, NotificationsAssistReceiver.class);
		ptIntent.putExtra("isLocalNotification", true);
		ptIntent.putExtra("targetpage", page);
		ptIntent.putExtra("extra_group_id", code);
		ptIntent.setAction("GO_ES_NOTIFICATION_OPEN_PAGE");
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so a tap
		// delivers this call's extras rather than stale ones.
		return PendingIntent.getBroadcast(ctx, code, ptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
