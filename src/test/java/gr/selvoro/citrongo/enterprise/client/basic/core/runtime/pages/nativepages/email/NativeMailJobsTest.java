/*
 * Exercises the mail pages' longer jobs against a local test server: downloading an attachment,
 * opening an attached mail in the app's viewer, moving a message to another folder, a cancelled
 * delete, marking, flagging and deleting several messages, picking a recipient from contacts, and
 * writing in the HTML editor. setUp declares the mail, folder, attachment and contact tables and
 * seeds an inbox and an archive folder, one read inbox message, and one attachment with its bytes.
 * Most tests start with openMessage or compose, which drive the pages from the folders action. The
 * HTML editor test runs the editor asset's script in Rhino through HtmlEditorPage and replays by
 * hand what the page asks the WebView to run.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.PopupMenu;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.NativeModules;
import standin.server.StandInServer;

/**
 * Mail: an attachment downloaded from the server, a message moved to another folder, a recipient
 * picked from the contacts, a message written in the HTML editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMailJobsTest {

    /**
     * Started in setUp and stopped in tearDown; tests add to or change its row lists before
     * opening pages, since the pages read them only on Reload.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // Besides the mail tables this declares a contacts table with the columns the picker test
        // inserts, plus EmailAddress2.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "EmailFolders_11499_" },
                "D0_11499_DB64:" + NativeEmailTest.FOLDER_COLUMNS, "D0_11499_DB1:" + NativeEmailTest.MAIL_COLUMNS,
                "D0_11499_DB54:" + NativeEmailTest.MAIL_COLUMNS, "D0_11499_DB118:EmailId,Name,Size,Id", "D0_11499_DB67:EmailId,Name,Size,Id",
                "D0_11499_DB61:Id,DisplayName,GivenName,EmailAddress1,EmailAddress2,ListLabel,GAL,isSuggested"));
        // Two folders: the inbox at position 0 and the archive at position 1, which the move tests
        // choose by clicking row 1.
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "INBOX", "ParentFolderID", "-1", "FolderName", "Inbox", "UnreadMessages", "0",
                "FolderType", "1", "isPush", "1", "OrderNo", "1", "isinbox", "1", "CanMoveEmail", "1", "UserEmailAddress", "me@example.org"));
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "ARCHIVE", "ParentFolderID", "-1", "FolderName", "Archive", "UnreadMessages", "0",
                "FolderType", "0", "isPush", "0", "OrderNo", "2", "isinbox", "0", "CanMoveEmail", "1", "UserEmailAddress", "me@example.org"));
        // Already read and with one attachment; the several-messages test relies on this one being
        // read while the message it adds is not.
        server.rows(NativeModules.INBOX).add(row("Id", "M1", "FolderId", "INBOX", "Subject", "Budget", "_From", "Anna Berg", "_FromEmail", "anna@example.org",
                "_To", "Me", "_ToEmail", "me@example.org", "_Body", "Numbers attached", "_BodyText", "Numbers attached", "_BodyHTML", "<p>Numbers attached</p>",
                "_Read", "1", "HasAttachment", "1", "AttachmentsCount", "1", "isInDrafts", "0", "isInSent", "0", "isReplied", "0", "isForwarded", "0",
                "isMeetingRequest", "0", "Importance", "1", "followUpStatus", "0", "FolderType", "1", "MailType", "1", "DateReceived", "{dt}1767225600000"));
        // The attachment's bytes reach the server Base64-encoded in ByteArray; Size 9 is the byte
        // length of the nine-character text 1,2,3,4,5.
        server.rows(NativeModules.INBOX_ATTACHMENTS).add(row("EmailId", "M1", "Name", "numbers.txt", "Size", "9", "Id", "A1",
                "ByteArray", Base64.getEncoder().encodeToString("1,2,3,4,5".getBytes("UTF-8"))));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /** Folders, the inbox from the server, then its only message. */
    static EmailDetailsPage openMessage() {
        vm().executeAction("Menu_1_", "cgo:openPage(EmailFolders_11499_)", null);
        settle();
        final EmailFolderListPage folders = (EmailFolderListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // Both seeded folders must be listed before row 0, the inbox, is opened.
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 2));
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        final EmailsListPage inbox = (EmailsListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // The inbox must hold exactly one message, so a test that adds an inbox row before calling
        // this fails here.
        assertTrue("mail arrives", waitFor(() -> inbox.getListView().getAdapter().getCount() == 1));
        inbox.onListItemClick(inbox.getListView(), null, 0, 0);
        settle();
        return (EmailDetailsPage) vm().getCurrentPage();
    }

    @Test
    public void attachmentIsDownloadedIntoDownloads() throws Exception {
        EmailDetailsPage message = openMessage();
        // The expander on the details page opens a separate attachments page, which is filled by
        // its own Reload.
        message.getView().findViewById(R.id.emailDetailsAttachmentsHeaderExpander).performClick();
        settle();
        final EmailAttachmentsPage attachments = (EmailAttachmentsPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // The row's action button exists only once an attachment row has been built, so finding it
        // marks the list as loaded.
        assertTrue("the attachment is listed", waitFor(() -> attachments.getView().findViewById(R.id.action) != null));

        attachments.getView().findViewById(R.id.action).performClick();
        // The action button shows a popup; calling the latest popup's item listener with the
        // Download item stands in for a tap on it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem download = popup.getMenu().findItem(R.id.action_attachemnt_download);
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(download);

        // The file is expected in the Downloads storage path under the attachment's own name.
        final File saved = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "numbers.txt");
        // Indexed once it is written whole.
        assertTrue("the file is downloaded", waitFor(() -> gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer.getInstance().containsFile(saved.getAbsolutePath())));
        // Read back through FileSystemOperations, the way the app stores files, then decoded as
        // UTF-8 and compared with the seeded text.
        assertEquals("1,2,3,4,5", org.apache.commons.io.IOUtils.toString(FileSystemOperations.readFile(saved), "UTF-8"));
    }

    /** "Download and open" on a mail attached to a mail: the file is handed to the app's own viewer for it. */
    @Test
    public void attachedMailIsOpenedInTheMailViewer() throws Exception {
        // A minimal mail: three header lines, a blank line and a body, each line ended by CRLF;
        // its length is sent as Size.
        String eml = "From: anna@example.org\r\nTo: me@example.org\r\nSubject: Minutes\r\n\r\nAll agreed.\r\n";
        // The seeded text attachment is removed so this mail is the message's only attachment, and
        // the single action button found below belongs to it.
        server.rows(NativeModules.INBOX_ATTACHMENTS).clear();
        server.rows(NativeModules.INBOX_ATTACHMENTS).add(row("EmailId", "M1", "Name", "minutes.eml", "Size", String.valueOf(eml.length()), "Id", "A2",
                "ByteArray", Base64.getEncoder().encodeToString(eml.getBytes("UTF-8"))));
        EmailDetailsPage message = openMessage();
        message.getView().findViewById(R.id.emailDetailsAttachmentsHeaderExpander).performClick();
        settle();
        final EmailAttachmentsPage attachments = (EmailAttachmentsPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("the attachment is listed", waitFor(() -> attachments.getView().findViewById(R.id.action) != null));

        attachments.getView().findViewById(R.id.action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem open = popup.getMenu().findItem(R.id.action_attachemnt_download_and_open);
        // The download-and-open item must be visible for this kind of attachment before it is
        // clicked.
        assertTrue(open.isVisible());
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(open);

        // Downloaded, then handed on (through the app's file-open receiver) to its file viewer.
        final org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        final String fileViewer = gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity.class.getName();
        // A one-element array lets the lambda keep the intent it took, since a lambda cannot
        // assign a local variable.
        final android.content.Intent[] viewer = new android.content.Intent[1];
        // Each time the condition is checked it takes the next started activity, dropping any that
        // do not target the file viewer class.
        assertTrue("the viewer is started", waitFor(() -> (viewer[0] = app.getNextStartedActivity()) != null && fileViewer.equals(viewer[0].getComponent().getClassName())));
        // The viewer activity is built and set up by hand with that intent, since Robolectric does
        // not launch started activities; the services it starts are read next.
        org.robolectric.Robolectric.buildActivity(gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity.class, viewer[0]).setup();
        android.content.Intent mailViewer;
        // Started services are drained in order until one targets EmlService; a null ends the loop
        // when none is left.
        do {
            mailViewer = app.getNextStartedService();
        } while (mailViewer != null && !gr.selvoro.citrongo.enterprise.client.basic.core.services.eml.EmlService.class.getName().equals(mailViewer.getComponent().getClassName()));
        assertTrue("the mail viewer is started", mailViewer != null);
        // The service's path extra names the downloaded file, which must keep the attachment's
        // name and hold exactly the mail text.
        File opened = new File(mailViewer.getStringExtra("path"));
        assertEquals("minutes.eml", opened.getName());
        assertEquals(eml, org.apache.commons.io.IOUtils.toString(FileSystemOperations.readFile(opened), "UTF-8"));
    }

    @Test
    public void messageIsMovedToTheChosenFolder() {
        // The details page is left current, so its Move to folder menu item opens the folder
        // picker.
        openMessage();
        NativeTestSupport.tapMenu("Move to folder");
        final EmailFolderListPage picker = (EmailFolderListPage) vm().getCurrentPage();
        // The picker reuses the folder list page under the id folderselection.
        assertEquals("folderselection", picker.getId());
        assertTrue("folders listed", waitFor(() -> picker.getListView().getAdapter().getCount() == 2));
        // Row 1 is the archive folder; choosing it brings up a confirmation dialog.
        picker.onListItemClick(picker.getListView(), null, 1, 1);
        settle();
        // "Move selected email to folder 'Archive'?"
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The server moves the row from its inbox list into its other-folders list with FolderId
        // set to the archive, and the local mail table must end up empty too.
        assertTrue("the server moves it", waitFor(() -> server.rows(NativeModules.OTHER_FOLDERS_MAIL).size() == 1));
        assertEquals("ARCHIVE", server.rows(NativeModules.OTHER_FOLDERS_MAIL).get(0).get("FolderId"));
        assertTrue(server.rows(NativeModules.INBOX).isEmpty());
        assertEquals("[]", vm().databaseExecuteQuery("DBCgo", "select Id from D0_11499_DB1").toString());
    }

    /** A delete that is cancelled, then a move: the message is moved, and not deleted. */
    @Test
    public void cancelledDeleteThenMoveOnlyMoves() {
        openMessage();
        NativeTestSupport.tapMenu("Delete");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // After the cancelled delete the same details page must still offer the move.
        NativeTestSupport.tapMenu("Move to folder");
        final EmailFolderListPage picker = (EmailFolderListPage) vm().getCurrentPage();
        assertTrue("folders listed", waitFor(() -> picker.getListView().getAdapter().getCount() == 2));
        picker.onListItemClick(picker.getListView(), null, 1, 1);
        settle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("the server moves it", waitFor(() -> server.rows(NativeModules.OTHER_FOLDERS_MAIL).size() == 1));
        // Settled again after the move so that work the earlier delete might have queued has had
        // its turn before the log is scanned.
        settle();
        // Every logged request is checked, under the log's lock, for the method name this test
        // treats as the delete call.
        synchronized (server.received) {
            for (StandInServer.Request request : server.received)
                assertTrue("no delete is sent", !"D0_11499_DB7_5".equals(request.param("cgo.m")));
        }
        // Read again after the scan: still one moved row, so the move was not sent twice.
        assertEquals(1, server.rows(NativeModules.OTHER_FOLDERS_MAIL).size());
    }

    /** Two messages (one read, one not) chosen together: marked, flagged, then deleted, on the server and locally. */
    @Test
    public void severalMessagesAreMarkedFlaggedAndDeleted() {
        // A second, unread message with a later DateReceived, so the two selected messages mix a
        // read and an unread one.
        server.rows(NativeModules.INBOX).add(row("Id", "M2", "FolderId", "INBOX", "Subject", "Lunch", "_From", "Bo", "_FromEmail", "bo@example.org",
                "_Read", "0", "HasAttachment", "0", "AttachmentsCount", "0", "isInDrafts", "0", "isInSent", "0", "isReplied", "0", "isForwarded", "0",
                "isMeetingRequest", "0", "Importance", "1", "followUpStatus", "0", "FolderType", "1", "MailType", "1", "DateReceived", "{dt}1767229200000"));
        // openMessage is not used because it expects exactly one message; folders and inbox are
        // opened step by step here to wait for two.
        vm().executeAction("Menu_1_", "cgo:openPage(EmailFolders_11499_)", null);
        settle();
        final EmailFolderListPage folders = (EmailFolderListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 2));
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        final EmailsListPage inbox = (EmailsListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("mail arrives", waitFor(() -> inbox.getListView().getAdapter().getCount() == 2));

        // Actions switches the inbox into multiple selection, showing the select-all box and the
        // action buttons.
        NativeTestSupport.tapMenu("Actions");
        android.widget.CheckBox all = (android.widget.CheckBox) inbox.getView().findViewById(R.id.emailListMultipleActionSelectAll);
        android.widget.Button mark = (android.widget.Button) inbox.getView().findViewById(R.id.emailListMultipleActionMarkReadUnreadButton);
        // performClick toggles the box; from unchecked it checks it and chooses both messages.
        all.performClick();
        // One of them is read, so both are marked unread.
        assertEquals("Mark as Unread", mark.getText().toString());
        mark.performClick();
        // Both server rows and both local rows must show _Read 0, so the change reached the server
        // and was applied locally.
        assertTrue("marked unread", waitFor(() -> "0".equals(server.rows(NativeModules.INBOX).get(0).get("_Read")) && "0".equals(server.rows(NativeModules.INBOX).get(1).get("_Read"))
                && vm().databaseExecuteQuery("DBCgo", "select Id from D0_11499_DB1 where _Read='0'").size() == 2));

        // Both messages are chosen again before each further action.
        selectAll(all);
        inbox.getView().findViewById(R.id.emailListMultipleActionFlagUnflagButton).performClick();
        // The test expects followUpStatus 2 on a flagged message, on both server rows and in both
        // local rows.
        assertTrue("flagged", waitFor(() -> "2".equals(server.rows(NativeModules.INBOX).get(0).get("followUpStatus")) && "2".equals(server.rows(NativeModules.INBOX).get(1).get("followUpStatus"))
                && vm().databaseExecuteQuery("DBCgo", "select Id from D0_11499_DB1 where followUpStatus='2'").size() == 2));

        selectAll(all);
        inbox.getView().findViewById(R.id.emailListMultipleActionDeleteButton).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed in a dialog; it counts as done when the server's inbox is empty
        // and the list shows no rows.
        assertTrue("deleted", waitFor(() -> server.rows(NativeModules.INBOX).isEmpty() && inbox.getListView().getAdapter().getCount() == 0));
        assertEquals("[]", vm().databaseExecuteQuery("DBCgo", "select Id from D0_11499_DB1").toString());
    }

    /** Checks the select-all box afresh once the previous action has cleared the choice. */
    private static void selectAll(android.widget.CheckBox all) {
        // Unchecking first makes the click below always a check, whatever state the box was left
        // in.
        all.setChecked(false);
        all.performClick();
        settle();
    }

    /** A new message from the folders page. */
    static EmailComposePage compose() {
        // Opens the folders page without reloading it; New email is a menu item there, so no
        // server rows are needed.
        vm().executeAction("Menu_1_", "cgo:openPage(EmailFolders_11499_)", null);
        settle();
        NativeTestSupport.tapMenu("New email");
        return (EmailComposePage) vm().getCurrentPage();
    }

    @Test
    public void contactPickerPutsTheRecipientInTheToField() {
        // The contact is written straight into the local contacts table, not to the server, so the
        // picker can list it without a Reload.
        vm().databaseExecuteSQL("DBCgo", "insert into D0_11499_DB61 (Id, DisplayName, GivenName, EmailAddress1, ListLabel, GAL, isSuggested) "
                + "values ('C1', 'Zoe Lind', 'Zoe', 'zoe@example.org', 'Zoe Lind', '0', '0')");
        EmailComposePage compose = compose();
        EmailAddressTextView to = (EmailAddressTextView) compose.getView().findViewById(R.id.emailComposeToValue);
        to.requestFocus();
        // The "add" icon at the field's right end opens the picker.
        long now = android.os.SystemClock.uptimeMillis();
        // A touch-down at x = getRight minus the right padding and y = the top padding is where
        // the field checks for its add icon; the field's own touch handler is called directly.
        to.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, to.getRight() - to.getPaddingRight(), to.getPaddingTop(), 0));
        settle();
        final gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage picker =
                (gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage) vm().getCurrentPage();
        // The picker is the contacts list page under the id recipientselect.
        assertEquals("recipientselect", picker.getId());
        assertTrue("contacts listed", waitFor(() -> picker.getListView().getAdapter().getCount() == 1));

        picker.onListItemClick(picker.getListView(), null, 0, 0);
        settle();
        // Picking a contact returns to the same compose page, whose To field then holds only that
        // contact's address.
        assertEquals(compose, vm().getCurrentPage());
        assertEquals(java.util.Arrays.asList("zoe@example.org"), to.getEmailAddresses());
    }

    @Test
    public void htmlEditorWritesTheBodyThatIsSent() throws Exception {
        // The setting and the server's switch (UDV cgoudvv29) that turn the HTML editor on.
        gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider.getSettingsPreferences(NativeTestSupport.desktop(), "AppData", 0)
                .edit().putBoolean("settings_pref_email_html_editor", true).commit();
        // The UDV variable is set to 1 before compose opens, so both switches are on when the page
        // decides how to show the body; the signature set next is what the editor is expected to
        // show.
        gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool.getInstance().addGlobalVariable(
                gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableNames.Udv.Namespace, "D11499_UDV.cgoudvv29", "1");
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance().setEmailSignature("Regards,\nMe");
        EmailComposePage compose = compose();
        // With both switches on, the body is a WebView that loads the editor asset.
        android.webkit.WebView editor = (android.webkit.WebView) compose.getView().findViewById(R.id.emailHtmlBody);
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(editor);
        assertEquals("file:///android_asset/html_editor.html", web.getLastLoadedUrl());

        // The asset's script, run as the WebView runs it, with the page's bridge object.
        HtmlEditorPage page = new HtmlEditorPage(web.getJavascriptInterface("AndroidFunction"));
        // The end of the page load is reported by hand through the page's WebViewClient; what the
        // page then asks the WebView to run is left as the last loaded URL and run by page.run.
        web.getWebViewClient().onPageFinished(editor, web.getLastLoadedUrl());
        settle();
        page.run(web.getLastLoadedUrl());
        // Room to write, then the signature with its line breaks as HTML.
        assertTrue(page.html(), page.html().startsWith("<br><br>") && page.html().contains("Regards,<br>Me"));

        EmailAddressTextView to = (EmailAddressTextView) compose.getView().findViewById(R.id.emailComposeToValue);
        // The address is typed and then validated before send reads the To field.
        to.append("bob@example.org");
        to.performValidation();
        // Writes the editor area as typing would: the bold text goes before the content the script
        // already put there.
        page.type("<b>Hello</b>" + page.html());
        NativeTestSupport.tapMenu(NativeTestSupport.desktop().getString(R.string.action_send_email));
        // Send leaves a javascript: URL as the last load; running it lets the script pass the
        // editor's content back through the bridge for the message.
        page.run(web.getLastLoadedUrl());
        assertTrue("the message reaches the server", waitFor(() -> !server.rows(NativeModules.SENT).isEmpty()));
        // txtBody_11499_ holds the body; it must have the typed text followed by the two breaks,
        // and the signature with its line break as HTML.
        String body = server.rows(NativeModules.SENT).get(0).get("txtBody_11499_");
        assertTrue(body, body.contains("<b>Hello</b><br><br>") && body.contains("Regards,<br>Me"));
    }

    /** src/main/assets/html_editor.html's script in a JavaScript engine, its editable area a plain object. */
    static final class HtmlEditorPage {
        /**
         * Context.enter binds the context to the current thread, so each page object must be used
         * on the thread that built it.
         */
        private final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        /**
         * Only the standard JavaScript objects exist in this scope; there are no browser globals,
         * so document and editorArea are defined by hand below.
         */
        private final org.mozilla.javascript.Scriptable scope = cx.initStandardObjects();

        HtmlEditorPage(Object bridge) throws Exception {
            // Optimization level -1 makes Rhino interpret the script instead of compiling it to
            // classes.
            cx.setOptimizationLevel(-1);
            // The path is relative to the working directory, so the test must run from the module
            // root.
            String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/html_editor.html")), "UTF-8");
            // Takes the text between the first <script> and the first </script>; 8 is the length
            // of <script>, so only the first plain script block is read.
            String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
            // Exposes the bridge under the name the script uses to call back into the page.
            org.mozilla.javascript.ScriptableObject.putProperty(scope, "AndroidFunction", org.mozilla.javascript.Context.javaToJS(bridge, scope));
            // A minimal DOM: getElementById returns the editor object only for id editor and null
            // for any other id, and focus does nothing.
            cx.evaluateString(scope, "var editorArea = { innerHTML: '', focus: function() {} };"
                    + "var document = { getElementById: function(id) { return id == 'editor' ? editorArea : null; } };", "dom", 1, null);
            // Runs the asset's script last, so its top-level code finds document and
            // AndroidFunction already defined.
            cx.evaluateString(scope, script, "html_editor.html", 1, null);
        }

        /** What the page asked the WebView to run ("javascript:f()"). */
        void run(String url) {
            // Fails if the last load is not a javascript: URL, for example when it is still the
            // asset page itself.
            assertTrue(url, url.startsWith("javascript:"));
            // The code after the prefix runs in the same scope, with the URL as the source name in
            // any error.
            cx.evaluateString(scope, url.substring("javascript:".length()), url, 1, null);
        }

        void type(String html) {
            // Sets innerHTML on the minimal element directly, as typing into the editable area
            // would change it.
            org.mozilla.javascript.ScriptableObject.putProperty((org.mozilla.javascript.Scriptable) scope.get("editorArea", scope), "innerHTML", html);
        }

        String html() {
            // Reads innerHTML back and converts it with Context.toString, so a JavaScript string
            // comes back as a Java String.
            return org.mozilla.javascript.Context.toString(((org.mozilla.javascript.Scriptable) scope.get("editorArea", scope)).get("innerHTML", scope));
        }
    }
}
