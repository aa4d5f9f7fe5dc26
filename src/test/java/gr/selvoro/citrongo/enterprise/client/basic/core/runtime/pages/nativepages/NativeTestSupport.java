package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Starts the desktop with an IRIS menu and lets the VM's page slides and list filters finish. */
public final class NativeTestSupport {

    private static MainDesktop sDesktop;

    private NativeTestSupport() {
    }

    /**
     * An IRIS whose menu opens the given pages and whose DBCgo database holds the given tables
     * ("TABLE:col1,col2,..." each), all columns text.
     */
    public static String iris(String[] menuPages, String... tables) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menuPages.length; i++) {
            if (i > 0)
                items.append(',');
            items.append("{\"id\":\"m").append(i).append("\",\"#text\":\"").append(menuPages[i])
                    .append("\",\"action\":\"cgo:openPage(").append(menuPages[i]).append(")\"}");
        }
        StringBuilder dbTables = new StringBuilder();
        for (int t = 0; t < tables.length; t++) {
            String[] parts = tables[t].split(":", 2);
            if (t > 0)
                dbTables.append(',');
            dbTables.append("{\"name\":\"").append(parts[0]).append("\",\"dbcol\":[");
            String[] columns = parts[1].split(",");
            for (int c = 0; c < columns.length; c++) {
                if (c > 0)
                    dbTables.append(',');
                dbTables.append("{\"name\":\"").append(columns[c]).append("\",\"type\":\"text\"}");
            }
            dbTables.append("]}");
        }
        return "{\"iris\":{\"version\":\"1\",\"clientversion\":\"1\",\"type\":\"full\","
                + "\"runonce\":{\"databases\":{\"version\":\"1\",\"database\":{\"name\":\"DBCgo\",\"dbtable\":[" + dbTables + "]}}},"
                + "\"defaultpage\":\"Menu_1_\",\"app\":{\"page\":["
                + "{\"id\":\"Menu_1_\",\"title\":\"Apps\",\"menu\":{\"menuitem\":[" + items + "]}}]}}}";
    }

    /** Points the session at the stand-in user-node server, as login does. */
    public static standin.server.StandInServer startServer() throws Exception {
        standin.server.StandInServer server = standin.server.StandInServer.start();
        standin.server.NativeModules.install(server);
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance().setURLScheme("http");
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance().setUserNodeServerURL(server.address());
        return server;
    }

    /**
     * Waits until the condition holds, running the main looper meanwhile; the server replies and
     * the database work come on other threads, so the bound is a generous minute of real time.
     */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        do {
            settle();
            if (condition.getAsBoolean())
                return true;
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    /** A row of the stand-in's store from name, value pairs. */
    public static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2)
            row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /** Taps the current page's options-menu item with the given title, as the user does. */
    public static void tapMenu(String title) {
        for (gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem item : vm().getPageOptionsMenu()) {
            if (title.equals(item.getTitle())) {
                org.robolectric.Shadows.shadowOf(sDesktop).clickMenuItem(item.getId());
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the item with the given title in the list dialog that the last tap opened (a row's actions, a context menu). */
    public static void tapDialogItem(String title) {
        android.widget.ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + title);
    }

    /** Taps the current list page's row whose type is the given one (the files home's "sharedfolders"). */
    public static void tapRowOfType(String type) {
        NativeListPage page = (NativeListPage) vm().getCurrentPage();
        for (int i = 0; i < page.getListView().getAdapter().getCount(); i++) {
            if (type.equals(((android.content.ContentValues) page.getListView().getAdapter().getItem(i)).getAsString("type"))) {
                page.onListItemClick(page.getListView(), null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /** Taps the menu cell with the given title on the desktop the start reached, as the user does. */
    public static void tapApp(MainDesktop desktop, String title) {
        sDesktop = desktop;
        tapApp(title);
    }

    /**
     * Logs the user demo in as the README's start does (launcher, wizard, login against the stand-in and the IRIS it
     * serves) and keeps the desktop it reaches for the taps below.
     */
    public static MainDesktop logIn(standin.server.StandInServer server) throws Exception {
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.setUpDevice();
        // the VM lives as long as the process: pages an earlier login left open are closed first
        if (VirtualMachine.hasInstance()) {
            try {
                vm().cleanUpIfPossible();
            } catch (RuntimeException e) {
                // never attached to a screen
            }
        }
        Activity shown = gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram.run(
                new gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens(null, false), server.address(), "demo", "demo123");
        if (!(shown instanceof MainDesktop))
            throw new AssertionError("the login ends on " + shown);
        sDesktop = (MainDesktop) shown;
        return sDesktop;
    }

    /** Taps the desktop menu's cell with the given label, as the user does. */
    public static void tapApp(String label) {
        cell(label).performClick();
        settle();
    }

    /** The desktop menu's cell with the given label. */
    public static View cell(String label) {
        View cell = RuntimeVirtualMachineTest.findText(sDesktop.getWindow().getDecorView(), label);
        while (cell != null && !cell.hasOnClickListeners())
            cell = cell.getParent() instanceof View ? (View) cell.getParent() : null;
        if (cell == null)
            throw new AssertionError("no menu cell " + label);
        return cell;
    }

    public static MainDesktop startDesktop(String iris) throws Exception {
        sDesktop = RuntimeVirtualMachineTest.startDesktop(iris);
        return sDesktop;
    }

    /** Works on the desktop that the start opened. */
    public static void use(MainDesktop desktop) {
        sDesktop = desktop;
    }

    public static void finishDesktop() {
        RuntimeVirtualMachineTest.finishDesktop();
        sDesktop = null;
    }

    public static VirtualMachine vm() {
        return (VirtualMachine) VirtualMachine.getVMExecutionContext();
    }

    public static Activity desktop() {
        return sDesktop;
    }

    /** Runs a VM action as the current page would, then lets it settle. */
    public static void run(String action) {
        vm().executeAction(vm().getCurrentPage().getId(), action, null);
        settle();
    }

    /**
     * Robolectric draws no frames, so the VM's slide-in animation (whose end tells the page it is
     * loaded) is driven to its end here; list filters run on their own thread and publish on the
     * main looper.
     */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            finishSlides();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void finishSlides() {
        if (sDesktop == null)
            return;
        ViewFlipper flipper = (ViewFlipper) sDesktop.findViewById(R.id.VMScreen);
        if (flipper == null)
            return;
        Animation animation = flipper.getInAnimation();
        if (animation != null && !animation.hasEnded()) {
            Transformation transformation = new Transformation();
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, transformation);
            animation.getTransformation(now + animation.getDuration() + animation.getStartOffset() + 1000, transformation);
            View current = flipper.getCurrentView();
            if (current != null)
                current.clearAnimation();
        }
    }
}
