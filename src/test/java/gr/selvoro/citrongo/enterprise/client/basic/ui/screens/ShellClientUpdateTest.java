/*
 * Drives the client-update path of Startup under Robolectric. The setup marks the app initialized,
 * lets a first start run, empties the queue of activities it opened, then has UpdateNotifier
 * announce an update, which leaves a pending flag in the AppData preferences. Each test then
 * either inspects the notification posted for that announcement, or starts Startup again and
 * answers the dialog it shows. The answers are judged by the next started intent, the stored flag
 * or the activity's finishing state. All tests share the same preferences and URL.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.UpdateNotifier;

/** A client update announced by the server: the pending-update dialog on the next start and its three answers. */
@RunWith(RobolectricTestRunner.class)
public class ShellClientUpdateTest {

    /**
     * Checked verbatim in two places: in the updateurl extra of the notification's tap intent, and
     * in the data string of the view intent opened by the positive answer.
     */
    private static final String URL = "http://127.0.0.1:9/client/app.apk";
    private Context c;
    private SharedPreferences appData;

    @Before
    public void anInitializedAppIsToldOfAClientUpdate() {
        c = RuntimeEnvironment.getApplication();
        appData = DataToolProvider.getSharedPreferences(c, "AppData", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is already stored when the first Startup reads
        // its preferences.
        appData.edit().putBoolean("initialized", true).commit();
        // a first start records the installed client version
        Startup first = Robolectric.buildActivity(Startup.class, new Intent(c, Startup.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Each call removes and returns the next queued intent, so looping until null empties the
        // queue; later getNextStartedActivity calls then see only what the second start or a
        // dialog answer opens.
        while (shadowOf(first).getNextStartedActivity() != null) {
            // the desktop that this first start opened
        }
        UpdateNotifier.resetState();
        // This call does not ask for a critical update; laterOnACriticalUpdateQuits sets the
        // critical flag in AppData directly before it starts again.
        UpdateNotifier.notifyForClientUpdate(URL, false);
        assertTrue(appData.getBoolean("clientupdatepending", false));
    }

    /**
     * Idling the main looper runs the work the start queued, so the dialog exists before
     * versionDialog fetches it.
     */
    private Startup startAgain() {
        Startup startup = Robolectric.buildActivity(Startup.class, new Intent(c, Startup.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return startup;
    }

    private static AlertDialog versionDialog(Context c) {
        // Takes the most recently shown dialog; the title check makes sure the buttons pressed
        // belong to the version dialog and not to some other dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(c.getString(R.string.NEW_CLIENT_VERSION_TITLE), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void aMinorUpdateIsAlsoShownAsANoticeThatOpensTheUpdate() {
        android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notice = shadowOf(nm).getNotification(
                gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool.ClientUpdateNotificationId);
        assertNotNull(notice);
        assertEquals(c.getString(R.string.client_update_notification_title),
                String.valueOf(notice.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        assertEquals(c.getString(R.string.CLIENT_UPDATE_NOTIFICATION_TEXT),
                String.valueOf(notice.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        // The content intent is a PendingIntent, and its shadow exposes the Intent it wraps: the
        // action and extra a tap would deliver.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(c.getString(R.string.intent_client_update_intent), tap.getAction());
        assertEquals(URL, tap.getStringExtra("updateurl"));
    }

    @Test
    public void getItNowOpensTheUpdateAndClearsThePendingFlag() {
        Startup startup = startAgain();
        versionDialog(c).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(startup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
        // The default here is true, so a key that was removed rather than stored as false would
        // fail this check.
        assertFalse(appData.getBoolean("clientupdatepending", true));
    }

    @Test
    public void laterOnAMinorUpdateGoesOnToTheDesktop() {
        Startup startup = startAgain();
        versionDialog(c).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainDesktop.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterOnACriticalUpdateQuits() {
        // Written before startAgain so that the second start reads it when it decides what the
        // negative answer does.
        appData.edit().putBoolean("clientupdatiscritical", true).commit();
        Startup startup = startAgain();
        versionDialog(c).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        // Finishing may still leave some started intent in the queue; the check only requires that
        // it is not the desktop.
        assertTrue(next == null || !MainDesktop.class.getName().equals(next.getComponent().getClassName()));
    }
}
