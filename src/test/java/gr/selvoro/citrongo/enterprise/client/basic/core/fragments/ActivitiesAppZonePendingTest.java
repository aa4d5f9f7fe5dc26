/*
 * Exercises the AppZone settings screens with no server, under the plain RobolectricTestRunner.
 * Items are put straight into the singleton PendingActionJobQueue and UploadFileManagerV2. The
 * open helper then drives AppZoneSettingsActivity to start AppZoneFragmentActivity in "items" or
 * "uploads" mode and returns its list fragment. One test lists a queued POST, opens its details
 * and deletes everything through the menu. The other lists a stored photo upload and stops it. The
 * queue is emptied before and after each test, and the v2 upload manager is shut down afterwards,
 * because both singletons outlive a single test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneSettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.PendingItemDetailsForAppZoneActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileJobV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

/** AppZone settings: the v2 outgoing queue and the v2 uploads, each listed with one action. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF) // the files' cipher is the BC one, as on a device
public class ActivitiesAppZonePendingTest {

    @Before
    public void setUp() throws Exception {
        // Device setup comes first, so the queue and storage operate on a prepared device.
        ActivitiesTestSupport.setUpDevice();
        // Clears any items left in the singleton queue so the row counts start from zero.
        PendingActionJobQueue.getInstance().removeAll();
    }

    @After
    public void tearDown() {
        PendingActionJobQueue.getInstance().removeAll();
        // Stops the v2 upload manager so its jobs do not carry into the next test.
        UploadFileManagerV2.getInstance().shutdown();
    }

    /** Settings > the given entry opens the fragment screen in that mode. */
    private static ListFragment open(String key, String mode) {
        // The preference click does not switch screens under Robolectric; the test reads the
        // intent the settings activity started.
        AppZoneSettingsActivity settings = Robolectric.buildActivity(AppZoneSettingsActivity.class).setup().get();
        Preference entry = settings.findPreference(key);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), entry);
        Intent open = shadowOf(settings).getNextStartedActivity();
        // The settings entry must pass the expected mode extra, e.g. "items" for the pending items
        // entry.
        assertEquals(mode, open.getStringExtra("mode"));
        AppZoneFragmentActivity screen = Robolectric.buildActivity(AppZoneFragmentActivity.class, open).setup().get();
        // Idling the main looper lets the fragment screen commit its fragment before get(0) reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) screen.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void aQueuedRequestIsListedShownAndDeleted() {
        // What a v2 page's service.webRequestNQ queues.
        PendingActionItem order = new PendingActionItem();
        order.setURL("https://127.0.0.1:1/api/orders");
        order.setType("POST");
        order.setRequestData("{\"item\":\"pens\"}");
        order.setVisible(true);
        order.setRetry(true);
        // The label is percent-encoded; the row is expected to show "Order pens", so the list
        // decodes it.
        order.setLabel("Order%20pens");
        order.formatInputData(null);
        // Added directly to the singleton, the same queue the fragment lists from.
        PendingActionJobQueue.getInstance().add(order);

        ListFragment list = open("pref_appzone_pending_items", "items");
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // Builds row 0 through the adapter without layout and reads the label it shows.
        assertEquals("Order pens", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.pendingItemLabel)).getText().toString());

        // Clicking row 0 starts the details activity; the intent is taken from the fragment's
        // hosting activity.
        rows.performItemClick(null, 0, 0);
        Intent details = shadowOf(list.getActivity()).getNextStartedActivity();
        PendingItemDetailsForAppZoneActivity shown = StartScreens.start(PendingItemDetailsForAppZoneActivity.class, details);
        // The DataAlert view opens an alert that shows the request data, so its message must
        // contain "pens".
        shown.findViewById(R.id.DataAlert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("pens"));

        // Delete all first shows a confirmation dialog; the looper idle shows it and the positive
        // button confirms.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_items_for_app_zone_delete_all));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the queue and the list adapter must be empty after the confirmed delete.
        assertEquals(0, PendingActionJobQueue.getInstance().size());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aWaitingUploadIsListedAndStopped() throws Exception {
        // Writes 64 zero bytes through FileSystemOperations into the Photos storage path, and the
        // job below is given the same size of 64.
        File photo = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Photos), "site.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream out = FileSystemOperations.getOutputStream(photo, 0)) {
            out.write(new byte[64]);
        }
        UploadFileJobV2 job = new UploadFileJobV2(photo.getAbsolutePath(), 64);
        // Added directly to the v2 upload manager, which the uploads mode lists.
        UploadFileManagerV2.getInstance().addJob(job);

        ListFragment list = open("pref_appzone_pending_uploads", "uploads");
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The row shows only the file name, "site.jpg", not the full path.
        assertEquals("site.jpg", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.fileNameText)).getText().toString());

        // Stopping is not immediate, so the test polls for up to 30 seconds, first for the job to
        // be cancelled and then for the row to show "Stopped".
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_uploads_stop_all));
        assertTrue(StartScreens.runUntil(() -> job.isCancelled(), 30000));
        assertTrue(StartScreens.runUntil(() -> "Stopped".equals(((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.fileUploadStatusText)).getText().toString()), 30000));
    }
}
