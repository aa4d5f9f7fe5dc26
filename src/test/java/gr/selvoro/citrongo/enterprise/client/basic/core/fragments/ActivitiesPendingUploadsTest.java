package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingUploadsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsLiveActivity;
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
        UploadFileManager.getInstance().clear();
        server.stop();
    }

    private static String status(ListView rows) {
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.fileUploadStatusText)).getText().toString();
    }

    @Test
    public void anUploadIsListedUntilItsCompletionIsCleared() throws Exception {
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), "minutes.txt");
        file.getParentFile().mkdirs();
        // stored as the application stores its files (encrypted when local storage is)
        try (java.io.OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(file, 0)) {
            out.write(new byte[300]);
        }
        UploadFileManager.getInstance().addJob(new UploadFileJob(file.getAbsolutePath(), 300));

        SettingsLiveActivity live = Robolectric.buildActivity(SettingsLiveActivity.class).setup().get();
        Preference uploads = live.findPreference("settings_pref_live_pending_uploads");
        live.onPreferenceTreeClick(live.getPreferenceScreen(), uploads);
        Intent open = shadowOf(live).getNextStartedActivity();
        assertEquals(PendingUploadsActivity.class.getName(), open.getComponent().getClassName());
        PendingUploadsActivity screen = StartScreens.start(PendingUploadsActivity.class, open);
        ListFragment list = (ListFragment) screen.getFragmentManager().findFragmentById(10101010);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("minutes.txt", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.fileNameText)).getText().toString());

        assertTrue(StartScreens.runUntil(() -> "Completed".equals(status(rows)), 60000));
        boolean held = false;
        synchronized (server.rows(InfraModules.UPLOADS)) {
            for (Map<String, String> upload : server.rows(InfraModules.UPLOADS))
                held |= "minutes.txt".equals(upload.get("name"));
        }
        assertTrue(held);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_uploads_clear_completed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, UploadFileManager.getInstance().getjobs().size());
    }
}
