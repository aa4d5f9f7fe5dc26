/*
 * Uses the calendar with e1 to e3 from CalendarEventsTest to search by text and to delete an event
 * from DetailActivity. The search result and the refresh after a deletion come back to the
 * calendar as new intents. They are delivered through the controller that openCalendarWithEvents
 * keeps.
 */
package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching the calendar and deleting an event from its details. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSearchDeleteTest {

    @Test
    public void searchingFindsTheEventAndTheChoiceOpensItsDetails() {
        CalendarEventsTest events = new CalendarEventsTest();
        TestFragmentationCalendarActivity calendar = events.openCalendarWithEvents();
        // The search menu item shows the search field; the search IME action on that field starts
        // SearchActivity.
        shadowOf(calendar).clickMenuItem(R.id.searchmenu);
        EditText search = (EditText) calendar.findViewById(R.id.searchview);
        search.setText("lunch");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent searching = shadowOf(calendar).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searching.getComponent().getClassName());

        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, searching).setup().get();
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // Only e3, "Lunch", matches the lowercase query "lunch", so the list holds one result.
        assertEquals(1, list.getAdapter().getCount());
        // The view argument is null, so the click is handled by position alone; the result intent
        // carries e3's id under "title".
        list.performItemClick(null, 0, 0);
        Intent back = shadowOf(results).getNextStartedActivity();
        assertEquals("e3", back.getStringExtra("title"));

        // Delivering the result to the same running calendar makes it start DetailActivity for
        // that id.
        events.controller.newIntent(back);
        Intent details = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("e3", details.getStringExtra("idoftheevent"));
    }

    @Test
    public void deletingAnEventRemovesItAndRefreshesTheCalendar() {
        CalendarEventsTest events = new CalendarEventsTest();
        TestFragmentationCalendarActivity calendar = events.openCalendarWithEvents();
        Intent open = new Intent(calendar, DetailActivity.class).putExtra("idoftheevent", "e3");
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        ModulesTestSupport.settle();
        // Delete asks for confirmation; the positive button removes the row in the background, so
        // the test waits until stored returns null.
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ModulesTestSupport.waitFor(() -> CalendarDetailsTest.stored("e3") == null);
        assertNull(CalendarDetailsTest.stored("e3"));

        // Details then starts the calendar with "deleteRefresh"; delivering that as a new intent
        // reloads the list, which drops from three events to two.
        Intent refresh = shadowOf(details).getNextStartedActivity();
        assertEquals(TestFragmentationCalendarActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("deleteRefresh", refresh.getStringExtra("deleteRefresh"));
        events.controller.newIntent(refresh);
        ModulesTestSupport.waitFor(() -> CalendarArray.getInstance().size() == 2);
        assertEquals(2, CalendarArray.getInstance().size());
    }
}
