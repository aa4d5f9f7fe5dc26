/*
 * Runs the AppZone build from the start against a StandInServer. Each test seeds app rows, logs in
 * through the start wizard, follows the desktop to AppZoneMainActivity and runs the services that
 * screen queued. openAppZone sets the build option, logs in, picks out the AppZone Intent and
 * calls runServices, which runs the queued AppZone services on the test thread and lets the client
 * settle. fragment then finds a page's fragment so its list can be read. The server is started
 * inside each test and stopped after it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneAplicationListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneCurrentFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppHistoryUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppListUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.AppZoneModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start, in the AppZone build (IsAppZone=1): the desktop opens AppZone on the default app of the served menu;
 * the current app with its history, the catalogue, a switch and the about page load.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesAppZoneStartTest {

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds one APPS row. Appstudioid repeats App_Id, and isDefault is the text "true" or
     * "false", marking the current version.
     */
    private static Map<String, String> app(String id, String version, String title, String number, boolean current, long uploaded) {
        return row("App_Id", id, "Version_Id", version, "App_Title", title, "App_Version", number, "Appstudioid", id,
                "isDefault", String.valueOf(current), "Upload_Date_Long", String.valueOf(uploaded));
    }

    /** Runs the AppZone services the screen asked for, as the system does. */
    private static void runServices(Activity activity) {
        Intent started;
        // Drains the activity's queue of started services. Each of the three AppZone services is
        // created and its Intent handled on this thread, while Intents for any other service are
        // dropped.
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(AppListUpdateService.class.getName())) {
                Robolectric.buildIntentService(AppListUpdateService.class, started).create().handleIntent();
            } else if (name.equals(AppHistoryUpdateService.class.getName())) {
                Robolectric.buildIntentService(AppHistoryUpdateService.class, started).create().handleIntent();
            } else if (name.equals(AppChangeRequestService.class.getName())) {
                Robolectric.buildIntentService(AppChangeRequestService.class, started).create().handleIntent();
            }
        }
        // Lets work the services posted run before the caller reads the screen.
        ModulesTestSupport.settle();
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first attached fragment of the type, and fails the test with "no" plus the
        // class name when none is attached.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** In the AppZone build, logs in from the start and opens AppZone as the desktop does. */
    private AppZoneMainActivity openAppZone(StartScreens screens) throws Exception {
        // Set before StartProgram.run, so the whole start runs as the AppZone build.
        CompilationConfiguration.getInstance().getOptions().put("IsAppZone", "1");
        // The lambda plays the user on the wizard's login page: it types demo/demo123 and presses
        // login.
        Activity desktop = StartProgram.run(screens, server.address(), wizard -> {
            android.view.View login = StartScreens.wizardPage(wizard).getView();
            ((EditText) login.findViewById(R.id.input_username)).setText("demo");
            ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
            login.findViewById(R.id.button_login).performClick();
        });
        assertTrue(String.valueOf(desktop), desktop instanceof MainDesktop);

        // The desktop may start other screens first; their Intents are skipped until the one for
        // AppZoneMainActivity.
        Intent open = shadowOf(desktop).getNextStartedActivity();
        while (!AppZoneMainActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(desktop).getNextStartedActivity();
        }
        AppZoneMainActivity zone = StartScreens.start(AppZoneMainActivity.class, open);
        runServices(zone);
        return zone;
    }

    @Test
    public void appZoneShowsTheCurrentAppItsHistoryAndTheCatalogueAndSwitches() throws Exception {
        server = StartHandlers.startStandIn();
        // One day in milliseconds, used to date older versions. Shop 1.0 is 30 × 86_400_000 =
        // 2_592_000_000 ms older, at 1_787_408_000_000, and Notes is 10 days older, at
        // 1_789_136_000_000.
        long day = 86_400_000L;
        server.rows(AppZoneModules.APPS).add(app("2", "v2-2", "Shop", "2.0", true, 1_790_000_000_000L));
        server.rows(AppZoneModules.APPS).add(app("2", "v2-1", "Shop", "1.0", false, 1_790_000_000_000L - 30 * day));
        server.rows(AppZoneModules.APPS).add(app("9", "v9-1", "Notes", "1.0", false, 1_790_000_000_000L - 10 * day));
        StartScreens screens = new StartScreens(new File("target/start-screens/appzone"), false);
        AppZoneMainActivity zone = openAppZone(screens);
        ListView current = fragment(zone, AppZoneCurrentFragment.class).getListView();
        // Shop has two versions, so the current page expects two rows: Shop by name first and
        // version 1.0 second, which puts the default 2.0 on top.
        ModulesTestSupport.waitFor(() -> current.getAdapter() != null && current.getAdapter().getCount() == 2);
        screens.show(zone);
        assertEquals("Shop", ((TextView) current.getAdapter().getView(0, null, current).findViewById(R.id.name)).getText().toString());
        assertEquals("1.0", ((TextView) current.getAdapter().getView(1, null, current).findViewById(R.id.version)).getText().toString());

        ((android.support.v4.view.ViewPager) zone.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the catalogue; settling lets its fragment load before it is
        // looked up.
        ModulesTestSupport.settle();
        ListView catalogue = fragment(zone, AppZoneAplicationListFragment.class).getListView();
        // The test expects one catalogue row, Notes, while Shop is the app in use.
        ModulesTestSupport.waitFor(() -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 1);
        screens.show(zone);
        android.view.View notes = catalogue.getAdapter().getView(0, null, catalogue);
        assertEquals("Notes", ((TextView) notes.findViewById(R.id.name)).getText().toString());

        // Download opens the confirming AlertDialogActivity. Its positive button queues
        // AppChangeRequestService on that activity, which runServices then runs, so the server
        // records a switch with Notes' version id "v9-1".
        notes.findViewById(R.id.btn_download).performClick();
        AlertDialogActivity ask = StartScreens.start(AlertDialogActivity.class, shadowOf(zone).getNextStartedActivity());
        ModulesTestSupport.settle();
        ((AlertDialog) ((android.app.DialogFragment) ask.getFragmentManager().findFragmentByTag("dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ModulesTestSupport.settle();
        runServices(ask);
        assertEquals("v9-1", server.rows(AppZoneModules.SWITCHES).get(0).get("Version_Id"));

        // Settings, then its about entry, opens an AppZoneFragmentActivity whose WebView is loaded
        // with data that must contain "AppZone".
        shadowOf(zone).clickMenuItem(R.id.action_settings);
        AppZoneSettingsActivity settings = StartScreens.start(AppZoneSettingsActivity.class, shadowOf(zone).getNextStartedActivity());
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("pref_appzone_about"));
        AppZoneFragmentActivity about = StartScreens.start(AppZoneFragmentActivity.class, shadowOf(settings).getNextStartedActivity());
        ModulesTestSupport.settle();
        android.webkit.WebView page = (android.webkit.WebView) about.findViewById(R.id.appzone_about_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("AppZone"));
    }

    @Test
    public void swipingDownOnACatalogueScrolledDownScrollsItBackUpInsteadOfRefreshing() throws Exception {
        // One default app plus 30 others, App 10 through App 39, gives the catalogue 30 rows,
        // enough to scroll.
        server = StartHandlers.startStandIn();
        server.rows(AppZoneModules.APPS).add(app("2", "v2-2", "Shop", "2.0", true, 1_790_000_000_000L));
        for (int i = 10; i < 40; i++) {
            server.rows(AppZoneModules.APPS).add(app(String.valueOf(i), "v" + i, "App " + i, "1.0", false, 1_780_000_000_000L));
        }
        AppZoneMainActivity zone = openAppZone(new StartScreens(new File("target/start-screens/appzone"), false));
        ((android.support.v4.view.ViewPager) zone.findViewById(R.id.pager)).setCurrentItem(1);
        ModulesTestSupport.settle();
        AppZoneAplicationListFragment catalogue = fragment(zone, AppZoneAplicationListFragment.class);
        ListView list = catalogue.getListView();
        ModulesTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
        // Selecting row 20 scrolls the list; the assertion only needs the first visible row to be
        // past 0.
        list.setSelection(20);
        ModulesTestSupport.settle();
        int scrolled = list.getFirstVisiblePosition();
        assertTrue(String.valueOf(scrolled), scrolled > 0);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) catalogue.getView();
        // Pulled down while scrolled, the gesture must scroll the list back toward the top and not
        // start a refresh.
        swipeDown(swipe);
        assertFalse(swipe.isRefreshing());
        assertTrue(list.getFirstVisiblePosition() + " of " + scrolled, list.getFirstVisiblePosition() < scrolled);

        // Back at row 0, the same gesture must start a refresh.
        list.setSelection(0);
        ModulesTestSupport.settle();
        swipeDown(swipe);
        assertTrue(swipe.isRefreshing());
    }

    private static void swipeDown(View view) {
        // Drags down the horizontal middle of the view. It presses at y 50, makes ten moves of 40
        // px every 20 ms to reach y 450 at 200 ms, then releases at 450 at 220 ms, a pull of 400
        // px in all.
        float x = view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, 50 + step * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, 450, 0));
        ModulesTestSupport.settle();
    }
}
