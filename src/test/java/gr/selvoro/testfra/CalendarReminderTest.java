/*
 * Runs the whole app against a StandInServer. StartProgram signs in to the desktop, the Calendar
 * cell opens the calendar, and a new appointment with a reminder is saved. The server stores the
 * event and gives it an id. The test waits until the reminder alarm carries that id, fires the
 * alarm by hand and opens the notification's intent as DetailActivity. The server is started
 * inside the test and stopped, with the push channel, after it.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel.PushChannelService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.CollaborationModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start: a new appointment with a reminder is saved; the server's push brings the event back with its id,
 * which the reminder takes; its notification, tapped, opens that event's details.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CalendarReminderTest {

    private StandInServer server;

    @After
    public void stop() {
        PushChannelService.stopService();
        server.stop();
    }

    /**
     * Peeks at the next alarm rather than taking it, so it can be read repeatedly while polling
     * and then fired; it returns null while no alarm is scheduled.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void theReminderOfANewEventOpensThatEvent() throws Exception {
        server = StartHandlers.startStandIn();
        StartScreens screens = new StartScreens(new File("target/start-screens/reminder"), false);
        android.app.Activity desktop = StartProgram.run(screens, server.address(), "demo", "demo123");
        TestFragmentationCalendarActivity calendar = StartScreens.start(TestFragmentationCalendarActivity.class,
                ModulesTestSupport.tapCell(desktop, "Calendar"));

        shadowOf(calendar).clickMenuItem(R.id.create_appoit);
        CreateEvent form = StartScreens.start(CreateEvent.class, shadowOf(calendar).getNextStartedActivity());
        ((EditText) form.findViewById(R.id.event_title)).setText("Dentist");
        ((EditText) form.findViewById(R.id.location)).setText("Main St");
        ((Spinner) form.findViewById(R.id.spiner_alert_event)).setSelection(3); // 15 minutes before
        // Lets pending work from the field and spinner changes run before Save is pressed.
        ModulesTestSupport.settle();
        form.findViewById(R.id.Save_Event).performClick();
        // Saving sends the form to the server; the id is read from the first row the server holds.
        ModulesTestSupport.waitFor(() -> !server.rows(CollaborationModules.EVENTS).isEmpty());
        String id = server.rows(CollaborationModules.EVENTS).get(0).get("Id");

        // the push channel that the desktop opened brings the new event; its reminder takes the event's id
        Application app = RuntimeEnvironment.getApplication();
        // An alarm alone is not enough: the condition also needs its "eventid" to equal the
        // server's id, which the pushed event supplies.
        ModulesTestSupport.waitFor(() -> alarm(app) != null
                && id.equals(shadowOf(alarm(app).operation).getSavedIntent().getStringExtra("eventid")));
        // Robolectric does not fire alarms by itself, so the test sends the alarm's PendingIntent
        // directly; settle then lets the notification be posted.
        alarm(app).operation.send();
        ModulesTestSupport.settle();

        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist, the reminder's.
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        DetailActivity details = StartScreens.start(DetailActivity.class, tapped);
        ModulesTestSupport.settle();
        screens.show(details);
        assertEquals("Dentist", ((TextView) details.findViewById(R.id.detail_Event_Title)).getText().toString());
        String when = ((TextView) details.findViewById(R.id.detail_From_time)).getText().toString();
        // A time lost to zero would format as a 1970 date, so the absence of "1970" shows that the
        // start time reached the details.
        assertTrue(when, !when.contains("1970"));
    }
}
