/*
 * Drives the contacts pages end to end against a local test server: each test seeds the server's
 * contact rows, opens the contacts page through an action, reloads it, and then creates, edits or
 * searches. It then checks the server's row lists, its request log or the local table. setUp
 * starts the server before the desktop, whose definition declares the contacts page and a local
 * table with the shared column list plus SurName and NotesPlainText. tearDown finishes the desktop
 * before stopping the server. openContacts is the first step of every test and returns only once
 * the single seeded row is listed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Contacts: a new contact and an edited one reach the server; typing a name searches the directory. */
@RunWith(RobolectricTestRunner.class)
public class NativeContactEditingTest {

    /**
     * Started fresh in each setUp and stopped in tearDown; setUp puts exactly one row in its
     * contacts list before any page is opened.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // SurName and NotesPlainText: columns the edit page writes too.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "ExchContacts_11499_" }, "D0_11499_DB61:" + NativeContactsTest.CONTACT_COLUMNS + ",SurName,NotesPlainText"));
        // The one contact the server holds before each test; LinkedHashMap keeps the columns in
        // insertion order, and its Id C1 is what the edit test later looks up in the local table.
        Map<String, String> anna = new LinkedHashMap<String, String>();
        anna.put("Id", "C1");
        anna.put("ListLabel", "Anna Berg");
        anna.put("DisplayName", "Anna");
        anna.put("GivenName", "Berg");
        anna.put("EmailAddress1", "anna@example.org");
        anna.put("MobilePhone", "+301234");
        anna.put("GAL", "0");
        anna.put("isSuggested", "0");
        server.rows(NativeModules.CONTACTS).add(anna);
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Opens the contacts list and taps Reload, returning the page only if waitFor reports the
     * adapter at exactly one item; a test that put a second contact on the server before calling
     * it would fail this count.
     */
    private static ContactsMainPage openContacts() {
        vm().executeAction("Menu_1_", "cgo:openPage(ExchContacts_11499_)", null);
        settle();
        // Taken before Reload so that the condition below reads this same page's adapter.
        final ContactsMainPage list = (ContactsMainPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("contacts arrive", waitFor(() -> list.getListView().getAdapter().getCount() == 1));
        return list;
    }

    /**
     * Works on whatever page is current, so call it only after the page that owns the id is shown;
     * an id not in that view makes findViewById return null and setText throw.
     */
    private static void type(int id, String text) {
        EditText field = (EditText) vm().getCurrentPage().getView().findViewById(id);
        field.setText(text);
    }

    @Test
    public void newContactReachesTheServer() {
        openContacts();
        NativeTestSupport.tapMenu("New Contact");
        assertTrue(vm().getCurrentPage() instanceof ContactDetailsEditPage);
        type(R.id.contactDetailsGivenName, "Ben");
        type(R.id.contactDetailsSurName, "Cole");
        type(R.id.contactDetailsFirstEmail, "ben@example.org");
        NativeTestSupport.tapMenu("Save");

        // The test expects the new contact to be appended after the seeded one, so the count goes
        // from 1 to 2 and the new row is read at index 1.
        assertTrue("the server keeps it", waitFor(() -> server.rows(NativeModules.CONTACTS).size() == 2));
        Map<String, String> ben = server.rows(NativeModules.CONTACTS).get(1);
        assertEquals("Ben", ben.get("GivenName"));
        assertEquals("Cole", ben.get("SurName"));
        assertEquals("ben@example.org", ben.get("EmailAddress1"));
        // After Save the app is expected back on the list page, not left on the edit page.
        assertTrue(vm().getCurrentPage() instanceof ContactsMainPage);
    }

    @Test
    public void editedContactIsChangedOnTheServerAndLocally() {
        ContactsMainPage list = openContacts();
        // Calls the list's click handler for row 0, the only contact, which opens its card; Edit
        // is then a menu item of that card.
        list.onListItemClick(list.getListView(), null, 0, 0);
        settle();
        NativeTestSupport.tapMenu("Edit");
        assertTrue(vm().getCurrentPage() instanceof ContactDetailsEditPage);
        // The edit page is prefilled from the stored contact, so its mobile field must show the
        // number seeded in setUp before it is overwritten.
        assertEquals("+301234", ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsMobilePhoneNumber)).getText().toString());
        type(R.id.contactDetailsMobilePhoneNumber, "+309999");
        NativeTestSupport.tapMenu("Save");

        // The edit must change the existing server row at index 0 in place; the next line checks
        // that no second row was added instead.
        assertTrue("the server changes it", waitFor(() -> "+309999".equals(server.rows(NativeModules.CONTACTS).get(0).get("MobilePhone"))));
        assertEquals(1, server.rows(NativeModules.CONTACTS).size());
        // Reads the device's own table in the DBCgo database, showing the edit was written locally
        // as well as sent.
        ContentValues local = vm().databaseExecuteQuery("DBCgo", "select MobilePhone from D0_11499_DB61 where Id='C1'").get(0);
        assertEquals("+309999", local.getAsString("MobilePhone"));
    }

    @Test
    public void typingANameSearchesTheDirectory() {
        // A directory entry (GAL 1) held in the server's directory list, not its contacts list, so
        // openContacts still counts one contact.
        Map<String, String> zoe = new LinkedHashMap<String, String>();
        zoe.put("Id", "GAL-7");
        zoe.put("ListLabel", "Zoe Lind");
        zoe.put("DisplayName", "Zoe Lind");
        zoe.put("EmailAddress1", "zoe@example.org");
        zoe.put("GAL", "1");
        server.rows(NativeModules.DIRECTORY).add(zoe);
        final ContactsMainPage list = openContacts();
        ((EditText) list.getView().findViewById(R.id.search_box)).setText("zoe");
        // The directory is asked once the typing has paused for two seconds.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);

        // Passes when the list holds one item and that item is the directory entry, so the search
        // result has replaced the local contact in the list.
        assertTrue("the directory answers", waitFor(() -> list.getListView().getAdapter().getCount() == 1
                && "Zoe Lind".equals(((ContentValues) list.getListView().getAdapter().getItem(0)).getAsString("ListLabel"))));
        // Holding the log's lock while iterating keeps any writer that also locks it from changing
        // the list mid-loop; asked turns true if any request named method D0_11499_DB143_101 with
        // keyword zoe.
        boolean asked = false;
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                asked |= "D0_11499_DB143_101".equals(request.param("cgo.m")) && "zoe".equals(request.param("keyword"));
        }
        assertTrue(asked);
    }
}
