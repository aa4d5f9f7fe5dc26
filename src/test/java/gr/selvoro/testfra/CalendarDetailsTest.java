package gr.selvoro.testfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** Event details as the reminder notification opens them: conflicts and invitation replies. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailsTest {

    DetailActivity openDetails(String eventId) {
        new CalendarEventsTest().openCalendarWithEvents();
        Intent fromReminder = new Intent().setClassName(RuntimeEnvironmentHolder.app(), "gr.selvoro.testfra.DetailActivity")
                .putExtra("idoftheevent", eventId).putExtra("startedfromreminder", true);
        DetailActivity details = Robolectric.buildActivity(DetailActivity.class, fromReminder).setup().get();
        ModulesTestSupport.settle();
        return details;
    }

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
        DetailActivity details = openDetails("e2");
        assertEquals(View.VISIBLE, details.findViewById(R.id.eventDetailsRequestResponseGroup).getVisibility());
        ((RadioButton) details.findViewById(R.id.eventDetailsRequestResponseAcceptButton)).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1); // Respond now
        ModulesTestSupport.waitFor(() -> "0".equals(stored("e2").getAsString("_MyResponseType")));
        ContentValues row = stored("e2");
        assertEquals("0", row.getAsString("_MyResponseType"));
        assertEquals("0", row.getAsString("_ResponseRequested"));
    }

    @Test
    public void editingTheResponseSendsTheEditedDecline() {
        DetailActivity details = openDetails("e2");
        ((RadioButton) details.findViewById(R.id.eventDetailsRequestResponseDeclineButton)).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0); // Edit response
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(EditResponseActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("e2", edit.getStringExtra("idOfEv"));

        EditResponseActivity form = Robolectric.buildActivity(EditResponseActivity.class, edit).setup().get();
        assertEquals("Team sync", ((android.widget.TextView) form.findViewById(R.id.setSubject)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_the_response)).setText("I am away that day");
        form.findViewById(R.id.sendresponse).performClick();
        ModulesTestSupport.waitFor(() -> "1".equals(stored("e2").getAsString("_MyResponseType")));
        assertEquals("1", stored("e2").getAsString("_MyResponseType"));
    }
}
