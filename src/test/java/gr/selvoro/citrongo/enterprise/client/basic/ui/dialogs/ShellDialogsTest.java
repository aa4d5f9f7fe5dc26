/*
 * Robolectric tests of three shell dialogs on a bare Activity. The configuration progress dialog
 * follows download broadcasts, adding one row per download and updating its percentage. The
 * date/time picker writes the chosen date back into an EditText's tags and text. The confirmation
 * dialog reports the negative button, the positive button and a cancel to a
 * RuntimeDialogs.OnDismissListener. Each step calls ShadowLooper.idleMainLooper so that broadcasts
 * and dismiss callbacks run before the assertions.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The shell's dialogs as the launchers and pages use them. */
@RunWith(RobolectricTestRunner.class)
public class ShellDialogsTest {

    /**
     * Common prefix of the download broadcast actions and of their extra keys.
     */
    private static final String P = "gr.selvoro.citrongo.enterprise.client.basic.core.services.";

    /**
     * A fully created and resumed Activity, so the dialogs have a window to attach to.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void configurationProgressFollowsTheDownloadBroadcasts() {
        Activity activity = activity();
        CirculeProgressIndicator indicator = new CirculeProgressIndicator(activity);
        indicator.showProgressDialog("Configuring");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(R.id.configuringProfileText);
        assertEquals("Configuring", message.getText().toString());

        // The start broadcast announces the total size, 10000000 bytes, which later progress is
        // measured against.
        activity.sendBroadcast(new Intent(P + "iris.download.start").putExtra(P + "iris.download.start.size", 10000000L));
        ShadowLooper.idleMainLooper();
        ViewGroup rows = (ViewGroup) message.getParent();
        // Two children: the message itself plus the one task row that the start broadcast added.
        assertEquals(2, rows.getChildCount());
        TextView row = (TextView) rows.getChildAt(1).findViewById(R.id.configuringProfileTaskText);
        assertTrue(row.getText().toString().startsWith("Downloading configuration 0 %"));

        // 2500000 of the announced 10000000 bytes gives 25 %.
        activity.sendBroadcast(new Intent(P + "iris.download.progress").putExtra(P + "iris.download.progress.totalbytes", 2500000L));
        ShadowLooper.idleMainLooper();
        assertTrue(row.getText().toString().startsWith("Downloading configuration 25 %"));

        // more bytes than announced stay at 100 %
        activity.sendBroadcast(new Intent(P + "iris.download.progress").putExtra(P + "iris.download.progress.totalbytes", 12000000L));
        ShadowLooper.idleMainLooper();
        // 12000000 / 10000000 would be 120 %; the row is expected to stop at 100 %.
        assertTrue(row.getText().toString().startsWith("Downloading configuration 100 %"));

        indicator.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // after dismiss the receiver is gone: a new start adds no row
        activity.sendBroadcast(new Intent(P + "resources.download.start"));
        ShadowLooper.idleMainLooper();
        // Still two rows, the same count as before the dismiss.
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void datePickerWritesTheChosenDateBackToTheField() {
        Activity activity = activity();
        EditText dueDate = new EditText(activity);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, 10, 9, 30, 0);
        // The picker reads its starting date from this tag, in epoch milliseconds, and writes the
        // chosen one back into it.
        dueDate.setTag(TimeAndDatePickerDialog.TIMESTAMP_EXTRA, start.getTimeInMillis());

        // as the task edit page opens it: date only
        TimeAndDatePickerDialog picker = new TimeAndDatePickerDialog(activity, dueDate, false, 3);
        picker.show();
        DatePicker datePicker = (DatePicker) picker.findViewById(R.id.datePicker);
        assertEquals(2024, datePicker.getYear());
        assertEquals(Calendar.MARCH, datePicker.getMonth());
        assertEquals(10, datePicker.getDayOfMonth());

        datePicker.updateDate(2024, Calendar.APRIL, 2);
        // Accepting closes the dialog and stores the new date in the field's tags and text.
        picker.findViewById(R.id.dateTimePickerAccept).performClick();

        assertFalse(picker.isShowing());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis((Long) dueDate.getTag(TimeAndDatePickerDialog.TIMESTAMP_EXTRA));
        assertEquals(Calendar.APRIL, chosen.get(Calendar.MONTH));
        assertEquals(2, chosen.get(Calendar.DAY_OF_MONTH));
        // The picker was opened for the date only, and that is recorded in this tag as FALSE.
        assertEquals(Boolean.FALSE, dueDate.getTag(TimeAndDatePickerDialog.BOTH_PICKERS_EXTRA));
        assertFalse(dueDate.getText().toString().isEmpty());
    }

    @Test
    public void confirmationReportsTheAnswerAndTheCancel() {
        Activity activity = activity();
        final List<String> answers = new ArrayList<String>();
        RuntimeDialogs.OnDismissListener listener = new RuntimeDialogs.OnDismissListener() {
            @Override public void onAlertDialogDismiss(int sender, boolean critical) { answers.add("alert"); }
            @Override public void onConfirmDialogDismiss(boolean selectedYes) { answers.add(selectedYes ? "yes" : "no"); }
            @Override public void onVersionDialogDismiss(boolean updateNow) { answers.add("version"); }
            @Override public void onDialogCancelled() { answers.add("cancel"); }
        };

        // Each confirmation is a new dialog, and getLatestDialog returns that one; the idle lets
        // the dismiss callback run before the next call.
        RuntimeDialogs.displayConfirmation(activity, "Wipe", "Wipe all data?", listener, true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        RuntimeDialogs.displayConfirmation(activity, "Wipe", "Wipe all data?", listener, true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        RuntimeDialogs.displayConfirmation(activity, "Wipe", "Wipe all data?", listener, true);
        ShadowAlertDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();

        // One entry per dialog, in order: negative gives no, positive gives yes, cancel gives
        // cancel. The alert and version callbacks must never fire.
        assertEquals("[no, yes, cancel]", answers.toString());
    }
}
