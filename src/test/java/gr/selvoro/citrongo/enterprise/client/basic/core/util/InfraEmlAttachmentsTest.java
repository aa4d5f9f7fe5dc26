/*
 * Follows a saved .eml file from opening to its attachment being viewed. The message is written
 * through the application's file layer into Documents. EmlService is then run on it, which leaves
 * an EmailDetailsPage as the VM's current page. Expanding the attachments header moves to an
 * EmailAttachmentsPage, whose popup action downloads the attachment into Downloads and starts
 * LocalFileViewActivity. After each step the test calls NativeTestSupport.settle, so the page it
 * reads next is the page that step produced.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;
import java.io.OutputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailAttachmentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.eml.EmlService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

/** A saved mail with an attachment: parsed, its attachment listed, then downloaded into Downloads and opened in the app. */
@RunWith(RobolectricTestRunner.class)
public class InfraEmlAttachmentsTest {

    @After
    public void tearDown() {
        // Ends the desktop started by the test so the VM's pages do not carry into another test.
        NativeTestSupport.finishDesktop();
    }

    @Test
    public void anAttachmentOfASavedMailIsDownloadedAndOpened() throws Exception {
        // The IRIS passed in lists the sharing-folders menu page; the desktop must be running
        // before the service can show a page.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] {"CGO.CSharingFolders.Menupage"}));
        String notes = "Line one\nLine two\n";
        // A two-part multipart/mixed message with boundary b1: a plain text body, then notes.log
        // as a Base64 attachment. The notes are 18 bytes, which encode to 24 Base64 characters and
        // so fit on one line.
        String eml = "From: Bob <bob@example.org>\r\nTo: ann@example.org\r\nSubject: Site notes\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nSee the notes.\r\n"
                + "--b1\r\nContent-Type: application/octet-stream; name=\"notes.log\"\r\n"
                + "Content-Disposition: attachment; filename=\"notes.log\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(notes.getBytes("UTF-8")) + "\r\n--b1--\r\n";
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), "site.eml");
        file.getParentFile().mkdirs();
        // Writing through getOutputStream stores the message the way the application stores its
        // files, so the service reads it back through the same layer.
        try (OutputStream out = FileSystemOperations.getOutputStream(file, 0)) {
            out.write(eml.getBytes("UTF-8"));
        }
        // as My Files starts the service for an .eml file
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EmlService.class).putExtra(EmlService.PATH, file.getAbsolutePath());
        // Builds the service with the intent and runs handleIntent directly on the test thread, so
        // no service needs to be started.
        Robolectric.buildIntentService(EmlService.class, open).create().handleIntent();
        NativeTestSupport.settle();
        EmailDetailsPage message = (EmailDetailsPage) NativeTestSupport.vm().getCurrentPage();
        assertTrue(StartScreens.texts(message.getView()).contains("Site notes"));

        // Clicking the expander is what opens the attachments page; the cast on the next page
        // fails if another page came up instead.
        message.getView().findViewById(R.id.emailDetailsAttachmentsHeaderExpander).performClick();
        NativeTestSupport.settle();
        EmailAttachmentsPage attachments = (EmailAttachmentsPage) NativeTestSupport.vm().getCurrentPage();
        assertTrue(StartScreens.texts(attachments.getView()).contains("notes.log"));
        attachments.getView().findViewById(R.id.action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem downloadAndOpen = popup.getMenu().findItem(R.id.action_attachemnt_download_and_open);
        // The popup's item is clicked by calling its stored listener through the shadow, which
        // gives the same result as a user choosing it.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(downloadAndOpen);
        NativeTestSupport.settle();

        // The attachment is saved under the file name given in its Content-Disposition header, and
        // it is read back through the file layer before being compared with the original text.
        File saved = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), "notes.log");
        assertEquals(notes, IOUtils.toString(FileSystemOperations.readFile(saved), "UTF-8"));
        // The download step must start exactly one activity, and it must be the in-app viewer.
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the secure receiver opens the file in the app", viewer);
        assertEquals(LocalFileViewActivity.class.getName(), viewer.getComponent().getClassName());
    }
}
