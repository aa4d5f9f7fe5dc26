/*
 * Checks how a Parse push broadcast is wired and handled: the intent is first resolved against the
 * app's registered receivers, then sent, and the test asserts nothing visible follows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.parse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A Parse push reaches the app's own Parse receiver, which keeps Parse from showing it (the app's
 * notifications come through its GCM path): no notification, no activity opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesParsePushTest {

    @Test
    public void aParsePushIsTakenByTheAppsReceiverAndShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers; the extra carries a Parse
        // payload with an alert and a title.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"A new order arrived\",\"title\":\"Orders\"}");
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(push);
        boolean ours = false;
        // ours becomes true if any receiver resolved for the intent is a
        // ParsePushBroadcastReceiver; other receivers may match too.
        for (BroadcastReceiver receiver : receivers)
            ours |= receiver instanceof ParsePushBroadcastReceiver;
        assertTrue(ours);

        app.sendBroadcast(push);
        // Idling runs the broadcast's receivers; without it the empty-notification and no-activity
        // checks would pass without anything having run.
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
