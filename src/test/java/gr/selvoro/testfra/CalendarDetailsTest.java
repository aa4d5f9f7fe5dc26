/*
 * Opens DetailActivity the way a reminder notification does, on the three events
 * CalendarEventsTest stores and pushes, and checks conflicts and invitation replies against the
 * rows in the events table. stored reads those rows straight from the VirtualMachine's database.
 * Replies are written in the background, so the tests await them with ModulesTestSupport.waitFor
 * before comparing values. The last test stores an event through the data mapper alone, without a
 * push, to reach the case the calendar has not listed yet.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** Event details as the reminder notification opens them: conflicts and invitation replies. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailsTest {

    /**
     * Each call opens a fresh calendar through a new CalendarEventsTest, which stores and pushes
     * e1 to e3 again. It then starts DetailActivity with "startedfromreminder" set and the given
     * id; settle lets the screen load the event before it is returned.
     */
    DetailActivity openDetails(String eventId) {
        new CalendarEventsTest().openCalendarWithEvents();
        Intent fromReminder = new Intent().setClassName(RuntimeEnvironmentHolder.app(), "gr.selvoro.testfra.DetailActivity")
                .putExtra("idoftheevent", eventId).putExtra("startedfromreminder", true);
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, fromReminder).setup().get();
        ModulesTestSupport.settle();
        return details;
    }

    /**
     * Scans every row of the table that EVENTS names and returns the row whose Id equals eventId,
     * or null when none does. The waits use null to tell that a row is not stored yet or is
     * already deleted. eventId must not be null.
     */
    static ContentValues stored(String eventId) {
        ArrayList<ContentValues> rows = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo",
                "select * from D0_11499_DB85");
        for (ContentValues row : rows) {
            if (eventId.equals(row.getAsString("Id"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * e1 lists e2 in _ConflictIds, so its conflict view shows and opens DisplayConflicts; e3 has
     * an empty list, so its view is gone.
     */
    @Test
    public void anEventWithConflictsShowsThemAndOpensTheConflictList() {
        DetailActivity details = openDetails("e1");
        View conflicts = details.findViewById(R.id.details_conflict);
        assertEquals(View.VISIBLE, conflicts.getVisibility());
        conflicts.performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(DisplayConflicts.class.getName(), started.getComponent().getClassName());

        DetailActivity lunch = openDetails("e3");
        assertEquals(View.GONE, lunch.findViewById(R.id.details_conflict).getVisibility());
    }

    @Test
    public void respondingNowStoresTheAcceptedReply() {
        // e2 is the only meeting with a requested response, which is what makes the reply buttons
        // visible.
        DetailActivity details = openDetails("e2");
        assertEquals(View.VISIBLE, details.findViewById(R.id.eventDetailsRequestResponseGroup).getVisibility());
        details.findViewById(R.id.eventDetailsRequestResponseAcceptButton).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1); // Respond now
        // The row is written in the background, so the test waits for the accepted type "0" and
        // then rereads the row to check that the request flag was cleared too.
        ModulesTestSupport.waitFor(() -> "0".equals(stored("e2").getAsString("_MyResponseType")));
        ContentValues row = stored("e2");
        assertEquals("0", row.getAsString("_MyResponseType"));
        assertEquals("0", row.getAsString("_ResponseRequested"));
    }

    @Test
    public void editingTheResponseSendsTheEditedDecline() {
        DetailActivity details = openDetails("e2");
        details.findViewById(R.id.eventDetailsRequestResponseDeclineButton).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0); // Edit response
        // Choosing Edit response starts EditResponseActivity with the event id under "idOfEv"; the
        // form then shows e2's title as its subject.
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(EditResponseActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("e2", edit.getStringExtra("idOfEv"));

        EditResponseActivity form = Robolectric.buildActivity(EditResponseActivity.class, edit).setup().get();
        assertEquals("Team sync", ((android.widget.TextView) form.findViewById(R.id.setSubject)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_the_response)).setText("I am away that day");
        form.findViewById(R.id.sendresponse).performClick();
        // Sending the edited text stores the decline as _MyResponseType "1"; the test waits for it
        // because the write is asynchronous.
        ModulesTestSupport.waitFor(() -> "1".equals(stored("e2").getAsString("_MyResponseType")));
        assertEquals("1", stored("e2").getAsString("_MyResponseType"));
    }

    @Test
    public void anEventTheCalendarHasNotListedYetOpensInTheEditForm() {
        CalendarEventsTest events = new CalendarEventsTest();
        events.openCalendarWithEvents();
        // The test first waits until the calendar lists e1 to e3, so the insertion below happens
        // after the push is taken in and e4 stays out of that list.
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == 3);
        // stored before any push tells the calendar, so the calendar's list does not hold it yet
        DataBunch bunch = new DataBunch();
        bunch.setStoragePath(CalendarEventsTest.EVENTS);
        bunch.setDataForInsertion(new ArrayList<ContentValues>(java.util.Arrays.asList(CalendarEventsTest.event("e4", "Dentist",
                CalendarEventsTest.at(15, 0), CalendarEventsTest.at(16, 0), false, 3, false, ""))));
        // Handing the bunch straight to a mapper stores e4 in the events table without any push.
        DataMapperFactory.createMapper(CalendarEventsTest.EVENTS, CalendarEventsTest.MAP).dataAvailableFromProvider(null, bunch);
        ModulesTestSupport.waitFor(() -> stored("e4") != null);
        Intent fromReminder = new Intent().setClassName(RuntimeEnvironmentHolder.app(), "gr.selvoro.testfra.DetailActivity")
                .putExtra("idoftheevent", "e4").putExtra("startedfromreminder", true);
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, fromReminder).setup().get();
        ModulesTestSupport.settle();
        shadowOf(details).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(CreateEvent.class.getName(), edit.getComponent().getClassName());
        // The edit form is filled from the stored row: the title "Dentist" and the location "Room
        // " plus the id, which event() derives.
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, edit).setup().get();
        assertEquals("Dentist", ((EditText) form.findViewById(R.id.event_title)).getText().toString());
        assertEquals("Room e4", ((EditText) form.findViewById(R.id.location)).getText().toString());
    }
}
