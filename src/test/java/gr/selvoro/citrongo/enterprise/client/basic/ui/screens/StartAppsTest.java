/*
 * Drives the desktop's apps end to end after a login against a server started for each test. Each
 * test seeds rows on the server, opens an app through NativeTestSupport, and pulls the rows to the
 * device with Reload. It then checks list adapters, page types and views, and the rows the server
 * holds after a Save, Send, Paste or Rename. The VM from vm() holds the current page, and the
 * helpers list(), listed() and tapRow() work on whichever list page is current, so each call must
 * follow a step that lands on one. Pictures are kept only when the start.pictures property is set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.tapApp;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.tapMenu;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeScreensShowTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactDetailsEditPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailAttachmentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailFolderListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailsListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TaskAddEditPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TaskDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TaskListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TasksMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.uploadview.FileUploadProgressPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import standin.server.NativeModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * The apps of the desktop's menu as a user reaches them from the start: logged in through the launcher against the
 * stand-in and the IRIS it serves, the lists fill with the rows put on the stand-in. -Dstart.pictures=DIR keeps a
 * PNG of each list.
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartAppsTest {

    /**
     * Gives the running test's method name, which names that test's picture subdirectory.
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * Started fresh in logIn and stopped in stop for every test; tests add rows to it and read
     * back the rows that Save, Send, Paste and Rename changed.
     */
    private StandInServer server;
    private StartScreens screens;

    @Before
    public void logIn() throws Exception {
        // With -Dstart.pictures=DIR the pictures go to DIR/<method name>; without the property the
        // directory passed is null.
        screens = new StartScreens(System.getProperty("start.pictures") != null
                ? new File(System.getProperty("start.pictures"), test.getMethodName()) : null, false);
        server = StartHandlers.startStandIn();
        // Two mail folders are seeded, INBOX with OrderNo 1 and one unread message, then SENT with
        // OrderNo 2. The email tests wait for exactly 2 folder rows and expect Inbox at position
        // 0.
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "INBOX", "ParentFolderID", "-1", "FolderName", "Inbox", "UnreadMessages", "1",
                "FolderType", "1", "isPush", "1", "OrderNo", "1", "isinbox", "1", "CanMoveEmail", "1", "UserEmailAddress", "demo@example.org"));
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "SENT", "ParentFolderID", "-1", "FolderName", "Sent Items", "UnreadMessages", "0",
                "FolderType", "2", "isPush", "0", "OrderNo", "2", "isinbox", "0", "CanMoveEmail", "1", "UserEmailAddress", "demo@example.org"));
        server.rows(NativeModules.INBOX).add(row("Id", "M1", "FolderId", "INBOX", "Subject", "Budget", "_From", "Anna Berg", "_FromEmail", "anna@example.org",
                "_To", "Demo", "_ToEmail", "demo@example.org", "_Body", "Numbers attached", "_BodyText", "Numbers attached", "_BodyHTML", "<p>Numbers attached</p>",
                "_Read", "0", "HasAttachment", "1", "AttachmentsCount", "1", "isInDrafts", "0", "isInSent", "0", "isReplied", "0", "isForwarded", "0",
                "isMeetingRequest", "0", "Importance", "1", "followUpStatus", "0", "FolderType", "1", "MailType", "1", "DateReceived", "{dt}1767225600000"));
        // One contact C1. The contacts test waits for exactly one row after Reload, and its
        // searches "anna" and "Ber" match the label "Anna Berg".
        server.rows(NativeModules.CONTACTS).add(row("Id", "C1", "ListLabel", "Anna Berg", "DisplayName", "Anna Berg", "GivenName", "Anna", "SurName", "Berg",
                "EmailAddress1", "anna@example.org", "MobilePhone", "+301234", "NotesPlainText", "Met at the fair", "GAL", "0", "isSuggested", "0"));
        // Seeding comes before the login, so the server holds these rows from the first request
        // on.
        NativeTestSupport.logIn(server);
    }

    @After
    public void stop() {
        // The upload manager is a singleton that outlives the test; clearing it keeps the upload
        // test's expected count of 1 from being raised by an earlier test.
        UploadFileManager.getInstance().clear();
        server.stop();
    }

    private static ListView list() {
        // Casts the current page to NativeListPage, so a call while a non-list page is current
        // throws ClassCastException.
        return ((gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage) vm().getCurrentPage()).getListView();
    }

    private static String listed(int position, String column) {
        // Adapter items are ContentValues rows; a column the row lacks gives null.
        return ((ContentValues) list().getAdapter().getItem(position)).getAsString(column);
    }

    /** The label at the top of a value's group, and the value. */
    private static String labelled(int value) {
        // The value's view is found by id inside the current page's view.
        TextView shown = (TextView) vm().getCurrentPage().getView().findViewById(value);
        // Takes child 0 of the value's parent as its label, so it relies on the label being first
        // in the group. Surname "Berg" under "Last name" gives "Last name: Berg".
        return ((TextView) ((android.view.ViewGroup) shown.getParent()).getChildAt(0)).getText() + ": " + shown.getText();
    }

    /** Taps a row of the current list page. */
    private static void tapRow(int position) {
        ((gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage) vm().getCurrentPage())
                .onListItemClick(list(), null, position, position);
        // settle() follows the click so the page the row opens is current before the caller reads
        // vm().getCurrentPage().
        settle();
    }

    @Test
    public void mailFoldersAMessageItsAttachmentAndAReply() throws Exception {
        // The body is the base64 of "1,2,3,4,5", and Size 9 is that text's byte count; the
        // downloaded file must read back the same text.
        server.rows(NativeModules.INBOX_ATTACHMENTS).add(row("EmailId", "M1", "Name", "numbers.txt", "Size", "9", "Id", "A1",
                "ByteArray", Base64.getEncoder().encodeToString("1,2,3,4,5".getBytes("UTF-8"))));
        tapApp("Email");
        assertTrue(vm().getCurrentPage() instanceof EmailFolderListPage);
        // The lists show what the device holds; Reload asks the server.
        tapMenu("Reload");
        // Before Reload the list shows only what the device holds, so the count of 2 is awaited
        // after it; waitFor's false result fails the test with the message.
        assertTrue("folders arrive", waitFor(() -> list().getAdapter().getCount() == 2));
        screens.show(NativeTestSupport.desktop());
        // Inbox is expected first of the two seeded folders.
        assertEquals("Inbox", listed(0, "FolderName"));

        tapRow(0);
        assertTrue(vm().getCurrentPage() instanceof EmailsListPage);
        tapMenu("Reload");
        assertTrue("mail arrives", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());

        tapRow(0);
        EmailDetailsPage message = (EmailDetailsPage) vm().getCurrentPage();
        assertEquals("Budget", ((TextView) message.getView().findViewById(R.id.emailDetailsSubject)).getText().toString());
        // The attachments header expander opens a separate EmailAttachmentsPage, which then
        // becomes the current page.
        message.getView().findViewById(R.id.emailDetailsAttachmentsHeaderExpander).performClick();
        settle();
        EmailAttachmentsPage attachments = (EmailAttachmentsPage) vm().getCurrentPage();
        tapMenu("Reload");
        // The R.id.action view is awaited as the sign that the attachment row has been shown after
        // Reload.
        assertTrue("the attachment is listed", waitFor(() -> attachments.getView().findViewById(R.id.action) != null));
        attachments.getView().findViewById(R.id.action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem download = popup.getMenu().findItem(R.id.action_attachemnt_download);
        // The popup's listener is called directly with the download item rather than through a
        // click on a view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(download);
        File saved = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "numbers.txt");
        // The download counts as finished once LocalFileIndexer lists the file under Downloads;
        // its contents are read only after that.
        assertTrue("the file is downloaded", waitFor(() -> LocalFileIndexer.getInstance().containsFile(saved.getAbsolutePath())));
        assertEquals("1,2,3,4,5", org.apache.commons.io.IOUtils.toString(FileSystemOperations.readFile(saved), "UTF-8"));

        // Back leaves the attachments page for the message, where the Reply menu item is offered.
        vm().backPressed(false);
        settle();
        tapMenu("Reply");
        EmailComposePage reply = (EmailComposePage) vm().getCurrentPage();
        ((EditText) reply.getView().findViewById(R.id.emailComposeBody)).getText().insert(0, "Thanks, Anna.");
        // Send is found by its localized caption from the string resource rather than by a literal
        // caption.
        tapMenu(NativeTestSupport.desktop().getString(R.string.action_send_email));
        assertTrue("the reply reaches the server", waitFor(() -> !server.rows(NativeModules.SENT).isEmpty()));
        String sent = server.rows(NativeModules.SENT).get(0).toString();
        // The sent row's text must contain both the recipient taken from the original message and
        // the typed reply; the row itself is the failure message.
        assertTrue(sent, sent.contains("anna@example.org") && sent.contains("Thanks, Anna."));
    }

    @Test
    public void contactsAreListedSearchedEditedAndPickedForANewMail() {
        // Before Reload the device holds none (the VM, and what an earlier test loaded, outlive a test): the list says so, light on the black page.
        vm().databaseExecuteSQL("DBCgo", "delete from D0_11499_DB61");
        tapApp("Contacts");
        assertTrue(vm().getCurrentPage() instanceof ContactsMainPage);
        screens.show(NativeTestSupport.desktop());
        NativeScreensShowTest.readable((TextView) list().getEmptyView(), NativeTestSupport.desktop().getString(R.string.empty_list_contacts));
        tapMenu("Reload");
        assertTrue("contacts arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());
        EditText search = (EditText) vm().getCurrentPage().getView().findViewById(R.id.search_box);
        // Each search is followed by waitFor, since the filtered count is polled rather than read
        // at once.
        search.setText("zoe");
        assertTrue("no Zoe", waitFor(() -> list().getAdapter().getCount() == 0));
        search.setText("anna");
        assertTrue("Anna found", waitFor(() -> list().getAdapter().getCount() == 1));
        // Capitals typed find the label as well, at a later word too.
        search.setText("Zoe");
        assertTrue("no Zoe", waitFor(() -> list().getAdapter().getCount() == 0));
        search.setText("Ber");
        assertTrue("Berg found", waitFor(() -> list().getAdapter().getCount() == 1));

        tapRow(0);
        assertTrue(vm().getCurrentPage() instanceof ContactsDetailsPage);
        screens.show(NativeTestSupport.desktop());
        // The card names each value with the label above it, in the value's own group.
        assertEquals("Last name: Berg", labelled(R.id.contactDetailsDisplaySurName));
        assertEquals("Mobile phone: +301234", labelled(R.id.contactDetailsMobilePhoneNumber));
        assertEquals("Notes: Met at the fair", labelled(R.id.contactDetailsNotes));
        tapMenu("Edit");
        assertTrue(vm().getCurrentPage() instanceof ContactDetailsEditPage);
        assertEquals("Met at the fair", ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsNotes)).getText().toString());
        ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsMobilePhoneNumber)).setText("+309999");
        tapMenu("Save");
        // Polled on the server's first contact row, which reads +309999 only once the Save has
        // reached the server.
        assertTrue("the server changes it", waitFor(() -> "+309999".equals(server.rows(NativeModules.CONTACTS).get(0).get("MobilePhone"))));
        // A Save that changes only the phone keeps the notes on the server.
        assertEquals("Met at the fair", server.rows(NativeModules.CONTACTS).get(0).get("NotesPlainText"));
        // The device's own table holds the new phone too, so the Save updated the local copy as
        // well as the server.
        assertEquals("+309999", vm().databaseExecuteQuery("DBCgo", "select MobilePhone from D0_11499_DB61 where Id='C1'").get(0).getAsString("MobilePhone"));

        // A new contact: its first name and notes are on its card after Reload.
        vm().backPressed(false);
        settle();
        // Clears the "Ber" filter left from the search above, so the list can show the new contact
        // beside Anna Berg.
        search.setText("");
        tapMenu("New Contact");
        ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsGivenName)).setText("Zoe");
        ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsSurName)).setText("Lind");
        ((EditText) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsNotes)).setText("Call after ten");
        tapMenu("Save");
        assertTrue("the server keeps it", waitFor(() -> server.rows(NativeModules.CONTACTS).size() == 2));
        tapMenu("Reload");
        // Waits for both the count and row 1's label: the new contact is listed after Anna Berg as
        // "Zoe Lind", built from its given name and surname.
        assertTrue("both listed, by name", waitFor(() -> list().getAdapter().getCount() == 2 && "Zoe Lind".equals(listed(1, "ListLabel"))));
        tapRow(1);
        screens.show(NativeTestSupport.desktop());
        assertEquals("First name: Zoe", labelled(R.id.contactDetailsGivenName));
        assertEquals("Notes: Call after ten", labelled(R.id.contactDetailsNotes));

        // A new mail's recipient picker: the "add" icon at the To field's right end.
        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));
        tapApp("Email");
        tapMenu("New email");
        EmailComposePage compose = (EmailComposePage) vm().getCurrentPage();
        EmailAddressTextView to = (EmailAddressTextView) compose.getView().findViewById(R.id.emailComposeToValue);
        to.requestFocus();
        long now = android.os.SystemClock.uptimeMillis();
        // The touch lands at x = getRight() - getPaddingRight(), the inner right edge, and y = the
        // top padding. The page id must then be "recipientselect".
        to.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, to.getRight() - to.getPaddingRight(), to.getPaddingTop(), 0));
        settle();
        assertEquals("recipientselect", vm().getCurrentPage().getId());
        // Two rows, Anna Berg and the Zoe Lind contact saved earlier in this test, so this step
        // depends on that Save.
        assertTrue("own contacts listed", waitFor(() -> list().getAdapter().getCount() == 2));
        tapRow(0);
        // Picking a row returns to the same compose page instance, and Anna's address is the only
        // one in To.
        assertEquals(compose, vm().getCurrentPage());
        assertEquals(java.util.Arrays.asList("anna@example.org"), to.getEmailAddresses());
    }

    @Test
    public void tasksAreListedOpenedEditedAndAdded() {
        // One folder F1 holding one task T1; the task added later must land in F1 as well.
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F1", "_taskParentFolderId", "-1", "_taskFolderName", "Tasks"));
        server.rows(NativeModules.TASKS).add(row("_Id", "T1", "_FolderId", "F1", "_Subject", "Write report", "_Priority", "1", "_IsComplete", "0",
                "hasDueDate", "0", "_BodyText", "Quarterly numbers", "_BodyHTML", "<p>Quarterly numbers</p>", "_Status", "0", "_PercentageComplete", "0",
                "_HasAttachment", "0", "_IsOverdue", "0", "_IsRecurring", "0", "hasStartDate", "0", "hasDateCompleted", "0", "_Owner", "Anna",
                "_DateCompleted", "{dt}1767225600000", "_DueDate", "{dt}1767225600000", "_StartDate", "{dt}1767139200000"));
        tapApp("Tasks");
        assertTrue(vm().getCurrentPage() instanceof TasksMainPage);
        tapMenu("Reload");
        // The Tasks home lists folders, and its single row is F1.
        assertTrue("folders arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());
        tapRow(0);
        TaskListPage tasks = (TaskListPage) vm().getCurrentPage();
        tapMenu("Reload");
        assertTrue("tasks arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());

        tapRow(0);
        TaskDetailsPage details = (TaskDetailsPage) vm().getCurrentPage();
        assertEquals("Write report", ((TextView) details.getView().findViewById(R.id.taskDetailsSubject)).getText().toString());
        tapMenu("Edit");
        TaskAddEditPage form = (TaskAddEditPage) vm().getCurrentPage();
        ((EditText) form.getView().findViewById(R.id.taskCreateSubjectValue)).setText("Write the annual report");
        // The form is saved with its own button rather than a menu item.
        form.getView().findViewById(R.id.taskCreateSaveButton).performClick();
        settle();
        assertTrue("the server changes it", waitFor(() -> "Write the annual report".equals(server.rows(NativeModules.TASKS).get(0).get("_Subject"))));
        // After the edit is saved, the task list that was open before is current again, as the
        // same instance.
        assertEquals(tasks, vm().getCurrentPage());

        tapMenu("New task");
        form = (TaskAddEditPage) vm().getCurrentPage();
        ((EditText) form.getView().findViewById(R.id.taskCreateSubjectValue)).setText("Book the venue");
        form.getView().findViewById(R.id.taskCreateSaveButton).performClick();
        settle();
        assertTrue("the server keeps it", waitFor(() -> server.rows(NativeModules.TASKS).size() == 2));
        // The second server row is the new task, created from inside F1's list, so it carries
        // folder F1.
        assertEquals("F1", server.rows(NativeModules.TASKS).get(1).get("_FolderId"));
        tapMenu("Reload");
        assertTrue("the list shows both", waitFor(() -> list().getAdapter().getCount() == 2));

        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));
        tapApp("Tasks");
        // New folder is opened from the Tasks home; its label text is then checked against the
        // expected instruction.
        tapMenu("New folder");
        screens.show(NativeTestSupport.desktop());
        NativeScreensShowTest.readable((TextView) vm().getCurrentPage().getView().findViewById(R.id.taskCreateFolderSelectorLabel),
                "Type the name of the new folder, then tap its parent folder below");
    }

    @Test
    public void aLocalFileIsUploadedIntoASharedFolderAndListedInUploads() throws Exception {
        // One active subscription "Team"; the shared folder Specs names the subscription's path as
        // its parent.
        server.rows(NativeModules.SUBSCRIPTIONS).add(row("subscriptionid", "S1", "subscriptionname", "Team", "subscriptionpath", "\\\\fs01\\team", "isactive", "1"));
        server.rows(NativeModules.SHARED_FOLDERS).add(row("id", "\\\\fs01\\team\\Specs", "name", "Specs", "type", "0", "parent", "\\\\fs01\\team", "size", "0"));
        // Writes notes.txt in internal storage and registers it with LocalFileIndexer at 8 bytes,
        // the length of "remember", so My files can list it.
        File notes = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root), "notes.txt");
        notes.getParentFile().mkdirs();
        byte[] text = "remember".getBytes("UTF-8");
        try (java.io.OutputStream out = FileSystemOperations.getOutputStream(notes, 0)) {
            out.write(text);
        }
        LocalFileIndexer.getInstance().saveFile(notes.getAbsolutePath(), text.length);

        // Before the upload, Uploads says it has none.
        tapApp("Uploads");
        screens.show(NativeTestSupport.desktop());
        NativeScreensShowTest.readable((TextView) vm().getCurrentPage().getView().findViewById(R.id.fileUploadsListEmptyView), "No pending uploads");
        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));

        // My files: a tap on the file opens its menu; Copy.
        tapApp("Files");
        LocalFoldersContentsPage myFiles = (LocalFoldersContentsPage) vm().getCurrentPage();
        // notes.txt is found by scanning the rows' name column, and the last match is kept.
        int at = -1;
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if ("notes.txt".equals(listed(i, "name"))) at = i;
        ListView rows = list();
        // Lays the list out at 480x800 so its rows exist as child views; the child index is the
        // list position minus the first visible position.
        rows.layout(0, 0, 480, 800);
        myFiles.onListItemClick(rows, rows.getChildAt(at - rows.getFirstVisiblePosition()), at, at);
        settle();
        // Copy from the item's dialog leads to the files home, which is read as the current page
        // below.
        NativeTestSupport.tapDialogItem("Copy");

        // The files home: the shared folders, the shortcut, the remote folder, Paste.
        FilesAndFoldersMainPage home = (FilesAndFoldersMainPage) vm().getCurrentPage();
        int shared = -1;
        // The shared-folders entry is found by its type column rather than a fixed position.
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if ("sharedfolders".equals(listed(i, "type"))) shared = i;
        tapRow(shared);
        assertTrue(vm().getCurrentPage() instanceof SharedFoldersMainPage);
        // One shortcut row is awaited before it is tapped.
        assertTrue("shortcuts arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());
        tapRow(0);
        SharedFoldersContentsPage team = (SharedFoldersContentsPage) vm().getCurrentPage();
        // One row, the seeded Specs folder.
        assertTrue("the folder's contents arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        screens.show(NativeTestSupport.desktop());
        // Paste uploads the copied file to the share and returns to the My files page it was
        // copied from.
        team.getView().findViewById(R.id.sharedFoldersPasteButton).performClick();
        settle();
        assertEquals(myFiles, vm().getCurrentPage());
        assertTrue("the file reaches the share", waitFor(() -> server.rows(NativeModules.SHARED_FILES).size() == 1));
        assertEquals("notes.txt", server.rows(NativeModules.SHARED_FILES).get(0).get("name"));

        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));
        tapApp("Uploads");
        FileUploadProgressPage uploads = (FileUploadProgressPage) vm().getCurrentPage();
        ListView uploaded = (ListView) uploads.getView().findViewById(R.id.fileUploadList);
        // Exactly one upload; this holds only because stop() clears the upload manager after each
        // test.
        assertEquals(1, uploaded.getAdapter().getCount());
        screens.show(NativeTestSupport.desktop());
        // The row view is built straight from the adapter, since no layout pass has made it a
        // child of the list.
        View row = uploaded.getAdapter().getView(0, null, uploaded);
        assertTrue(((TextView) row.findViewById(R.id.fileNameText)).getText().toString().contains("notes.txt"));

        // Back in the share, the file is renamed from its menu: the dialog offers the name without its extension and
        // the new name keeps it.
        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));
        // The share is reached again from Subscriptions; shared keeps its earlier value if no row
        // has type "sharedfolders".
        tapApp("Subscriptions");
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if ("sharedfolders".equals(listed(i, "type"))) shared = i;
        tapRow(shared);
        assertTrue("shortcuts arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        tapRow(0);
        // Two rows now: Specs and the uploaded notes.txt.
        assertTrue("the folder and the file arrive", waitFor(() -> list().getAdapter().getCount() == 2));
        screens.show(NativeTestSupport.desktop());
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if ("notes.txt".equals(listed(i, "name"))) at = i;
        rows = list();
        rows.layout(0, 0, 480, 800);
        ((SharedFoldersContentsPage) vm().getCurrentPage()).onListItemClick(rows, rows.getChildAt(at - rows.getFirstVisiblePosition()), at, at);
        settle();
        NativeTestSupport.tapDialogItem("Rename");
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText newName = (EditText) rename.findViewById(R.id.sharedFoldersRenameItemNewName);
        // The field is prefilled with the name without ".txt", and the typed "notes-2027" comes
        // back from the server as notes-2027.txt.
        assertEquals("notes", newName.getText().toString());
        newName.setText("notes-2027");
        rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("the server renames the file", waitFor(() -> "notes-2027.txt".equals(server.rows(NativeModules.SHARED_FILES).get(0).get("name"))));
    }

    @Test
    public void settingsShowTheAdvancedScreensAndTheContactsSync() {
        tapApp("Settings");
        // The Settings tile starts an activity, which is read from the desktop's shadow rather
        // than from the VM's pages.
        Intent open = shadowOf(NativeTestSupport.desktop()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // StartScreens.start launches SettingsActivity from that Intent, so its preferences can be
        // looked up.
        PreferenceActivity settings = StartScreens.start(SettingsActivity.class, open);
        screens.show(settings);
        // Each key must exist, and the key is the failure message.
        for (String key : new String[] { "settings_pref_advanced_email", "settings_pref_advanced_messages", "settings_pref_advanced_folders", "settings_pref_sync" })
            assertNotNull(key, settings.findPreference(key));
        assertTrue(settings.findPreference("settings_pref_advanced_email").isEnabled());
    }

    @Test
    public void theInboxBadgeRisesAndASharedCardIsWrittenInTheAppsOwnMail() {
        tapApp("Email");
        tapMenu("Reload");
        assertTrue("folders arrive", waitFor(() -> list().getAdapter().getCount() == 2));
        tapRow(0);
        tapMenu("Reload");
        assertTrue("mail arrives", waitFor(() -> list().getAdapter().getCount() == 1));
        tapMenu(NativeTestSupport.desktop().getString(R.string.HOME_PAGE_MENU_CAPTION));
        // The badge must show "1" for the one unread message and be visible; both are polled
        // together.
        assertTrue("the badge rises", waitFor(() -> {
            TextView badge = (TextView) NativeTestSupport.cell("Email").findViewById(R.id.badge);
            return "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
        }));
        screens.show(NativeTestSupport.desktop());

        tapApp("Contacts");
        tapMenu("Reload");
        assertTrue("contacts arrive", waitFor(() -> list().getAdapter().getCount() == 1));
        tapRow(0);
        // Share card opens an EmailComposePage in the app's own mail.
        tapMenu(NativeTestSupport.desktop().getString(R.string.shareCard));
        assertTrue(vm().getCurrentPage() instanceof EmailComposePage);
    }
}
