/*
 * Drives the IRIS update flow of the shared BackgroundUpdater singleton, from the server's report
 * to the relaunch. retrieveIRISUpdates posts a notice whose tap intent carries the update URL.
 * Sending that intent clears "initialized", stores the URL with an "updatesavailable" flag in
 * AppData and schedules an alarm that relaunches WelcomeScreen. WelcomeScreen passes
 * "startwithupdates" on to Startup, which tries the install and does not open SetupWizard. Each
 * test calls resetState first because the singleton keeps, across tests, whether a notice was
 * already shown.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen;

/** An IRIS update reported by the server: notice, tap, flags for the update install, restart into WelcomeScreen. */
// The restart test runs last: the update install it starts keeps threads that would write to the next test's AppData.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellIrisUpdateTest {

    @Test
    public void tappingTheUpdateNoticeRestartsIntoTheUpdateInstall() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences appData = DataToolProvider.getSharedPreferences(c, "AppData", Context.MODE_PRIVATE);
        // Set to true first: the later read uses true as its default, so only an explicit false
        // written by the tap can pass that check.
        appData.edit().putBoolean("initialized", true).commit();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        BackgroundUpdater.getInstance().resetState();
        // A loopback address; the test only checks that this exact string travels from the notice
        // to AppData, not that anything is fetched from it.
        String url = "http://127.0.0.1:9/iris/update?v=2";
        BackgroundUpdater.getInstance().retrieveIRISUpdates(url, false);

        // The notice is read with no waiting, so it is already posted when retrieveIRISUpdates
        // returns.
        Notification notice = shadowOf(nm).getNotification(NotificationIdentifiersPool.IrisUpdateNotificationId);
        assertNotNull(notice);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(url, tap.getStringExtra("irisupdateurl"));

        // Idling the main looper after sending lets the tap's handling run before the checks
        // below.
        notice.contentIntent.send();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(nm).getNotification(NotificationIdentifiersPool.IrisUpdateNotificationId));
        assertFalse(appData.getBoolean("initialized", true));
        assertTrue(appData.getBoolean("updatesavailable", false));
        assertEquals(url, appData.getString("irisupdateurl", null));

        // the restart is scheduled 2.5 s later, into WelcomeScreen with "startwithupdates"
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The alarm is polled every 50 ms for up to 400 rounds, 20 s, instead of being read once,
        // so the relaunch may be scheduled after idleMainLooper has returned.
        ShadowAlarmManager.ScheduledAlarm restart = null;
        for (int i = 0; i < 400 && restart == null; i++) {
            Thread.sleep(50);
            restart = shadowOf(alarms).getNextScheduledAlarm();
        }
        assertNotNull(restart);
        // The alarm's PendingIntent holds the relaunch intent; its component and extra are what
        // the restart test later feeds to WelcomeScreen.
        Intent relaunch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(WelcomeScreen.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("startwithupdates", false));
    }

    /**
     * Shows the once-only rule: after a first notice, a second report with another URL posts
     * nothing until resetState, and the notice posted after the reset carries the latest URL.
     */
    @Test
    public void aNoticeIsShownOnceUntilTheStateIsReset() {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        BackgroundUpdater.getInstance().resetState();
        BackgroundUpdater.getInstance().retrieveIRISUpdates("http://127.0.0.1:9/iris/a", false);
        // Clearing all notices makes the null check below meaningful, because any notice found
        // afterwards could only come from the second call.
        nm.cancelAll();
        BackgroundUpdater.getInstance().retrieveIRISUpdates("http://127.0.0.1:9/iris/b", false);
        assertNull(shadowOf(nm).getNotification(NotificationIdentifiersPool.IrisUpdateNotificationId));

        // After the reset the same URL b produces a notice again, and its tap intent holds b, not
        // the earlier a.
        BackgroundUpdater.getInstance().resetState();
        BackgroundUpdater.getInstance().retrieveIRISUpdates("http://127.0.0.1:9/iris/b", false);
        Notification notice = shadowOf(nm).getNotification(NotificationIdentifiersPool.IrisUpdateNotificationId);
        assertEquals("http://127.0.0.1:9/iris/b", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("irisupdateurl"));
    }

    /**
     * Runs last under NAME_ASCENDING because "the" sorts after "tapping" and "aNotice"; renaming
     * any test can change that order.
     */
    @Test
    public void theRestartInstallsUpdatesInsteadOfOpeningTheWizardAndQuitsWhenTheyCannotBeFetched() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // the restart IrisUpdater schedules: WelcomeScreen with "startwithupdates"
        gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen welcome = org.robolectric.Robolectric.buildActivity(
                gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen.class,
                new Intent(c, gr.selvoro.citrongo.enterprise.client.basic.ui.screens.WelcomeScreen.class).putExtra("startwithupdates", true)).setup().get();
        // Idling lets WelcomeScreen forward to Startup; the forwarded intent must still carry
        // "startwithupdates".
        ShadowLooper.idleMainLooper();
        Intent toStartup = shadowOf(welcome).getNextStartedActivity();
        assertTrue(toStartup.getBooleanExtra("startwithupdates", false));

        // Clears the notice state that earlier tests left in the singleton before Startup begins
        // the install.
        BackgroundUpdater.getInstance().resetState();
        gr.selvoro.citrongo.enterprise.client.basic.ui.screens.Startup startup = org.robolectric.Robolectric.buildActivity(
                gr.selvoro.citrongo.enterprise.client.basic.ui.screens.Startup.class, toStartup).setup().get();
        // no server knows the IRIS here: the update install reports a configuration error
        android.app.AlertDialog error = null;
        // The error comes from background work, so the test idles the main looper and reads the
        // latest dialog every 25 ms for up to 200 rounds, 5 s.
        for (int i = 0; i < 200 && error == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            error = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        }
        assertNotNull(error);
        assertEquals("Configuration error", shadowOf(error).getTitle().toString());
        Intent next = shadowOf(startup).getNextStartedActivity();
        // Passes when no activity was started or when the one started is not SetupWizard;
        // getNextStartedActivity returns null when nothing was started.
        assertTrue(next == null || !gr.selvoro.citrongo.enterprise.client.basic.ui.screens.SetupWizard.class.getName().equals(next.getComponent().getClassName()));

        // Confirming the error dialog must finish Startup, so the app quits instead of going on
        // without updates.
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(startup.isFinishing());
    }
}
