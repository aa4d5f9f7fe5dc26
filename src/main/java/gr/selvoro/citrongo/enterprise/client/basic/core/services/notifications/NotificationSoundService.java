/*
 * Plays the app's bundled badge notification sound once for each intent it receives. The
 * android.resource URI is built from the package name and the raw resource id, then handed to
 * RingtoneManager.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class NotificationSoundService extends IntentService {

	private static final String TAG = "NotificationSoundService";

	public NotificationSoundService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getPackageName() + "/" + R.raw.badge_notification_sound);
		Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
		ringtone.play();
	}
}
