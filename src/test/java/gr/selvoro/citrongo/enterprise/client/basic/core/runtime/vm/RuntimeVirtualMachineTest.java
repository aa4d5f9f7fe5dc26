/*
 * Drives the VM through MainDesktop under Robolectric with a small five-page IRIS, and provides
 * static helpers that the other test classes reuse. startDesktop parses the IRIS and starts the
 * desktop, which attaches and runs the VM. The tests then fire cgo: actions through vm(), idle the
 * main looper so the queued page work runs, and check the current page, views, options menu,
 * dialogs and session data. sDesktop holds the running desktop from startDesktop until
 * finishDesktop, which tearDown calls after each test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.NormalPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.WebPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuGridPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.LocationUpdater;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RuntimeVirtualMachineTest {

    /**
     * Menu_1_ is the default page, a menu of two items. Orders_1_ declares the status variable
     * with a listener on ${status} and two prioritised commands. Confirm_1_ has history 0,
     * Detail_1_ takes a $customer parameter, and Shop_2_ carries HTML content and sets expire and
     * appid. RuntimeStorageTest edits this string by text replacement on its "version":"1",
     * marker.
     */
    public static final String IRIS = "{\"iris\":{\"version\":\"1\",\"defaultpage\":\"Menu_1_\",\"app\":{\"page\":["
            + "{\"id\":\"Menu_1_\",\"title\":\"Apps\",\"menu\":{\"menuitem\":["
            + "{\"id\":\"m1\",\"#text\":\"Orders\",\"action\":\"cgo:openPage(Orders_1_)\"},"
            + "{\"id\":\"m2\",\"#text\":\"Shop\",\"action\":\"cgo:openPage(Shop_2_)\"}]}},"
            + "{\"id\":\"Orders_1_\",\"title\":\"Orders\",\"variables\":\"status\","
            + "\"listener\":{\"id\":\"l1\",\"watchfor\":\"${status}\",\"onchange\":\"cgo:alert('status changed')\"},"
            + "\"command\":[{\"action\":\"cgo:openPage(Confirm_1_)\",\"label\":\"Confirm\",\"priority\":\"1\"},"
            + "{\"action\":\"cgo:openPage(Detail_1_,'ACME')\",\"label\":\"Details\",\"priority\":\"2\"}]},"
            + "{\"id\":\"Confirm_1_\",\"title\":\"Confirm\",\"history\":\"0\"},"
            + "{\"id\":\"Detail_1_\",\"title\":\"Detail\",\"parameters\":\"$customer\"},"
            + "{\"id\":\"Shop_2_\",\"title\":\"Shop\",\"expire\":\"1\",\"appid\":\"2\",\"content\":{\"#cdata-section\":\"<h1>Shop</h1>\"}}"
            + "]}}}";

    /**
     * What a device has: a device id (Robolectric's is empty, and the string encryption of the
     * local server's cookie takes it as its salt) and the BC security provider.
     */
    public static void setUpDevice() throws Exception {
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // DEVICE_ANDROID_ID is a static field of DeviceProperties that is written by reflection
        // with the same value as the telephony device id. setAccessible lets the write pass Java's
        // access checks.
        Field androidId = DeviceProperties.class.getDeclaredField("DEVICE_ANDROID_ID");
        androidId.setAccessible(true);
        androidId.set(null, "356938035643809");
        // The BC provider is added only when it is absent, so repeated calls from many tests
        // register it once.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Controller of the running desktop, or null once finishDesktop has run or after an exit. It
     * is static so that the helpers called from other test classes share it.
     */
    private static ActivityController<MainDesktop> sDesktop;

    /** Parses the IRIS as login does, then starts MainDesktop, which attaches and runs the VM. */
    public static MainDesktop startDesktop(String iris) throws Exception {
        setUpDevice();
        // the VM lives as long as the process: pages another test left open are closed first,
        // as finishing MainDesktop does
        if (VirtualMachine.hasInstance()) {
            try {
                vm().cleanUpIfPossible();
            } catch (RuntimeException e) {
                // never attached to a screen
            }
        }
        // The IRIS is parsed before the activity is built, because the desktop runs the VM on what
        // was parsed.
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).parse(iris);
        // setup() takes the activity through create, start and resume. The looper idle afterwards
        // runs the page work those steps posted.
        sDesktop = Robolectric.buildActivity(MainDesktop.class).setup().visible();
        ShadowLooper.idleMainLooper();
        return sDesktop.get();
    }

    /** Leaves the desktop as the user does; finishing it clears the VM's page stack. */
    public static void finishDesktop() {
        // With the null check, a second call or a call without a started desktop does nothing.
        if (sDesktop != null) {
            sDesktop.get().finish();
            sDesktop.pause();
            sDesktop = null;
        }
    }

    @After
    public void tearDown() {
        finishDesktop();
    }

    /**
     * This is package-private, so test classes in other packages call
     * VirtualMachine.getVMExecutionContext themselves, as RuntimeStorageTest does.
     */
    static VirtualMachine vm() {
        return (VirtualMachine) VirtualMachine.getVMExecutionContext();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly, or null when none matches. contentEquals compares against whatever CharSequence
     * getText returns, styled or not.
     */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A page loads when its slide-in animation ends; views are not drawn under Robolectric, so
     * the animation is run to its end here as drawing would.
     */
    public static void endSlideAnimation() {
        // The cast expects the VM's context to be the activity holding the VMScreen flipper.
        ViewFlipper flipper = (ViewFlipper) ((android.app.Activity) vm().getContext()).findViewById(R.id.VMScreen);
        android.view.animation.Animation animation = flipper.getInAnimation();
        // The first getTransformation call starts the animation at the current time. The second, a
        // minute later, lies past its end for any duration under a minute, so the animation
        // finishes and its end listener runs.
        animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
        animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis() + 60000, new android.view.animation.Transformation());
        // Runs the page loading that was posted when the animation ended.
        ShadowLooper.idleMainLooper();
    }

    public static String latestAlertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown. A dialog with no message comes back as the
        // string "null".
        return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }

    @Test
    public void desktopShowsTheMenuAndAMenuItemOpensItsPage() throws Exception {
        // The badge is saved before the desktop starts, so the menu shows it on its first draw.
        BadgeManager.get(RuntimeEnvironment.getApplication()).saveBadge("m1", 3);
        MainDesktop desktop = startDesktop(IRIS);
        assertTrue(vm().getCurrentPage() instanceof MenuGridPage);
        ViewFlipper flipper = (ViewFlipper) desktop.findViewById(R.id.VMScreen);
        // One flipper child holds the menu page. Opening Orders adds a second child, as the check
        // at the end shows.
        assertEquals(1, flipper.getChildCount());

        View item = findText(flipper, "Orders");
        assertNotNull(item);
        // Two parents up from the label is the grid cell that holds the badge view, so this
        // depends on the cell layout nesting the label two levels deep.
        View cell = (View) item.getParent().getParent();
        TextView badge = (TextView) cell.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        cell.performClick();
        ShadowLooper.idleMainLooper();
        // Clicking the cell resets the item's stored badge count to 0.
        assertEquals(0, BadgeManager.get(desktop).getBadge("m1"));

        assertEquals("Orders_1_", vm().getCurrentPage().getId());
        assertEquals("Orders", vm().getCurrentPage().getTitle());
        assertEquals(2, flipper.getChildCount());
    }

    @Test
    public void pageCommandsFillTheOptionsMenuAndHomeGoesBackToTheMenu() throws Exception {
        MainDesktop desktop = startDesktop(IRIS);
        vm().executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();

        assertTrue(vm().pageHasOptionsMenu());
        StringBuilder labels = new StringBuilder();
        int homeId = -1;
        // The options menu carries the page's commands, Confirm and Details, and a home item
        // titled with HOME_PAGE_MENU_CAPTION. The check uses contains, so other items may come
        // before or after the two commands, but these two must stand together in that order.
        for (OptionsMenuItem menuItem : vm().getPageOptionsMenu()) {
            labels.append(menuItem.getTitle()).append(';');
            if (menuItem.getTitle().equals(desktop.getString(R.string.HOME_PAGE_MENU_CAPTION))) {
                homeId = menuItem.getId();
            }
        }
        assertTrue(labels.toString(), labels.toString().contains("Confirm;Details;"));
        // homeId stays at -1 if no item carries the home caption.
        assertTrue(homeId >= 0);

        Shadows.shadowOf(desktop).clickMenuItem(homeId);
        ShadowLooper.idleMainLooper();
        assertEquals("Menu_1_", vm().getCurrentPage().getId());
    }

    @Test
    public void aChangedPageVariableRunsItsListener() throws Exception {
        startDesktop(IRIS);
        vm().executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();

        // Setting status changes the variable the listener watches, so its onchange action shows
        // the alert that is read below.
        vm().executeAction("Orders_1_", "cgo:setPageVar(${status},'shipped')", null);
        ShadowLooper.idleMainLooper();

        assertEquals("status changed", latestAlertMessage());
    }

    @Test
    public void parametersReachTheOpenedPageAndHistoryZeroIsSkippedOnBack() throws Exception {
        startDesktop(IRIS);
        vm().executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        // Confirm_1_ has history 0, so Back from Detail_1_ must skip it and land on Orders_1_.
        vm().executeAction("Orders_1_", "cgo:openPage(Confirm_1_)", null);
        ShadowLooper.idleMainLooper();
        vm().executeAction("Confirm_1_", "cgo:openPage(Detail_1_,'ACME')", null);
        ShadowLooper.idleMainLooper();

        NormalPage detail = (NormalPage) vm().getCurrentPage();
        assertEquals("Detail_1_", detail.getId());
        // The quoted 'ACME' is bound to the $customer parameter and is read back under customer,
        // without the dollar sign.
        assertEquals("ACME", detail.getPageParameters().getAsString("customer"));

        vm().backPressed(true);
        ShadowLooper.idleMainLooper();
        assertEquals("Orders_1_", vm().getCurrentPage().getId());
    }

    @Test
    public void anEmbeddedWebPageOpensItsUrl() throws Exception {
        startDesktop(IRIS);
        vm().executeAction("Menu_1_", "cgo:openWebPage('http://127.0.0.1:9/manual.html')", null);
        // The web page only loads once its slide-in animation ends, which this helper forces.
        endSlideAnimation();

        // The assertion message carries the latest alert, so a failure shows any error dialog that
        // opened in place of the page.
        assertTrue(String.valueOf(latestAlertMessage()), vm().getCurrentPage() instanceof WebPage);
        android.webkit.WebView webView = (android.webkit.WebView) ((WebPage) vm().getCurrentPage()).getView().findViewById(R.id.webView);
        // The WebView shadow records the URL passed to it, so no page has to be fetched.
        assertEquals("http://127.0.0.1:9/manual.html", Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "de")
    public void aPositionIsKeptInDecimalDegreesWithAPointOnADeviceInGerman() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.98381);
        fix.setLongitude(23.72754);
        fix.setTime(System.currentTimeMillis());
        // With GPS enabled and a last known fix in place, startLocationUpdates can put the fix
        // into SessionData before the assertions read it.
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // the updater is kept for the process; this test's device is a new one
        LocationUpdater.terminate();
        startDesktop(IRIS);

        vm().startLocationUpdates();
        assertEquals("37.98381", SessionData.getInstance().getLatitude());
        assertEquals("23.72754", SessionData.getInstance().getLongitude());
    }

    @Test
    public void exitSavesTheVariablesWhileAnotherTaskIsStillRunning() throws Exception {
        startDesktop(IRIS);
        // The client version is set so that it is among the variables saved on exit and can be
        // checked after reloading.
        SessionData.getInstance().setClientVersion("7.1.0");
        // A task still running on the AsyncTask queue as the user exits, as a file download does.
        CountDownLatch download = new CountDownLatch(1);
        // The task waits on the latch for up to 10 s, which keeps a task running on the AsyncTask
        // queue while the VM shuts down.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    download.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();

        // Shutdown runs while the task is still blocked. The latch is released only after shutdown
        // returns.
        vm().shutdown(false);
        download.countDown();
        // The process ends after an exit: the desktop is not paused.
        sDesktop = null;

        // The next start opens the storage again and reads the saved variables back.
        DBStorage.unblockAccess();
        // Loading from the reopened storage puts the saved client version back into SessionData,
        // which the assertion then reads.
        VariablesPool.getInstance().loadVariablesFromDatabase(DBStorage.getInstance());
        assertEquals("7.1.0", SessionData.getInstance().getClientVersion());
    }
}
