/*
 * Each test logs in as demo through a StandInServer and then runs cgo:postData in the VM while the
 * server's handler for METHOD answers 500, so the post stays in the outgoing queue. openList opens
 * PendingItemsActivity through cgo:openPage(CGO.PendingActions) and returns its list fragment. One
 * test shows the item and its details, restores the server's modules and sends all. The other
 * deletes all after confirming and checks that nothing reached the server. posted counts the
 * server's recorded settings posts by the cgo.udv.v2 value, e.g. "71" or "72", which is distinct
 * for each test.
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
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingItemsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.PendingItemDetailsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.ActivitiesModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The outgoing queue: a post the server failed is listed (cgo:openPage(CGO.PendingActions)), shown, resent or deleted. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesPendingItemsTest {

    /**
     * Used both as the method the failing handler is bound to and inside the postData URL, so both
     * must match.
     */
    private static final String METHOD = "D0_2547_DB21_75";
    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StartHandlers.startStandIn();
        ActivitiesTestSupport.setUpDevice();
        assertTrue(StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123") instanceof MainDesktop);
        // Drains the activities the login started, so that openList's getNextStartedActivity
        // returns the one openPage starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A visible, retryable post the server answers with an error: it stays in the queue. */
    private static void postWhileTheServerFails(StandInServer server, String value, String label) {
        // Replaces the server's handler for METHOD with a 500 reply, so the post fails and stays
        // queued.
        server.module(METHOD, (request, s) -> StandInServer.Reply.status(500, "down"));
        // The label is passed percent-encoded; the list and details show it decoded, e.g.
        // "Files%20settings" as "Files settings".
        VirtualMachine.getVMExecutionContext().executeAction("", "cgo:postData('https://" + server.address()
                + "/ws/?cgo.m=" + METHOD + "&cgo.t=D0_2547_DB21','&cgo.udv.v2=" + value + "', 1, 1, '" + label + "')", null);
    }

    private static ListFragment openList() {
        VirtualMachine.getVMExecutionContext().executeAction("", "cgo:openPage(CGO.PendingActions)", null);
        // openPage starts the activity through the main looper, so it is idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PendingItemsActivity.class.getName(), intent.getComponent().getClassName());
        PendingItemsActivity activity = StartScreens.start(PendingItemsActivity.class, intent);
        // The list fragment is looked up by the container id 10101010 that PendingItemsActivity
        // uses.
        return (ListFragment) activity.getFragmentManager().findFragmentById(10101010);
    }

    private static boolean listed(ListFragment list, int rows) {
        // A fragment whose adapter is still null counts as not showing the expected rows.
        return list.getListAdapter() != null && list.getListAdapter().getCount() == rows;
    }

    private int posted(String value) {
        int count = 0;
        // Holds the rows list's monitor while counting, as the server thread may add posts
        // meanwhile.
        synchronized (server.rows(ActivitiesModules.SETTINGS_POSTS)) {
            for (Map<String, String> post : server.rows(ActivitiesModules.SETTINGS_POSTS))
                if (value.equals(post.get("cgo.udv.v2"))) count++;
        }
        return count;
    }

    @Test
    public void aFailedPostIsListedShownAndSentAgain() {
        postWhileTheServerFails(server, "71", "Files%20settings");
        ListFragment list = openList();
        assertTrue(StartScreens.runUntil(() -> listed(list, 1), 60000));
        ListView rows = list.getListView();
        // Measure and layout give the list real child views, so getChildAt(0) is not null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Files settings", ((TextView) rows.getChildAt(0).findViewById(R.id.pendingItemLabel)).getText().toString());

        // The row opens the item's details.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent details = shadowOf(list.getActivity()).getNextStartedActivity();
        PendingItemDetailsActivity shown = StartScreens.start(PendingItemDetailsActivity.class, details);
        // The details screen must show the decoded label, like the row.
        assertEquals("Files settings", ((TextView) shown.findViewById(R.id.DetailsValueTextView)).getText().toString());

        // The server is back; "send all" sends it again and it leaves the queue.
        ActivitiesModules.install(server);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_items_send_all));
        // The item must be recorded exactly once with value "71" and must leave the list.
        assertTrue(StartScreens.runUntil(() -> posted("71") == 1 && listed(list, 0), 60000));
    }

    @Test
    public void deleteAllEmptiesTheQueueWithoutSending() {
        postWhileTheServerFails(server, "72", "Files%20settings");
        ListFragment list = openList();
        assertTrue(StartScreens.runUntil(() -> listed(list, 1), 60000));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pending_items_delete_all));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the delete-all message from the string resources.
        assertEquals(list.getString(R.string.pending_items_delete_all_dialog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The modules are restored only after the delete, so any item still queued could now be
        // sent; posted("72") being 0 shows none was.
        ActivitiesModules.install(server);
        assertTrue(StartScreens.runUntil(() -> listed(list, 0), 60000));
        assertEquals(0, posted("72"));
    }
}
