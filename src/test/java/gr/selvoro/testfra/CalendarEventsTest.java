/*
 * Shared setup for the calendar tests: openCalendarWithEvents opens the calendar page, starts
 * TestFragmentationCalendarActivity, then stores and pushes three events built by event(). The
 * other test classes reuse openCalendarWithEvents, event, at, EVENTS, MAP and the controller
 * field, so changing the three events changes what they expect as well. The tests here check that
 * the pushed events reach CalendarArray, the agenda view and the invitations list.
 */
package gr.selvoro.testfra;

import static gr.selvoro.testfra.ModulesTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** The calendar fed with stored events: views, details, conflicts and invitation replies. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

    /**
     * Storage path of the events table; CalendarDetailsTest.stored queries the same table by name.
     */
    static final String EVENTS = "db:DBCgo/D0_11499_DB85";
    /**
     * Lists each column that event() fills, each paired with the same name.
     */
    static final String MAP = "Id:Id,_Title:_Title,_Location:_Location,_Body:_Body,_StartTime:_StartTime,_EndTime:_EndTime,"
            + "_IsMeeting:_IsMeeting,_AppointmentType:_AppointmentType,_MyResponseType:_MyResponseType,"
            + "_ResponseRequested:_ResponseRequested,_OrganizerName:_OrganizerName,_ConflictIds:_ConflictIds";

    /**
     * Returns today's date at the given local hour and minute, with seconds and milliseconds set
     * to zero. For example, at(9, 30) is 09:30:00.000 today, so the stored times move with the day
     * the test runs.
     */
    static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static ContentValues event(String id, String title, long start, long end, boolean meeting, int myResponse,
            boolean responseRequested, String conflicts) {
        // Every value is a string. Times are "{dt}" followed by epoch milliseconds, flags are "1"
        // or "0" and the response type is its decimal digits. Location and body are derived, for
        // example "Room e2" and "About Team sync".
        return row("Id", id, "_Title", title, "_Location", "Room " + id, "_Body", "About " + title,
                "_StartTime", "{dt}" + start, "_EndTime", "{dt}" + end, "_IsMeeting", meeting ? "1" : "0",
                "_AppointmentType", "0", "_MyResponseType", String.valueOf(myResponse),
                "_ResponseRequested", responseRequested ? "1" : "0", "_OrganizerName", "Olga", "_ConflictIds", conflicts);
    }

    /**
     * Set by openCalendarWithEvents and kept so that other tests can deliver new intents to the
     * same running calendar.
     */
    org.robolectric.android.controller.ActivityController<TestFragmentationCalendarActivity> controller;

    TestFragmentationCalendarActivity openCalendarWithEvents() {
        return openCalendarWithEvents(ModulesTestSupport.serverWithoutModules());
    }

    TestFragmentationCalendarActivity openCalendarWithEvents(String server) {
        Intent started = ModulesTestSupport.openPage(server, "CalendarAllApp_11499_");
        // The calendar is started from the intent openPage returned, and only then are the events
        // pushed, so it receives them while it runs.
        controller = Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup();
        TestFragmentationCalendarActivity calendar = controller.get();
        // e1 (09:00 to 10:00) and e2 (09:30 to 10:30) overlap and name each other as conflicts. e2
        // is the only meeting awaiting a reply, with response 2 and the request flag set. e3
        // (13:00 to 14:00) has neither.
        ModulesTestSupport.storeAndPush(EVENTS, MAP,
                event("e1", "Budget review", at(9, 0), at(10, 0), false, 3, false, "e2"),
                event("e2", "Team sync", at(9, 30), at(10, 30), true, 2, true, "e1"),
                event("e3", "Lunch", at(13, 0), at(14, 0), false, 3, false, ""));
        return calendar;
    }

    @Test
    public void pushedEventsReachEveryViewAndTheAgendaListsThem() {
        TestFragmentationCalendarActivity calendar = openCalendarWithEvents();
        // The events arrive in the background, so the test waits until all three are in
        // CalendarArray; e1 is expected first.
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == 3);
        assertEquals(3, CalendarArray.getInstance().size());
        assertEquals("e1", CalendarArray.getInstance().get(0).getID());

        Spinner views = (Spinner) calendar.getActionBar().getCustomView().findViewById(R.id.spinner_custom);
        views.setSelection(4); // agenda
        // The agenda list is filled after the view switch, so the wait checks for the list, its
        // adapter and a non-empty count before any items are read.
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) calendar.findViewById(android.R.id.list);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });
        ListView agenda = (ListView) calendar.findViewById(android.R.id.list);
        // Items are joined through their toString, and the joined text doubles as the failure
        // message, so a failure shows what the agenda held.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < agenda.getAdapter().getCount(); i++) {
            shown.append(agenda.getAdapter().getItem(i)).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains("Budget review"));
        assertTrue(shown.toString(), shown.toString().contains("Lunch"));
    }

    @Test
    public void invitationsListTheMeetingWaitingForAReplyAndOpenItsDetails() {
        TestFragmentationCalendarActivity calendar = openCalendarWithEvents();
        Spinner views = (Spinner) calendar.getActionBar().getCustomView().findViewById(R.id.spinner_custom);
        views.setSelection(5); // invitations
        ModulesTestSupport.waitFor(() -> {
            ListView shown = (ListView) calendar.findViewById(R.id.invitationslist);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        });
        ListView invitations = (ListView) calendar.findViewById(R.id.invitationslist);
        // Only e2 has _ResponseRequested "1", so exactly one invitation is listed, with its title
        // in the top text.
        assertEquals(1, invitations.getAdapter().getCount());
        View first = invitations.getAdapter().getView(0, null, invitations);
        assertEquals("Team sync", ((TextView) first.findViewById(R.id.toptext)).getText().toString());

        // Clicking the row must start DetailActivity for e2 under "idoftheevent".
        invitations.performItemClick(first, 0, 0);
        Intent details = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("e2", details.getStringExtra("idoftheevent"));
    }
}
