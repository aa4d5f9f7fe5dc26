/*
 * Opens AlertDialogActivity with a given dialog type through an Intent, presses the positive
 * button and checks what follows. The tests cover the service started for an app switch, the files
 * and preferences removed by an erase, the lock PIN cleared after a passphrase check, and the
 * screen finishing when the device turns during a contacts erase. Each test idles the main looper
 * after setup, so posted work has run before the dialog is looked up and its buttons are used.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;

import static org.robolectric.Shadows.shadowOf;

/** AlertDialogActivity as AppZone starts it: the switch-application dialog. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAlertDialogTest {

    @Test
    public void switchApplicationConfirmedStartsTheChangeRequestWithTheVersionId() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_SWITCH_APPLICATION)
                .putExtra(AlertDialogActivity.DIALOG_APPID, "v-42");
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // The switch dialog is held by a DialogFragment under the tag "dialog"; its AlertDialog
        // carries the buttons.
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Other parts of the client start their own services too; the change request is among them.
        Intent service;
        // Started services come out in start order. This loop skips the others until
        // AppChangeRequestService or the end of the queue, where service is null and the next
        // assertion fails.
        do {
            service = shadowOf(controller.get()).getNextStartedService();
        } while (service != null && !AppChangeRequestService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        // The DIALOG_APPID extra "v-42" must arrive as the service's version-id extra.
        assertEquals("v-42", service.getStringExtra(AppZoneMainActivity.EXTRA_APP_VERSION_ID));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void eraseAllDataConfirmedWipesTheStoredData() throws Exception {
        // Seeds one file in the store directory and a "username" preference, so the wipe has
        // something to remove from each.
        java.io.File store = new java.io.File(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getStoreDataDirPath());
        store.mkdirs();
        java.io.File kept = new java.io.File(store, "private.txt");
        java.nio.file.Files.write(kept.toPath(), "secret".getBytes());
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("AppData", android.content.Context.MODE_PRIVATE).edit().putString("username", "alice").commit();
        // A wipe runs while the desktop hosts the VM.
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.startDesktop();

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_ERASE_DATA_WARNING);
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The erase is not finished when the click returns. This loop sleeps in 100 ms steps and
        // idles the main looper so posted work runs, for at most 20000 ms, until both the file and
        // the preference are gone.
        long deadline = System.currentTimeMillis() + 20000;
        android.content.SharedPreferences appData = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("AppData", android.content.Context.MODE_PRIVATE);
        // The erase task deletes the files, then clears the preferences.
        while ((kept.exists() || appData.contains("username")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The erase task restarts the client last.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // Checked after the loop, so a timeout shows here as a failed assertion and not inside the
        // loop.
        assertTrue(!kept.exists());
        assertTrue(!org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("AppData", android.content.Context.MODE_PRIVATE).contains("username"));
    }

    @Test
    public void disablingThePassphraseNeedsTheCurrentOne() {
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData session =
                gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance();
        // Sets a PIN of "1357" that is also required at startup; the dialog should clear both only
        // when that same PIN is typed.
        session.setLockPIN("1357");
        session.setPinRequiredForStartup(true);
        // The security screen is what opens this dialog; its passphrase box is the one cleared.
        Robolectric.buildActivity(gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsSecurityActivity.class).setup();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_CONFIRM_PASSPHRASE);
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.EditText entry = dialog.findViewById(gr.selvoro.citrongo.enterprise.client.basic.R.id.check_passphrase);

        // A wrong PIN sets an error on the entry and leaves the dialog up, so the same button can
        // be pressed a second time.
        entry.setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(entry.getError());
        assertEquals("1357", session.getLockPIN());

        entry.setText("1357");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After a match the PIN is the empty string, startup no longer asks for it, and the
        // activity finishes.
        assertEquals("", session.getLockPIN());
        assertTrue(!session.getPinRequiredForStartup());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void eraseContactsTurnedDuringTheEraseFinishesTheShownScreen() {
        // Redirecting the AsyncTask executor into this list keeps the erase task from running
        // until the test runs it by hand.
        final java.util.List<Runnable> erase = new java.util.ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(erase::add);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.DIALOG_TYPE, AlertDialogActivity.DIALOG_ERASE_CONTACTS_WARNING);
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The device turns while the contacts are erased.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Runs the held erase only after the recreate, so its completion reaches the new activity
        // and not the one that started it.
        erase.get(0).run();
        ShadowLooper.idleMainLooper();

        // controller.get() now returns the recreated instance; it must be finishing and leave no
        // "progress_dialog" fragment behind.
        assertTrue(controller.get().isFinishing());
        assertTrue(controller.get().getFragmentManager().findFragmentByTag("progress_dialog") == null);
    }
}
