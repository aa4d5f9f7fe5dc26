/*
 * Checks how a GCM receive intent turns into a notification. setUp marks the app initialized and
 * sets the node server URL that messages are compared with. deliver builds the receive intent with
 * server, page, header and alert extras, passes it to GcmBroadcastReceiver and runs the
 * NotificationHandler service it starts. awaitNotifications then polls until the expected count
 * has been posted. The tests check the title, the text and the open-page intent. They also check
 * that tapping the older of two notifications still opens its own page, and that a message for
 * another server shows nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.GcmBroadcastReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

/** A push message (GCM stand-in) becomes a status-bar notification that opens its page. */
@RunWith(RobolectricTestRunner.class)
public class InfraPushNotificationTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DataToolProvider.getSharedPreferences(app, "AppData", Context.MODE_PRIVATE).edit().putBoolean("initialized", true).commit();
        // The first two tests send this same server value; the last test uses a different one.
        SessionData.getInstance().setUserNodeServerURL("node.example:443");
    }

    private void deliver(String server, String page, String header, String alert) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("pid", app.getPackageName())
                .putExtra("server", server)
                .putExtra("header", header)
                .putExtra("alert", alert)
                .putExtra("page", page)
                .putExtra("badge", "1");
        // Cleared so that the next started service is the one caused by this message.
        shadowOf(app).clearStartedServices();
        new GcmBroadcastReceiver().onReceive(app, message);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // onStartCommand is called directly with startId 1, so the handler works on this message
        // without the system starting it.
        Robolectric.buildIntentService(NotificationHandler.class, started).create().get().onStartCommand(started, 0, 1);
    }

    private void awaitNotifications(int count) throws InterruptedException {
        // Polls for up to 60 seconds, running the main looper every 20 ms, until at least count
        // notifications are posted.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && shadowOf(notifications).getAllNotifications().size() < count; ) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The count must match exactly, so extra notifications also fail the test.
        assertEquals(count, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aMessageForThisServerShowsANotificationThatOpensItsPage() throws Exception {
        deliver("node.example:443", "Orders_1_", "Orders", "A new order arrived");
        awaitNotifications(1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Orders", shadowOf(shown).getContentTitle().toString());
        assertEquals("A new order arrived", shadowOf(shown).getContentText().toString());
        // getSavedIntent reads the intent wrapped in the PendingIntent, so its action and
        // targetpage can be checked without sending it.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("GO_ES_NOTIFICATION_OPEN_PAGE", open.getAction());
        assertEquals("Orders_1_", open.getStringExtra("targetpage"));
    }

    @Test
    public void theOlderOfTwoNotificationsStillOpensItsPageWhenTapped() throws Exception {
        deliver("node.example:443", "Orders_1_", "Orders", "A new order arrived");
        awaitNotifications(1);
        // The first notification is kept before the second is delivered. Its PendingIntent is sent
        // only after a newer one exists, and must still carry Orders_1_ rather than Invoices_1_.
        Notification orders = shadowOf(notifications).getAllNotifications().get(0);
        deliver("node.example:443", "Invoices_1_", "Invoices", "A new invoice arrived");
        awaitNotifications(2);

        shadowOf(app).clearNextStartedActivities();
        // send fires the PendingIntent, and idling the main looper lets the activity start be
        // recorded.
        orders.contentIntent.send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("Orders_1_", opened.getStringExtra("targetpage"));
    }

    @Test
    public void aMessageForAnotherServerIsDropped() throws Exception {
        deliver("other.example:443", "Orders_1_", "Orders", "A new order arrived");
        // deliver still asserts that a service was started, so this message gets past the
        // receiver. A fixed 200 ms wait then gives the handler time, and the list must stay empty.
        Thread.sleep(200);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
