/*
 * Saves new appointments through CreateEvent against a StandInServer with the collaboration
 * modules, then reads what reached the server: rows of "eventforms" and of the event replies. Each
 * test gets its own server, started before it and stopped after it, so the row lists start empty.
 * The tests check that a missing location blocks the send, how the repeat spinner is sent, and
 * that a reply can be kept only locally.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static gr.selvoro.testfra.ModulesTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Map;

import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** Rules the calendar jobs rest on: recurrence sent with a new event, replies sent or kept, overlaps. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    /**
     * A new server for each test, set in startServer.
     */
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        CollaborationModules.install(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fills a new appointment dated 2030-5-6 with a title, a location and the repeat spinner at
     * repeatPosition, then saves it and waits for a new form row. It returns the row at the old
     * count, which is the one just added; with one row stored before, for example, get(1) is this
     * save's row.
     */
    Map<String, String> saveAppointmentRepeating(int repeatPosition) {
        int before = server.rows("eventforms").size();
        Intent create = new Intent(RuntimeEnvironmentHolder.app(), CreateEvent.class)
                .putExtra("EventType", "Appointment").putExtra("EventEditMode", "New").putExtra("Current_Date", "2030-5-6");
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, create).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Standup " + repeatPosition);
        ((EditText) form.findViewById(R.id.location)).setText("Room 4");
        ((Spinner) form.findViewById(R.id.spiner_repeat_event)).setSelection(repeatPosition);
        // Settling lets the spinner selection apply before Save is pressed.
        ModulesTestSupport.settle();
        form.findViewById(R.id.Save_Event).performClick();
        waitFor(() -> server.rows("eventforms").size() > before);
        return server.rows("eventforms").get(before);
    }

    @Test
    public void anAppointmentWithoutLocationIsNotSent() {
        ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        Intent create = new Intent(RuntimeEnvironmentHolder.app(), CreateEvent.class)
                .putExtra("EventType", "Appointment").putExtra("EventEditMode", "New").putExtra("Current_Date", "2030-5-6");
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, create).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("No place");
        // Save is pressed with no location: the location field must show an error and no form row
        // may reach the server.
        form.findViewById(R.id.Save_Event).performClick();
        ModulesTestSupport.settle();
        assertNotNull(((EditText) form.findViewById(R.id.location)).getError());
        assertTrue(server.rows("eventforms").isEmpty());
    }

    @Test
    public void theRepeatChoiceIsSentAsPeriodAndInterval() {
        ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        // Each call adds one row. Position 2 sends period "weeks" with interval "1", position 3
        // sends "months" and position 0 sends "never".
        Map<String, String> weekly = saveAppointmentRepeating(2);
        assertEquals("weeks", weekly.get("cmbRepeats_11499_"));
        assertEquals("1", weekly.get("cmbInterval_11499_"));
        assertEquals("months", saveAppointmentRepeating(3).get("cmbRepeats_11499_"));
        assertEquals("never", saveAppointmentRepeating(0).get("cmbRepeats_11499_"));
    }

    @Test
    public void aReplyIsSentNowOrOnlyKeptLocally() {
        Map<String, String> meeting = new java.util.LinkedHashMap<>();
        // Copies a row from event() into a string map for the server; the cast relies on event()
        // passing only strings.
        for (Map.Entry<String, Object> e : CalendarEventsTest.event("e2", "Team sync", CalendarEventsTest.at(9, 30),
                CalendarEventsTest.at(10, 30), true, 2, true, "").valueSet()) {
            meeting.put(e.getKey(), (String) e.getValue());
        }
        // e2 is put on the server before the page opens, and the wait below confirms it has
        // reached the local table before its details are opened.
        server.rows(CollaborationModules.EVENTS).add(meeting);
        Intent started = ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup();
        waitFor(() -> CalendarDetailsTest.stored("e2") != null);
        Intent open = new Intent(RuntimeEnvironmentHolder.app(), DetailActivity.class).putExtra("idoftheevent", "e2");
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        details.findViewById(R.id.eventDetailsRequestResponseTentativelyAcceptButton).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // Do not respond
        // Even with Do not respond, a reply row reaches the server with Response TentativeAccept
        // and SendResponse "0", while the local type becomes "4".
        waitFor(() -> !server.rows(CollaborationModules.EVENT_REPLIES).isEmpty());
        Map<String, String> reply = server.rows(CollaborationModules.EVENT_REPLIES).get(0);
        assertEquals("e2", reply.get("AppointmentId"));
        assertEquals("TentativeAccept", reply.get("Response"));
        assertEquals("0", reply.get("SendResponse"));
        assertEquals("4", CalendarDetailsTest.stored("e2").getAsString("_MyResponseType"));
    }

    /**
     * Builds a single EventData for today from h1:m1 to h2:m2 through at(); for example,
     * event("x", 9, 0, 10, 0) runs from 09:00 to 10:00.
     */
    static EventData event(String id, int h1, int m1, int h2, int m2) {
        EventData e = new EventData();
        e.setID(id);
        e.setStartTime(CalendarEventsTest.at(h1, m1));
        e.setEndTime(CalendarEventsTest.at(h2, m2));
        e.setAppointmentType(EventData.AppointmentType.SingleEvent);
        return e;
    }
}
