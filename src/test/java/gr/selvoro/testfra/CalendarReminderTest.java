package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.CalendarRemindersManager;

/** A reminder set for an event rings, its notification is tapped and the event's details open. */
@RunWith(RobolectricTestRunner.class)
public class CalendarReminderTest {

    @Test
    public void theRemindersNotificationOpensTheEventsDetails() throws Exception {
        new CalendarEventsTest().openCalendarWithEvents();
        Application app = RuntimeEnvironment.getApplication();
        long start = CalendarEventsTest.at(13, 0);
        CalendarRemindersManager.getInstance(app).addReminder(app, "Lunch", "Room e3", start, start + 3_600_000L,
                start - 900_000L, "e3");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        ModulesTestSupport.settle();

        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, tapped).setup().get();
        ModulesTestSupport.settle();
        assertEquals("Lunch", ((TextView) details.findViewById(R.id.detail_Event_Title)).getText().toString());
    }
}
