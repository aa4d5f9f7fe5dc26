package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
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
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.AppZoneModules;
import standin.server.StandInServer;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingItemsForAppZone;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneAplicationListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppHistoryUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppListUpdateService;

/** AppZone: the current app and the catalogue, switching apps, and its settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAppZoneTest {

    private static AppZoneApplication app(String id, String version, String title) {
        return new AppZoneApplication(id, version, "1.0", title, "", "", false, true,
                "2026-12-01", 1L, 1, "", false, false, Integer.parseInt(id));
    }

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        AppZoneModules.install(server);
        ActivitiesTestSupport.setUpDevice();
        // The address typed at login is the user-node server's; login keeps it in AppData.
        gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider.getSharedPreferences(
                RuntimeEnvironment.getApplication(), "AppData", 0).edit().putString("regserver", server.address()).commit();
        server.rows(AppZoneModules.APPS).add(row("7", "v7", "Current", true));
        server.rows(AppZoneModules.APPS).add(row("8", "v8", "Mail", false));
        server.rows(AppZoneModules.APPS).add(row("9", "v9", "Notes", false));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Map<String, String> row(String id, String version, String title, boolean isDefault) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("App_Id", id);
        row.put("Version_Id", version);
        row.put("App_Title", title);
        row.put("App_Version", "1.0");
        row.put("Appstudioid", id);
        row.put("isDefault", String.valueOf(isDefault));
        return row;
    }

    @Test
    public void theCatalogueListsAppsAndADownloadAsksToSwitch() {
        AppZoneApplication current = app("7", "v7", "Current");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppZoneMainActivity.class)
                .putExtra(AppZoneMainActivity.EXTRA_APP_DEFAULT, current)
                .putExtra(AppZoneMainActivity.EXTRA_APP_ACTION, "cgo:noop()");
        AppZoneMainActivity zone = Robolectric.buildActivity(AppZoneMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Both tabs ask their update services for data about the current app.
        Set<String> services = new HashSet<>();
        Intent started;
        Intent listRequest = null;
        while ((started = shadowOf(zone).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
            if (started.getComponent().getClassName().equals(AppListUpdateService.class.getName())) listRequest = started;
            if (started.getComponent().getClassName().contains(".appzone.")) {
                assertEquals("7", ((AppZoneApplication) started.getParcelableExtra("appzone_app_default")).getAppId());
            }
        }
        assertTrue(services.contains(AppListUpdateService.class.getName()));
        assertTrue(services.contains(AppHistoryUpdateService.class.getName()));

        // The list service asks the user-node server for the catalogue; its answer fills the tab.
        Robolectric.buildIntentService(AppListUpdateService.class, listRequest).create().handleIntent();
        ((android.support.v4.view.ViewPager) zone.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AppZoneAplicationListFragment list = null;
        for (Fragment f : zone.getFragmentManager().getFragments()) {
            if (f instanceof AppZoneAplicationListFragment) list = (AppZoneAplicationListFragment) f;
        }
        assertNotNull(list);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.name)).getText().toString());

        row.findViewById(R.id.btn_download).performClick();
        Intent ask = shadowOf(zone).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(AlertDialogActivity.DIALOG_SWITCH_APPLICATION, ask.getIntExtra(AlertDialogActivity.DIALOG_TYPE, 0));
        assertEquals("v9", ask.getStringExtra(AlertDialogActivity.DIALOG_APPID));

        // Confirmed (the dialog's own join is in ActivitiesAlertDialogTest): the change request
        // service, started as the dialog starts it, asks the server to switch.
        Intent change = new Intent(RuntimeEnvironment.getApplication(), AppChangeRequestService.class)
                .putExtra(AppZoneMainActivity.EXTRA_APP_VERSION_ID, ask.getStringExtra(AlertDialogActivity.DIALOG_APPID));
        Robolectric.buildIntentService(AppChangeRequestService.class, change).create().handleIntent();
        assertEquals("v9", server.rows(AppZoneModules.SWITCHES).get(0).get("Version_Id"));
    }

    @Test
    public void theAccountScreenShowsTheUserInfoWhenItArrives() {
        AppZoneSettingsActivity settings = Robolectric.buildActivity(AppZoneSettingsActivity.class).setup().get();
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_appzone_account"));
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppZoneUserInfoActivity.class.getName(), open.getComponent().getClassName());
        AppZoneUserInfoActivity account = Robolectric.buildActivity(AppZoneUserInfoActivity.class, open).setup().get();
        assertEquals(null, account.findPreference("pref_appzone_userinfo_email").getSummary());

        // What the push channel does with the user info in the server's reply headers.
        gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext.setUinfo(
                new gr.selvoro.citrongo.enterprise.client.basic.core.application.model.UserInfo("Ann", "Lee", "ann@example.org", "+306900000001", "D-17"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("D-17", account.findPreference("pref_appzone_userinfo_id").getSummary());
        assertEquals("Ann", account.findPreference("pref_appzone_userinfo_fname").getSummary());
        assertEquals("Lee", account.findPreference("pref_appzone_userinfo_lname").getSummary());
        assertEquals("ann@example.org", account.findPreference("pref_appzone_userinfo_email").getSummary());
        assertEquals("+306900000001", account.findPreference("pref_appzone_userinfo_msisdn").getSummary());
    }

    @Test
    public void settingsOpensPendingItemsInTheFragmentScreen() {
        AppZoneSettingsActivity settings = Robolectric.buildActivity(AppZoneSettingsActivity.class).setup().get();
        Preference pending = settings.findPreference("pref_appzone_pending_items");
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), pending);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppZoneFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("items", open.getStringExtra("mode"));

        AppZoneFragmentActivity screen = Robolectric.buildActivity(AppZoneFragmentActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            shown |= f instanceof PendingItemsForAppZone;
        }
        assertTrue(shown);
    }
}
