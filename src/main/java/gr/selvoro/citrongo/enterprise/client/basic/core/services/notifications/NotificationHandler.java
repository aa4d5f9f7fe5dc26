/*
 * Turns a message delivered as an intent into a posted status-bar notification. onHandleIntent
 * parses the intent into a Payload and drops it if it names another package or server or carries
 * no alert. It then picks a notification id: a stable per-page id for the group- and
 * thread-message pages and for the email page on API 16 and up, or a freshly allocated id
 * otherwise. The payload is stored in NotificationHelper under that id, whose list and per-page
 * counter decide the title, count and inbox lines, and the posted id is recorded in
 * ActiveNotificationsCache.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.Payload;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NotificationUtils;

import java.util.List;

import timber.log.Timber;

public class NotificationHandler extends IntentService {

	private static final String TAG = "NotificationHandler";

	public NotificationHandler() {
		super(TAG);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String extrasText = "";
		// Each extra is read with getStringExtra, so values that are not strings are logged as
		// null.
		for (String key : intent.getExtras().keySet()) {
			extrasText += String.format("[%s, %s]", key, intent.getStringExtra(key));
		}
		Timber.d(extrasText);

		Payload payload = Payload.createFromIntent(intent);

		if (payload == null) {
			Timber.d("Payload is null. Returning.");
			return;
		}

		// The package and server checks apply only when the payload carries those fields; a
		// payload without them is accepted for any app and server.
		if (payload.hasPackage() && !TextUtils.equals(payload.packageName, getPackageName())) {
			Timber.d("Message is for another app [own=%s][msg=%s]. Returning.", getPackageName(), payload.packageName);
			return;
		}

		if (payload.hasServer() && !TextUtils.equals(payload.server, SessionData.getInstance().getUserNodeServerURL())) {
			Timber.d("Message is for another server [own=%s][msg=%s]. Returning.", SessionData.getInstance().getUserNodeServerURL(), payload.server);
			return;
		}

		if (!payload.hasAlert()) {
			Timber.d("Alert is null. Returning.");
			return;
		}

		String header = payload.hasHeader() ? payload.header : getString(R.string.NEW_NOTIFICATION_ITEMS_ARRIVED_TEXT);
		String msg = payload.alert;
		int badge = payload.badge;
		String page = payload.page;

		// Create the notification
		int pageHash = page.hashCode();
		// legacy is false for the group and thread pages on any API level, and for the email page
		// from API 16. It is true for every other page and for email below 16. Non-legacy pages
		// stack into one notification per page, while legacy ones each get their own.
		boolean legacy = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| !TextUtils.equals(page, "EmailFolders_11499_"))
				   && !TextUtils.equals(page, "pgShowGroups_4545_")
				   && !TextUtils.equals(page, "pgThreadMessages_4545_");

		int groupId;
		// The remainder of the hash lies between -(MAX-1) and MAX-1, so abs keeps the id in
		// START..START+MAX-1. For example, a hash of -7 with a max of 5 gives -2, then 2, so
		// START+2.
		if (!legacy)
			groupId = NotificationIdentifiersPool.
					C2D_START_ID + Math.abs(pageHash % NotificationIdentifiersPool.C2D_MAX_COUNT);
		else
			groupId = NotificationIdentifiersPool.allocateC2DNotificationId();

		// The payload is added before reading, so allPayloads and countAll already include this
		// message.
		NotificationHelper.get().addPayload(groupId, payload);
		List<Payload> allPayloads = NotificationHelper.get().getData(groupId);

		Resources res = getResources();

		NotificationCompat.Builder nBuilder =
			new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setSmallIcon(R.drawable.go_notification_icon)
				.setWhen(System.currentTimeMillis())
				.setTicker(msg)
				.setColor(NotificationUtils.getNotificationColor(this))
				.setContentTitle(header)
				.setContentText(msg)
				.setContentIntent(getContentIntent(this, page, groupId))
				.setDeleteIntent(getDeleteIntent(this, page, groupId));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			nBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher));

		// count is the page's running total, raised by the badge (at least 1). countAll sums the
		// badges stored for this group id.
		int count = NotificationHelper.get().increment(page, badge);
		int countAll = NotificationHelper.get().countData(groupId);
		if (!legacy && count > 1) {
			nBuilder.setNumber(count);
		}

		if (TextUtils.equals(page, "EmailFolders_11499_")) {
			nBuilder.setCategory("email");

			// Single or legacy email notifications keep the plain alert text, with a title built
			// from the badge total.
			if (legacy || count <= 1) {
				nBuilder.setSmallIcon(R.drawable.ic_action_email_mail);
				nBuilder.setContentTitle(res.getQuantityString(R.plurals.notif_count_emails, countAll, countAll));
			} else {
				int maxItems = 5;
				int itemsCount = NotificationHelper.get().countData(groupId, maxItems);
				final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
				for (int i = 0; i < Math.min(allPayloads.size(), maxItems); i++) {
					String text = allPayloads.get(i).alert;
					style.addLine(text);
				}
				// itemsCount sums the badges of the first five payloads, so seven payloads with
				// badge 1 show five lines and a summary built from 7 - 5 = 2.
				if (countAll > itemsCount) {
					style.setSummaryText(getString(R.string.notif_plus_more, countAll - itemsCount));
				} else {
					style.setSummaryText("");
				}
				// The second argument sets the icon's drawable level to the page count.
				nBuilder.setSmallIcon(R.drawable.ic_notif_email, count);
				style.setBigContentTitle(res.getQuantityString(R.plurals.notif_count_emails, countAll, countAll));
				nBuilder.setStyle(style);

			}
		} else if (TextUtils.equals(page, "pgShowGroups_4545_")) {
			nBuilder.setCategory("msg");
			nBuilder.setSmallIcon(R.drawable.ic_notif_group_message, count);
			nBuilder.setContentTitle(res.getString(R.string.notif_group_message_title));
			nBuilder.setContentText(res.getQuantityString(R.plurals.notif_count_group_messages, countAll, countAll));
			// The number set earlier is reset to 0; the count appears in the content text instead.
			nBuilder.setNumber(0);

		} else if (TextUtils.equals(page, "pgThreadMessages_4545_")) {
			nBuilder.setCategory("msg");
			nBuilder.setSmallIcon(R.drawable.ic_notif_personal_message, count);
			nBuilder.setContentTitle(res.getString(R.string.notif_personal_message_title));
			nBuilder.setContentText(res.getQuantityString(R.plurals.notif_count_personal_messages, countAll, countAll));
			nBuilder.setNumber(0);
		}


		// Post the notification
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with a reused group id replaces that group's earlier notification.
		nManager.notify(groupId, nBuilder.build());

		// Cache it for future use.
		ActiveNotificationsCache.getInstance().addNotification(groupId);
	}

	/**
	 * A tap sends GO_ES_NOTIFICATION_OPEN_PAGE to NotificationsAssistReceiver with the page and
	 * group id.
	 */
	private PendingIntent getContentIntent(Context context, String page, int groupId) {
		Intent broadcastIntent = new Intent(context, NotificationsAssistReceiver.class);
		broadcastIntent.putExtra(NotificationHelper.KEY_PAGE, page);
		broadcastIntent.putExtra(NotificationHelper.KEY_GROUP_ID, groupId);
		broadcastIntent.setAction("GO_ES_NOTIFICATION_OPEN_PAGE");
		// Extras are not part of PendingIntent identity, so the group id is the request code and
		// FLAG_CANCEL_CURRENT only cancels the previous intent of the same group, carrying the
		// new page and group id.
		return PendingIntent.getBroadcast(context, groupId, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Dismissal sends an implicit broadcast named by a string resource. Its action differs from
	 * the content intent's, so both PendingIntents can use the group id as request code without
	 * replacing each other.
	 */
	private PendingIntent getDeleteIntent(Context context, String page, int groupId) {
		Intent deleteIntent = new Intent(getString(R.string.intent_clear_gcm_notification_intent));
		deleteIntent.putExtra(NotificationHelper.KEY_PAGE, page);
		deleteIntent.putExtra(NotificationHelper.KEY_GROUP_ID, groupId);

		return PendingIntent.getBroadcast(context, groupId, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
