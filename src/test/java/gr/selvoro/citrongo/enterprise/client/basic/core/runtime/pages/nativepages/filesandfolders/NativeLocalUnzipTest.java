/*
 * Writes a small zip into the internal storage root. The first test goes from the local folders
 * page through the row's menu to its Unzip item, then runs the UnzipService the page started and
 * checks the extracted file on disk, in LocalFileIndexer and by content. The second test builds a
 * damaged archive, starts the service directly with a folder path and a file name, and looks for
 * the error notification it posts. Robolectric records started services without running them, so
 * each test runs the service itself through buildIntentService and handleIntent.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.zipService.UnzipService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** "My Files": a zip file tapped, "Unzip" chosen; its contents land in a folder beside it. */
@RunWith(RobolectricTestRunner.class)
public class NativeLocalUnzipTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        NativeTestSupport.startDesktop(NativeLocalFilesTest.IRIS);
        root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        root.mkdirs();
        File zip = new File(root, "minutes.zip");
        // Written as the app keeps its files (a download does the same).
        try (ZipOutputStream out = new ZipOutputStream(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(zip, 0))) {
            out.putNextEntry(new ZipEntry("board/2026-01.txt"));
            out.write("Quorum reached".getBytes("UTF-8"));
            out.closeEntry();
        }
        // The archive is indexed with its length on disk, read after the stream has closed.
        LocalFileIndexer.getInstance().saveFile(zip.getAbsolutePath(), zip.length());
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
    }

    @Test
    public void unzipExtractsBesideTheArchive() throws Exception {
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(CGO.CSharingFolders.Menupage)", null);
        NativeTestSupport.settle();
        LocalFoldersContentsPage page = (LocalFoldersContentsPage) vm.getCurrentPage();
        ListView list = page.getListView();
        // Stays -1 if no row is named minutes.zip, which the assertion below catches.
        int zipAt = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("minutes.zip".equals(((ContentValues) list.getAdapter().getItem(i)).getAsString("name")))
                zipAt = i;
        assertTrue(zipAt >= 0);

        // A tap on a file opens its menu.
        list.layout(0, 0, 480, 800);
        // The child index is the row position less the first visible position; the row position
        // also serves as the id.
        page.onListItemClick(list, list.getChildAt(zipAt - list.getFirstVisiblePosition()), zipAt, zipAt);
        NativeTestSupport.settle();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int unzip = -1;
        // The Unzip entry is found by its title, so the test does not depend on the order of the
        // menu items.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("Unzip".contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle()))
                unzip = i;
        items.performItemClick(null, unzip, unzip);
        NativeTestSupport.settle();

        // The page hands the archive to the unzip service, which the system then runs.
        Intent started = null;
        // Keeps the last started intent aimed at UnzipService; it carries what the page passed for
        // the archive.
        for (Intent service : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (UnzipService.class.getName().equals(service.getComponent().getClassName()))
                started = service;
        assertNotNull(started);
        Robolectric.buildIntentService(UnzipService.class, started).create().handleIntent();

        // The contents go into a folder named after the archive without ".zip", with the entry's
        // own path kept beneath it.
        File extracted = new File(root, "minutes/board/2026-01.txt");
        assertTrue(extracted.exists());
        assertTrue(LocalFileIndexer.getInstance().containsFile(extracted.getAbsolutePath()));
        // Read back through FileSystemOperations.readFile, the reading side of the
        // FileSystemOperations stream the archive was written with.
        assertEquals("Quorum reached", org.apache.commons.io.IOUtils.toString(
                gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.readFile(extracted), "UTF-8"));
    }

    @Test
    public void aDamagedArchiveIsReportedAsNotExtracted() throws Exception {
        // an archive whose entry data got damaged (an incomplete copy); its directory is intact
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("board/2026-02.txt"));
            out.write("Quorum not reached, the vote moves to March".getBytes("UTF-8"));
            out.closeEntry();
        }
        byte[] damaged = bytes.toByteArray();
        // By the ZIP local header layout, a 30-byte fixed part followed by the entry name, this
        // index lands four bytes into the entry's compressed data when the header has no extra
        // field. The XOR flips bits in that one byte and leaves the central directory at the end
        // untouched.
        damaged[30 + "board/2026-02.txt".length() + 4] ^= 0x5A;
        try (OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(new File(root, "agenda.zip"), 0)) {
            out.write(damaged);
        }

        // The service takes the folder and the archive's file name as separate extras.
        Intent unzip = new Intent(RuntimeEnvironment.getApplication(), UnzipService.class)
                .putExtra(UnzipService.PATH, root.getAbsolutePath()).putExtra(UnzipService.NAME, "agenda.zip");
        Robolectric.buildIntentService(UnzipService.class, unzip).create().handleIntent();

        // the user is told the extraction failed, not that the file was extracted
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // The notification is matched by content text naming the archive, and its title is then
        // compared with the unzip error string resource.
        for (Notification n : Shadows.shadowOf(notifications).getAllNotifications())
            if ("agenda.zip".contentEquals(Shadows.shadowOf(n).getContentText()))
                shown = n;
        assertNotNull(shown);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.UNZIP_ERROR_NOTIFICATION_TEXT),
                Shadows.shadowOf(shown).getContentTitle().toString());
    }
}
