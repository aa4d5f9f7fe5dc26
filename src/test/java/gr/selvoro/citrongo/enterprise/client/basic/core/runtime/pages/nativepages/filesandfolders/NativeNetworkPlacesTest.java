/*
 * Drives the shared-folder shortcut form through its network browser under Robolectric, against a
 * server that setUp seeds with one computer and two shares. Each test opens the subscriptions
 * page, picks the shared-folders row, adds a shortcut and opens the browser, whose list is read
 * through list(). The first test walks from computer to share to the select button, then checks
 * that the form receives a path built from the computer's full name and the share name. The second
 * test checks that a reload which returns no computers empties the list. tearDown closes the
 * desktop before stopping the server.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Network places: a new shortcut's path chosen by browsing the network's computers and shares. */
@RunWith(RobolectricTestRunner.class)
public class NativeNetworkPlacesTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // The desktop gets one page and two local tables, each given as name:columns; the second
        // table's columns match the computer rows seeded next.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "Subscriptions_2547_" },
                "D0_2547_DB0:subscriptionid,subscriptionname,subscriptionpath,isactive", "D0_2547_DB1:PC,PCFullName"));
        // PCFullName, not PC, is what the share rows below are keyed by and what ends up in the
        // shortcut path.
        server.rows(NativeModules.NETWORK_PCS).add(row("PC", "FS01", "PCFullName", "fs01.corp.example"));
        // An empty ParentPath puts these shares at the top level. Each share name already carries
        // its leading backslash, so the path is just the computer prefix followed by the name.
        server.rows(NativeModules.NETWORK_SHARES).add(row("PC", "fs01.corp.example", "ParentPath", "", "ShareName", "\\team"));
        server.rows(NativeModules.NETWORK_SHARES).add(row("PC", "fs01.corp.example", "ParentPath", "", "ShareName", "\\public"));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * The list is looked up again on each call because the current page changes as the browser
     * moves from computers to shares; a cached ListView would still point at the old page.
     */
    private static ListView list() {
        return (ListView) vm().getCurrentPage().getView().findViewById(R.id.networkList);
    }

    @Test
    public void browsingTheNetworkFillsTheShortcutPath() {
        vm().executeAction("Menu_1_", "cgo:openPage(Subscriptions_2547_)", null);
        settle();
        NativeTestSupport.tapRowOfType("sharedfolders");
        NativeTestSupport.tapMenu("Add");
        SharedFoldersAddEditShortcut form = (SharedFoldersAddEditShortcut) vm().getCurrentPage();
        form.getView().findViewById(R.id.shortcutBrowseNetwork).performClick();
        settle();

        // The computers, fetched from the server.
        NativeTestSupport.tapMenu("Reload");
        // Nothing is listed until Reload. waitFor polls because the fetch is asynchronous, and a
        // single check right after the tap would race it.
        assertTrue("computers arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        ListView computers = list();
        // A null view at position 0 is enough to fire the item click on the only computer.
        computers.performItemClick(null, 0, 0);
        settle();
        // The computer's shares.
        assertTrue("shares arrive", waitFor(() -> list().getAdapter().getCount() == 2));
        // Shares keep the server's row order, so \team comes first and is the one selected next.
        assertEquals("\\team", ((ContentValues) list().getAdapter().getItem(0)).getAsString("ShareName"));
        list().performItemClick(null, 0, 0);
        settle();
        // The select button hands the chosen share back to the form that opened the browser.
        vm().getCurrentPage().getView().findViewById(R.id.selectNetworkSharedFolderButton).performClick();
        settle();

        assertEquals(form, vm().getCurrentPage());
        // The expected path is two backslashes, then the computer's full name, then the share name
        // with its own leading backslash.
        assertEquals("\\\\fs01.corp.example\\team", ((EditText) form.getView().findViewById(R.id.shortcutPathValue)).getText().toString());
    }

    @Test
    public void aReloadThatBringsNoComputersEmptiesTheList() {
        vm().executeAction("Menu_1_", "cgo:openPage(Subscriptions_2547_)", null);
        settle();
        NativeTestSupport.tapRowOfType("sharedfolders");
        NativeTestSupport.tapMenu("Add");
        vm().getCurrentPage().getView().findViewById(R.id.shortcutBrowseNetwork).performClick();
        settle();
        NativeTestSupport.tapMenu("Reload");
        // Here the count is read from the ListView itself rather than from its adapter.
        assertTrue("computers arrive", waitFor(() -> list().getCount() == 1));

        // The computer has left the network; the next reload brings no rows.
        server.rows(NativeModules.NETWORK_PCS).clear();
        NativeTestSupport.tapMenu("Reload");
        // This passes only if an empty reply replaces the earlier rows rather than leaving the old
        // computer listed.
        assertTrue("the list is emptied", waitFor(() -> list().getCount() == 0));
    }
}
