/*
 * Robolectric tests that start a local HTTP server for each test, seed its event, attachment or
 * shared-file rows, and open the calendar page the way the program does through
 * ModulesTestSupport.openPage. Each test then builds every activity the app starts from the
 * recorded intent: the calendar, CreateEvent, DetailActivity, Attachment_details and Tracking. It
 * checks what the server received or what the screens show. Loading and sending run in the
 * background, so each step polls with settle or waitFor until the expected state appears, then
 * asserts it. CalendarArray.getInstance() is the shared list the calendar fills from the server's
 * answer, and the tests read it to count and pick events.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;

import java.util.LinkedHashMap;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** The calendar against the stand-in user-node server: events come from it, new ones go to it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Handlers are installed right after start and before any page opens, since openPage
        // points the session at this server's address and the calendar requests its events at
        // once.
        CollaborationModules.install(server);
        standin.server.NativeModules.install(server); // file downloads (openfile)
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when the test fails, so no server outlives its test.
        server.stop();
    }

    /**
     * Converts the ContentValues built by CalendarEventsTest.event into a server row, keeping that
     * helper's key order. Each value is cast to String, so a non-String value from the helper
     * would throw ClassCastException. The last four arguments are fixed for every event built
     * here.
     */
    static Map<String, String> event(String id, String title, long start, long end) {
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : CalendarEventsTest.event(id, title, start, end, false, 3, false, "").valueSet()) {
            row.put(e.getKey(), (String) e.getValue());
        }
        return row;
    }

    @Test
    public void eventsComeFromTheServerAndANewAppointmentIsPostedToIt() {
        // Seeded before the page opens, so the first load returns exactly this event.
        server.rows(CollaborationModules.EVENTS).add(event("s1", "Planning", CalendarEventsTest.at(11, 0), CalendarEventsTest.at(12, 0)));
        // Returns the intent the desktop host started for the page; Robolectric records started
        // activities without launching them, so the test builds the calendar from it.
        Intent started = ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        TestFragmentationCalendarActivity calendar = Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup().get();
        // Polls at most 400 settle rounds, each sleeping 10 × 30 ms, so about 400 × 300 ms = 120
        // s. The condition is checked before each round, so the loop ends as soon as the load
        // lands.
        for (int i = 0; i < 400 && CalendarArray.getInstance().isEmpty(); i++) {
            ModulesTestSupport.settle();
        }
        // Exactly one loaded event means the calendar shows only the seeded row.
        assertEquals(1, CalendarArray.getInstance().size());
        assertEquals("Planning", CalendarArray.getInstance().get(0).getTitle());

        // The create-appointment item only records a CreateEvent intent; the test builds the form
        // from it.
        shadowOf(calendar).clickMenuItem(R.id.create_appoit);
        Intent create = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CreateEvent.class.getName(), create.getComponent().getClassName());
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, create).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Dentist");
        ((EditText) form.findViewById(R.id.location)).setText("Main St");
        // Save sends the new event. The server appends it after the seeded row, which is why the
        // title is read from index 1 under the "_Title" key.
        form.findViewById(R.id.Save_Event).performClick();
        for (int i = 0; i < 400 && server.rows(CollaborationModules.EVENTS).size() < 2; i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(2, server.rows(CollaborationModules.EVENTS).size());
        assertEquals("Dentist", server.rows(CollaborationModules.EVENTS).get(1).get("_Title"));

        // Refresh reloads from the server, so the list must grow to the two rows the server now
        // holds.
        shadowOf(calendar).clickMenuItem(R.id.refresh);
        for (int i = 0; i < 400 && CalendarArray.getInstance().size() < 2; i++) {
            ModulesTestSupport.settle();
        }
        assertEquals(2, CalendarArray.getInstance().size());
    }

    /**
     * Opens the calendar and waits up to 120 s for exactly count loaded events. With count 0 the
     * condition can already hold before any answer arrives, so it then only asserts that nothing
     * is loaded at that moment.
     */
    TestFragmentationCalendarActivity openCalendarOnServerEvents(int count) {
        Intent started = ModulesTestSupport.openPage(server.address(), "CalendarAllApp_11499_");
        TestFragmentationCalendarActivity calendar = Robolectric.buildActivity(TestFragmentationCalendarActivity.class, started).setup().get();
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == count);
        assertEquals(count, CalendarArray.getInstance().size());
        return calendar;
    }

    /** The details of an event as the calendar opens them when one of its views reports a tap. */
    DetailActivity details(TestFragmentationCalendarActivity calendar, String eventId) {
        // Calls the same handler the calendar's views invoke on a tap, so the test needs no view
        // lookup. The handler is expected to start DetailActivity for the given id.
        calendar.selectableChoice(eventId);
        Intent open = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, open).setup().get();
    }

    @Test
    public void theWeekViewShowsTheServersEventAndOpensIt() {
        // Setting DAY_OF_WEEK keeps the current week, so the event falls in the week the week view
        // opens on. The hour is set to 10:00, the end is 3_600_000 ms (one hour) later, and
        // seconds stay as they are now.
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        wednesday.set(Calendar.MINUTE, 0);
        long start = wednesday.getTimeInMillis();
        server.rows(CollaborationModules.EVENTS).add(event("w1", "Design review", start, start + 3_600_000));
        TestFragmentationCalendarActivity calendar = openCalendarOnServerEvents(1);

        // The view chooser is a Spinner in the action bar's custom view; index 1 switches the
        // pager to the week layout.
        Spinner views = (Spinner) calendar.getActionBar().getCustomView().findViewById(R.id.spinner_custom);
        views.setSelection(1); // week
        // Event blocks in the week view are tagged with the event id, so the wait ends once the
        // pager has built a view tagged "w1".
        ModulesTestSupport.waitFor(() -> calendar.findViewById(R.id.pager).findViewWithTag("w1") != null);
        View shown = calendar.findViewById(R.id.pager).findViewWithTag("w1");
        assertTrue(shown instanceof Button);
        shown.performClick();
        Intent open = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // The "idoftheevent" extra carries the tapped event's id to DetailActivity.
        assertEquals("w1", open.getStringExtra("idoftheevent"));
    }

    @Test
    public void anEventRunningPastMidnightAndOneItOverlapsTheNextDayBothShowInTheWeekView() {
        // Tuesday 22:00. "n1" lasts 3 h, so it runs until 01:00 on Wednesday.
        Calendar tuesday = Calendar.getInstance();
        tuesday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        tuesday.set(Calendar.HOUR_OF_DAY, 22);
        tuesday.set(Calendar.MINUTE, 0);
        long late = tuesday.getTimeInMillis();
        server.rows(CollaborationModules.EVENTS).add(event("n1", "Night shift", late, late + 3 * 3_600_000L));
        // "n2" starts 150 min after 22:00, at 00:30 Wednesday, and ends 210 min after, at 01:30.
        // It therefore overlaps the part of "n1" that spills into the next day.
        server.rows(CollaborationModules.EVENTS).add(event("n2", "Early call", late + 150 * 60_000L, late + 210 * 60_000L));
        TestFragmentationCalendarActivity calendar = openCalendarOnServerEvents(2);

        Spinner views = (Spinner) calendar.getActionBar().getCustomView().findViewById(R.id.spinner_custom);
        views.setSelection(1); // week
        View pager = calendar.findViewById(R.id.pager);
        // Both blocks must exist at the same time, so the wait checks both tags together.
        ModulesTestSupport.waitFor(() -> pager.findViewWithTag("n1") != null && pager.findViewWithTag("n2") != null);
        assertTrue(pager.findViewWithTag("n1") instanceof Button);
        // Tapping "n2" shows that the overlapping block is still reachable and opens its own id
        // rather than "n1".
        pager.findViewWithTag("n2").performClick();
        Intent open = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n2", open.getStringExtra("idoftheevent"));
    }

    @Test
    public void anEventsAttachmentIsListedAndDownloaded() throws Exception {
        Map<String, String> withFile = event("a1", "Board meeting", CalendarEventsTest.at(15, 0), CalendarEventsTest.at(16, 0));
        // The two attachment fields mark the event as having one attachment; the details header is
        // expected to read "1 attachment".
        withFile.put("_hasAttachment", "1");
        withFile.put("AttachmentsCount", "1");
        server.rows(CollaborationModules.EVENTS).add(withFile);
        Map<String, String> file = new LinkedHashMap<>();
        // "EmailId" links this attachment row to event "a1".
        file.put("EmailId", "a1");
        file.put("Id", "att1");
        file.put("Name", "minutes.txt");
        file.put("Size", "1 KB");
        // The file content is sent Base64-encoded under "ByteArray". The download must decode it
        // back to exactly this text.
        file.put("ByteArray", Base64.getEncoder().encodeToString("Minutes of the board".getBytes(StandardCharsets.UTF_8)));
        server.rows(CollaborationModules.EVENT_ATTACHMENTS).add(file);
        DetailActivity details = details(openCalendarOnServerEvents(1), "a1");

        assertEquals("1 attachment", ((TextView) details.findViewById(R.id.eventDetailsAttachmentsHeaderSummary)).getText().toString());
        // The expander starts Attachment_details rather than expanding in place, so the list is
        // checked in that activity.
        details.findViewById(R.id.eventDetailsAttachmentsHeaderExpander).performClick();
        Intent list = shadowOf(details).getNextStartedActivity();
        assertEquals(Attachment_details.class.getName(), list.getComponent().getClassName());
        Attachment_details attachments = Robolectric.buildActivity(Attachment_details.class, list).setup().get();
        LinearLayout rows = (LinearLayout) attachments.findViewById(R.id.emailAttachmentsItemsDetails);
        // Attachment rows are added in the background, so the wait is for one child row.
        ModulesTestSupport.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("minutes.txt", ((TextView) rows.getChildAt(0).findViewById(R.id.attachment_filename)).getText().toString());

        // The row's action button shows a PopupMenu. Its listener is called directly with the
        // download item, standing in for the user's tap on that item.
        rows.getChildAt(0).findViewById(R.id.action).performClick();
        PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(R.id.action_attachemnt_download));
        // The file is expected in the internal Downloads folder under the attachment's "Name".
        File downloaded = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "minutes.txt");
        ModulesTestSupport.waitFor(() -> downloaded.exists());
        assertEquals("Minutes of the board", new String(org.apache.commons.io.IOUtils.toByteArray(
                gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.readFile(downloaded)), StandardCharsets.UTF_8));
    }

    @Test
    public void theAttendeePickedForANewMeetingIsTrackedAndMailedFromTheTrackingList() {
        // Opens with no events; see openCalendarOnServerEvents for what the 0 case waits for.
        TestFragmentationCalendarActivity calendar = openCalendarOnServerEvents(0);
        shadowOf(calendar).clickMenuItem(R.id.meeting);
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Kick-off");
        ((EditText) form.findViewById(R.id.location)).setText("Room 1");
        // The attendee button opens the contact picker for a result, flagged with
        // "launchedforcontactselection".
        form.findViewById(R.id.calendarEventCreateSelectContactForRequiredAttendees).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra("launchedforcontactselection", false));
        // receiveResult delivers the picker's answer as if the contact screen had returned it,
        // using the "contactEmailAddress" and "contactDisplayName" extras.
        shadowOf(form).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra("contactEmailAddress", "anna@example.org").putExtra("contactDisplayName", "Anna Berg"));
        form.findViewById(R.id.Save_Event).performClick();
        // A meeting is posted to the "eventforms" table, not to the events table. The picked
        // address arrives in "lkRequiredAttendees_11499_".
        ModulesTestSupport.waitFor(() -> !server.rows("eventforms").isEmpty());
        assertEquals("anna@example.org", server.rows("eventforms").get(0).get("lkRequiredAttendees_11499_"));

        shadowOf(calendar).clickMenuItem(R.id.refresh);
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == 1);
        // The id is taken from the loaded list, because the server, not the test, created this
        // event.
        DetailActivity details = details(calendar, CalendarArray.getInstance().get(0).getID());
        shadowOf(details).clickMenuItem(R.id.menu_tracking);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(Tracking.class.getName(), open.getComponent().getClassName());
        Tracking tracking = Robolectric.buildActivity(Tracking.class, open).setup().get();
        ListView attendees = (ListView) tracking.findViewById(R.id.attendeesList);
        ModulesTestSupport.waitFor(() -> attendees.getAdapter().getCount() == 1);
        assertEquals(1, attendees.getAdapter().getCount());
        // Builds the first row's view straight from the adapter, which is the view the click below
        // is made with.
        View first = attendees.getAdapter().getView(0, null, attendees);
        assertEquals("anna@example.org", ((TextView) first.findViewById(R.id.calendarEventTrackingAttendeeEmail)).getText().toString());

        attendees.performItemClick(first, 0, 0);
        Intent mail = shadowOf(tracking).getNextStartedActivity();
        // The mail intent is accepted with the address under either "emailTo" or "to".
        assertEquals("anna@example.org", mail.hasExtra("emailTo") ? mail.getStringExtra("emailTo") : mail.getStringExtra("to"));
    }

    @Test
    public void aSharedFilePickedForANewAppointmentBecomesItsAttachment() {
        Map<String, String> shared = new LinkedHashMap<>();
        // After Java unescaping the id is \\fs01\team\plan.txt, and it is sent back unchanged as
        // the attachment path.
        shared.put("id", "\\\\fs01\\team\\plan.txt");
        shared.put("name", "plan.txt");
        shared.put("ShortSize", "4 B");
        // "Plan" is 4 bytes in UTF-8, which matches the "4 B" size.
        shared.put("binary", Base64.getEncoder().encodeToString("Plan".getBytes(StandardCharsets.UTF_8)));
        server.rows(standin.server.NativeModules.SHARED_FILES).add(shared);
        TestFragmentationCalendarActivity calendar = openCalendarOnServerEvents(0);

        shadowOf(calendar).clickMenuItem(R.id.create_appoit);
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Planning");
        ((EditText) form.findViewById(R.id.location)).setText("Room 2");
        // The attach button opens the file picker for a result, flagged with
        // "launchedforattachmentselection".
        form.findViewById(R.id.Attach_File).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra("launchedforattachmentselection", false));
        // The picker answers with three parallel lists, holding id, name and size at the same
        // index; here each list has one entry.
        Intent picked = new Intent()
                .putExtra("fileids", new java.util.ArrayList<>(java.util.Arrays.asList(shared.get("id"))))
                .putExtra("filenames", new java.util.ArrayList<>(java.util.Arrays.asList("plan.txt")))
                .putExtra("filesizes", new java.util.ArrayList<>(java.util.Arrays.asList("4 B")));
        shadowOf(form).receiveResult(picker, android.app.Activity.RESULT_OK, picked);
        form.findViewById(R.id.Save_Event).performClick();
        ModulesTestSupport.waitFor(() -> !server.rows("eventforms").isEmpty());
        // The form sends the picked file's id in "hfldAttachmentPath_11499_".
        assertEquals(shared.get("id"), server.rows("eventforms").get(0).get("hfldAttachmentPath_11499_"));

        shadowOf(calendar).clickMenuItem(R.id.refresh);
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == 1);
        DetailActivity details = details(calendar, CalendarArray.getInstance().get(0).getID());
        assertEquals("1 attachment", ((TextView) details.findViewById(R.id.eventDetailsAttachmentsHeaderSummary)).getText().toString());
    }

    @Test
    public void editingAnEventSendsTheChangeAndItsDetailsShowIt() {
        // Today at 11:00 plus 86_400_000 ms (24 h) gives tomorrow at 11:00.
        long tomorrow = CalendarEventsTest.at(11, 0) + 86_400_000L;
        server.rows(CollaborationModules.EVENTS).add(event("s1", "Planning", tomorrow, tomorrow + 3_600_000L));
        DetailActivity details = details(openCalendarOnServerEvents(1), "s1");
        // The edit item starts CreateEvent with the event's fields filled in, which the title
        // assertion below checks.
        shadowOf(details).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(CreateEvent.class.getName(), edit.getComponent().getClassName());
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, edit).setup().get();
        EditText title = (EditText) form.findViewById(R.id.event_title);
        assertEquals("Planning", title.getText().toString());
        title.setText("Planning, moved");
        form.findViewById(R.id.Save_Event).performClick();
        // An edit replaces the title of row 0 in place instead of appending a row.
        ModulesTestSupport.waitFor(() -> "Planning, moved".equals(server.rows(CollaborationModules.EVENTS).get(0).get("_Title")));
        assertEquals("Planning, moved", server.rows(CollaborationModules.EVENTS).get(0).get("_Title"));

        // the form updated the local row; the server's push for the events table reloads the details
        ModulesTestSupport.push(CalendarEventsTest.EVENTS);
        // details is the DetailActivity opened before the edit, so this checks that the open
        // screen reloads after the push.
        TextView shown = (TextView) details.findViewById(R.id.detail_Event_Title);
        ModulesTestSupport.waitFor(() -> "Planning, moved".equals(shown.getText().toString()));
        assertEquals("Planning, moved", shown.getText().toString());
    }

    @Test
    public void anEditedTitleWithAnApostropheIsSent() {
        long tomorrow = CalendarEventsTest.at(11, 0) + 86_400_000L;
        server.rows(CollaborationModules.EVENTS).add(event("s1", "Planning", tomorrow, tomorrow + 3_600_000L));
        DetailActivity details = details(openCalendarOnServerEvents(1), "s1");
        shadowOf(details).clickMenuItem(R.id.menu_edit);
        CreateEvent form = Robolectric.buildActivity(CreateEvent.class, shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.event_title)).setText("Anna's farewell");
        form.findViewById(R.id.Save_Event).performClick();
        ModulesTestSupport.waitFor(() -> "Anna's farewell".equals(server.rows(CollaborationModules.EVENTS).get(0).get("_Title")));
        assertEquals("Anna's farewell", server.rows(CollaborationModules.EVENTS).get(0).get("_Title"));
    }
}
