/*
 * Logs in as demo through a StandInServer and drives Settings > Live to open
 * PendingUploadsActivity, whose list shows the jobs held by the singleton UploadFileManager. The
 * first test makes two uploads fail against a port nobody listens on. It deletes one from its
 * context menu, points the session back at the server and starts all, so only the remaining file
 * reaches the server. The second test waits for a single upload to complete on its worker thread,
 * then clears completed uploads from the menu. stored writes files the way the app does, and held
 * checks the server's uploads table by file name. After each test the manager is cleared and the
 * server stopped.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingUploadsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsLiveActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.InfraModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** Pending uploads (Settings > Live): the uploader's files listed with their state; completed ones cleared. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesPendingUploadsTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StartHandlers.startStandIn();
        ActivitiesTestSupport.setUpDevice();
        assertTrue(StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123") instanceof MainDesktop);
    }

    @After
    public void stop() {
        // The upload manager is a singleton, so its jobs are cleared before the next test logs in.
        UploadFileManager.getInstance().clear();
        server.stop();
    }

    private static String status(ListView rows) {
        // Builds row 0 afresh from the adapter, so the status reflects the job's current state
        // without any layout.
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.fileUploadStatusText)).getText().toString();
    }

    /**
     * Writes 200 zero bytes through FileSystemOperations, as the application stores files; the
     * jobs below are created with the same size, 200.
     */
    private static File stored(String name) throws Exception {
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), name);
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(file, 0)) {
            out.write(new byte[200]);
        }
        return file;
    }

    private boolean held(String name) {
        // Holds the uploads list's monitor while searching, as the server thread may add to it.
        synchronized (server.rows(InfraModules.UPLOADS)) {
            for (Map<String, String> upload : server.rows(InfraModules.UPLOADS))
                if (name.equals(upload.get("name"))) return true;
        }
        return false;
    }

    @Test
    public void failedUploadsAreDeletedOrStartedAgain() throws Exception {
        // The user-node server can't be reached: both uploads fail.
        int closed;
        // Opening and closing a ServerSocket on port 0 yields a free port that nothing listens on
        // once the socket is closed.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Uploads go to the user-node server URL, so pointing it at the closed port makes both
        // jobs fail.
        SessionData.getInstance().setUserNodeServerURL("127.0.0.1:" + closed);
        UploadFileJob report = new UploadFileJob(stored("report.txt").getAbsolutePath(), 200);
        UploadFileJob draft = new UploadFileJob(stored("draft.txt").getAbsolutePath(), 200);
        UploadFileManager.getInstance().addJob(report);
        UploadFileManager.getInstance().addJob(draft);
        // Both jobs must reach the failed state, within 60 seconds, before the list is opened.
        assertTrue(StartScreens.runUntil(() -> report.isFailed() && draft.isFailed(), 60000));
        // Points uploads back at the running server, so that Start all below can succeed.
        SessionData.getInstance().setUserNodeServerURL(server.address());

        SettingsLiveActivity live = Robolectric.buildActivity(SettingsLiveActivity.class).setup().get();
        live.onPreferenceTreeClick(live.getPreferenceScreen(), live.findPreference("settings_pref_live_pending_uploads"));
        // The preference click only records the started intent, which is then launched by hand.
        PendingUploadsActivity screen = StartScreens.start(PendingUploadsActivity.class, shadowOf(live).getNextStartedActivity());
        ListFragment list = (ListFragment) screen.getFragmentManager().findFragmentById(10101010);
        ListView rows = list.getListView();
        // Both failed jobs are listed.
        assertEquals(2, rows.getAdapter().getCount());

        // A long press on the draft's row, then Delete.
        int position = rows.getAdapter().getItem(0) == draft ? 0 : 1;
        // Layout creates the child views that openContextMenu needs.
        rows.layout(0, 0, 480, 800);
        screen.openContextMenu(rows.getChildAt(position));
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the context menu shows up as an AlertDialog whose list holds the
        // action titles.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView actions = menu.getListView();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Clicks the item titled "Delete"; if no such item existed, the row count below would
            // never drop to 1.
            if ("Delete".equals(String.valueOf(actions.getAdapter().getItem(i)))) actions.performItemClick(null, i, i);
        }
        assertTrue(StartScreens.runUntil(() -> rows.getAdapter().getCount() == 1, 30000));
        // Deleting the row also removed the job from the manager.
        assertEquals(1, UploadFileManager.getInstance().getjobs().size());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_uploads_start_all));
        // After Start all, only report is left to upload; it must complete and its row must show
        // "Completed".
        assertTrue(StartScreens.runUntil(() -> report.isCompleted() && "Completed".equals(status(rows)), 60000));
        assertTrue(held("report.txt"));
        // The draft was deleted before starting, so the server never received it.
        assertTrue(!held("draft.txt"));
    }

    @Test
    public void anUploadIsListedUntilItsCompletionIsCleared() throws Exception {
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), "minutes.txt");
        file.getParentFile().mkdirs();
        // stored as the application stores its files (encrypted when local storage is)
        try (java.io.OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(file, 0)) {
            out.write(new byte[300]);
        }
        // the list hears of the completion after this listener, on the upload's worker thread
        final AtomicReference<Thread> worker = new AtomicReference<>();
        UploadFileManager.getInstance().registerProgressListener(new UploadFileManager.UploadManagerProgressListener() {
            @Override
            public void publishProgress(UploadFileJob job) {
                // Only the completion report is kept; progress calls before it leave the reference
                // unset.
                if (job.isCompleted()) worker.set(Thread.currentThread());
            }

            @Override
            public void refreshJobList() {
            }
        });
        // A 300-byte job matching the 300 bytes just written.
        UploadFileManager.getInstance().addJob(new UploadFileJob(file.getAbsolutePath(), 300));

        SettingsLiveActivity live = Robolectric.buildActivity(SettingsLiveActivity.class).setup().get();
        Preference uploads = live.findPreference("settings_pref_live_pending_uploads");
        live.onPreferenceTreeClick(live.getPreferenceScreen(), uploads);
        Intent open = shadowOf(live).getNextStartedActivity();
        // The Live settings entry must start PendingUploadsActivity.
        assertEquals(PendingUploadsActivity.class.getName(), open.getComponent().getClassName());
        PendingUploadsActivity screen = StartScreens.start(PendingUploadsActivity.class, open);
        ListFragment list = (ListFragment) screen.getFragmentManager().findFragmentById(10101010);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The row shows only the file name, "minutes.txt".
        assertEquals("minutes.txt", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.fileNameText)).getText().toString());

        // the row shows Completed as soon as the job is, but the list's own update comes after it:
        // it is posted before the worker goes back to its pool
        assertTrue(StartScreens.runUntil(() -> "Completed".equals(status(rows)) && worker.get() != null
                && EnumSet.of(Thread.State.WAITING, Thread.State.TIMED_WAITING).contains(worker.get().getState()), 60000));
        // With the worker parked, its list update is already posted, and idling the main looper
        // runs it before the menu acts.
        shadowOf(Looper.getMainLooper()).idle();
        boolean held = false;
        // Scans the server's recorded uploads for "minutes.txt" while holding the list's monitor.
        synchronized (server.rows(InfraModules.UPLOADS)) {
            for (Map<String, String> upload : server.rows(InfraModules.UPLOADS))
                held |= "minutes.txt".equals(upload.get("name"));
        }
        assertTrue(held);

        // Clear completed must empty both the list and the manager, since the only job has
        // completed.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_uploads_clear_completed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, UploadFileManager.getInstance().getjobs().size());
    }
}
