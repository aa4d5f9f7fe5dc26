/*
 * Robolectric tests of the connectivity indicator that IndicatorController posts as a notification
 * when a network-status broadcast arrives. Each test first sets the airplane-mode setting, the
 * push status in HttpDataChannel and, through GlobalApplicationContext, whether an activity is
 * visible. Only then does it enable or disable a new controller and send the broadcast. The
 * notification manager's shadow is then polled for the one notification id. The controller, the
 * push status and the visibility count live outside the test instance, so each test sets all of
 * them before sending its broadcast.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpDataChannel;

/** The connectivity indicator as the network-status broadcasts drive it. */
@RunWith(RobolectricTestRunner.class)
public class ShellIndicatorControllerTest {

    /**
     * Id under which the tests look up the indicator notification; the lookups expect the
     * controller to post under this same id.
     */
    private static final int NOTIFICATION_ID = 1248974012;

    /**
     * Polls up to 1000 rounds, each running the pending main-looper work and sleeping 20 ms, so
     * about 20 seconds at most. It stops early once the notification exists. It returns null
     * rather than failing when nothing was posted, so callers must assert on the result.
     */
    private static Notification waitForIndicator(NotificationManager nm) throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(nm).getNotification(NOTIFICATION_ID) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return shadowOf(nm).getNotification(NOTIFICATION_ID);
    }

    @Test
    public void airplaneModeShowsTheNoNetworkIndicatorWhileTheAppIsVisible() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The flag is written to the secure table as well as the global one, so the test holds
        // whichever table is read.
        Settings.Secure.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        new IndicatorController().enable();
        GlobalApplicationContext.activityResumed();

        c.sendBroadcast(new Intent(c.getString(R.string.intent_indicator_controller_networkstatus_event)));
        // The check runs off the main looper, so a single idle pass may come too early; polling
        // covers the delay.
        Notification indicator = waitForIndicator(nm);

        assertEquals(c.getString(R.string.CONNECTIVITY_INDICATOR_NET_TITLE),
                shadowOf(indicator).getContentTitle().toString());
        // FLAG_ONGOING_EVENT marks the notification as one the user cannot swipe away.
        assertTrue((indicator.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With no network the controller is expected to have set the shared push status to
        // PUSH_OFF.
        assertEquals(IndicatorController.PUSH_OFF, HttpDataChannel.getStatus());

        // once no activity is visible the indicator goes away
        GlobalApplicationContext.activityPaused();
        // A push-status broadcast makes the controller look again; with the visible count back
        // down it must remove the notification.
        c.sendBroadcast(new Intent(c.getString(R.string.intent_indicator_controller_pushstatus_event)));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void internetBackWithPushOffAsksForAPushRestartAndWarnsOfTheServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        standin.server.StandInServer probed = standin.server.StandInServer.start();
        // Points the connectivity check at the local server, so the test can see the probe arrive
        // in probed.received.
        System.setProperty("connectivity.check.server", probed.address());
        try {
            Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            HttpDataChannel.setStatus(IndicatorController.PUSH_OFF);
            new IndicatorController().enable();
            GlobalApplicationContext.activityResumed();

            c.sendBroadcast(new Intent(c.getString(R.string.intent_indicator_controller_networkstatus_event)));
            Notification indicator = waitForIndicator(nm);

            assertEquals(c.getString(R.string.CONNECTIVITY_INDICATOR_SERVER_TITLE),
                    shadowOf(indicator).getContentTitle().toString());
            // With airplane mode off the probe must have reached the server at least once before
            // the server title was shown.
            assertTrue(probed.received.size() > 0);
            boolean restart = false;
            // Scans every broadcast the application sent, because the restart request may sit
            // among other broadcasts.
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                restart |= c.getString(R.string.intent_restart_push_channel).equals(sent.getAction());
            assertTrue(restart);
        } finally {
            GlobalApplicationContext.activityPaused();
            probed.stop();
        }
    }

    @Test
    public void aDisabledIndicatorShowsNothing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.Secure.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Same airplane-mode setup as the first test, but with the controller disabled.
        new IndicatorController().disable();
        GlobalApplicationContext.activityResumed();

        c.sendBroadcast(new Intent(c.getString(R.string.intent_indicator_controller_networkstatus_event)));
        // About 500 ms of looper idling and sleeping: the window a disabled controller has to
        // wrongly post something before the null check.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(shadowOf(nm).getNotification(NOTIFICATION_ID));
        GlobalApplicationContext.activityPaused();
    }
}
