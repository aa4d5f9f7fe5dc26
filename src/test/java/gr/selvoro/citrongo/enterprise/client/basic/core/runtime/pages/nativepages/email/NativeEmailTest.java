/*
 * Runs one mail round trip against a local test server: the folder list, the inbox, a message's
 * details, and a reply whose address and text the server receives. setUp declares the folder, mail
 * and attachment tables the mail pages use, then seeds two folders and one unread inbox message.
 * Each step reaches the next page by calling the list's click handler for row 0 and reading the
 * current page. The list pages are filled by tapping Reload, so each reload is waited on before
 * its rows are read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Mail: folders, the inbox, a message, and a reply sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class NativeEmailTest {

    /**
     * Column list shared by both mail tables declared in setUp; NativeMailJobsTest builds the same
     * tables from it.
     */
    static final String MAIL_COLUMNS = "_BCC,_BCCEmail,_Body,_BodyText,_BodyTextSnippet,_BodyHTML,_CC,_CCEmail,_To,_ToEmail,_From,_FromEmail,_ToEncoded,_CCEncoded,_Read,FolderId,Id,Subject,HasAttachment,AttachmentsInfo,isInDrafts,isInSent,isReplied,isForwarded,isMeetingRequest,Importance,AttachmentsCount,followUpStatus,FolderType,MailType,AssociatedAppointmentId,followUpStart,followUpEnd,followUpCompletedTime,DateReceived";
    /**
     * Columns of the folder table, the same ten keys each seeded folder row carries.
     */
    static final String FOLDER_COLUMNS = "FolderID,ParentFolderID,FolderName,UnreadMessages,FolderType,isPush,OrderNo,isinbox,CanMoveEmail,UserEmailAddress";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // One page and five tables: the two mail tables share one column list, and the two
        // attachment tables carry only EmailId, Name, Size and Id.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "EmailFolders_11499_" },
                "D0_11499_DB64:" + FOLDER_COLUMNS, "D0_11499_DB1:" + MAIL_COLUMNS, "D0_11499_DB54:" + MAIL_COLUMNS,
                "D0_11499_DB118:EmailId,Name,Size,Id", "D0_11499_DB67:EmailId,Name,Size,Id"));
        // row takes alternating keys and values; the test expects this folder first in the list,
        // ahead of the one with OrderNo 2.
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "INBOX", "ParentFolderID", "-1", "FolderName", "Inbox", "UnreadMessages", "1",
                "FolderType", "1", "isPush", "1", "OrderNo", "1", "isinbox", "1", "CanMoveEmail", "1", "UserEmailAddress", "me@example.org"));
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "SENT", "ParentFolderID", "-1", "FolderName", "Sent Items", "UnreadMessages", "0",
                "FolderType", "2", "isPush", "0", "OrderNo", "2", "isinbox", "0", "CanMoveEmail", "1", "UserEmailAddress", "me@example.org"));
        // The one inbox message, unread and without attachments; its sender address, not the
        // display name, is what the reply must put in To.
        server.rows(NativeModules.INBOX).add(row("Id", "M1", "FolderId", "INBOX", "Subject", "Budget", "_From", "Anna Berg", "_FromEmail", "anna@example.org",
                "_To", "Me", "_ToEmail", "me@example.org", "_CC", "", "_CCEmail", "", "_BCC", "", "_BCCEmail", "",
                "_Body", "Numbers attached", "_BodyText", "Numbers attached", "_BodyTextSnippet", "Numbers attached", "_BodyHTML", "<p>Numbers attached</p>",
                "_Read", "0", "HasAttachment", "0", "AttachmentsCount", "0", "isInDrafts", "0", "isInSent", "0", "isReplied", "0", "isForwarded", "0",
                "isMeetingRequest", "0", "Importance", "1", "followUpStatus", "0", "FolderType", "1", "MailType", "1", "DateReceived", "{dt}1767225600000"));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    @Test
    public void foldersInboxMessageAndReply() {
        vm().executeAction("Menu_1_", "cgo:openPage(EmailFolders_11499_)", null);
        settle();
        final EmailFolderListPage folders = (EmailFolderListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // Two folders were seeded, so the reload counts as done when the adapter holds two.
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 2));
        assertEquals("Inbox", ((ContentValues) folders.getListView().getAdapter().getItem(0)).getAsString("FolderName"));

        // Position 0 is the inbox folder, so this opens the inbox message list.
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        final EmailsListPage inbox = (EmailsListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("mail arrives", waitFor(() -> inbox.getListView().getAdapter().getCount() == 1));

        inbox.onListItemClick(inbox.getListView(), null, 0, 0);
        settle();
        EmailDetailsPage message = (EmailDetailsPage) vm().getCurrentPage();
        assertEquals("Budget", ((TextView) message.getView().findViewById(R.id.emailDetailsSubject)).getText().toString());
        // The check needs only the name somewhere in the sender field, so other text around it
        // does not fail it.
        assertTrue(((TextView) message.getView().findViewById(R.id.emailDetailsFromValue)).getText().toString().contains("Anna Berg"));

        NativeTestSupport.tapMenu("Reply");
        EmailComposePage compose = (EmailComposePage) vm().getCurrentPage();
        EmailAddressTextView to = (EmailAddressTextView) compose.getView().findViewById(R.id.emailComposeToValue);
        // Reply fills To from the message's sender address, not its display name.
        assertEquals("anna@example.org", to.getEmailAddresses().get(0));
        EditText body = (EditText) compose.getView().findViewById(R.id.emailComposeBody);
        // Inserting at 0 puts the new text before anything the reply already put in the body.
        body.getText().insert(0, "Thanks, Anna.");

        NativeTestSupport.tapMenu(NativeTestSupport.desktop().getString(R.string.action_send_email));
        // The send is checked only on the server's sent list; the row is searched as one string,
        // so the test does not depend on which fields hold the recipient and the text.
        assertTrue("the reply reaches the server", waitFor(() -> !server.rows(NativeModules.SENT).isEmpty()));
        Map<String, String> sent = server.rows(NativeModules.SENT).get(0);
        assertTrue(sent.toString(), sent.toString().contains("anna@example.org"));
        assertTrue(sent.toString(), sent.toString().contains("Thanks, Anna."));
    }
}
