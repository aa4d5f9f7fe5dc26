/*
 * Exercises the files pages against a server seeded with one subscription, plus one folder and one
 * file in its share. openShare is the shared route: subscriptions page, shared-folders row, the
 * single shortcut, then the share's contents, which it checks as folder first and file second.
 * From there the tests rename the file, download it through its item menu, copy a folder into a
 * sibling, open a subscription while on the cloud, and upload a local file through copy mode.
 * Tests run in name order, so the upload test sorts last. tearDown resets the cloud flag and
 * clears the upload queue before it closes the desktop and stops the server.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Files: the shortcuts home, a shared-folder shortcut, its contents from the server, a file renamed there, downloaded or uploaded; the cloud subscriptions. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING) // the upload, which leaves the queue's threads behind, last
public class NativeSharedFilesTest {

    /**
     * Both item tables declared in setUp use this list. It holds derived display fields such as
     * ShortSize and FileNameNoExtension next to the raw ones.
     */
    static final String ITEM_COLUMNS = "name,id,type,DateCreated,DateModified,DateModifiedStr,DateAccessed,parent,size,FileExtension,FileCategory,ShortSize,FileNameNoExtension,permissionType";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // Two pages are registered: the subscriptions page, and the local files menu page that the
        // upload test opens. DB9 and DB10 both take ITEM_COLUMNS.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "Subscriptions_2547_", "CGO.CSharingFolders.Menupage" },
                "D0_2547_DB0:subscriptionid,subscriptionname,subscriptionpath,isactive",
                "D0_2547_DB9:" + ITEM_COLUMNS, "D0_2547_DB10:" + ITEM_COLUMNS));
        // This single active subscription becomes the one row in the shortcuts list that every
        // test opens.
        server.rows(NativeModules.SUBSCRIPTIONS).add(row("subscriptionid", "S1", "subscriptionname", "Team", "subscriptionpath", "\\\\fs01\\team", "isactive", "1"));
        // Type 0 marks a folder and type 1 the file below. Both have the share path as parent, so
        // both appear in the share's contents.
        server.rows(NativeModules.SHARED_FOLDERS).add(row("id", "\\\\fs01\\team\\Specs", "name", "Specs", "type", "0", "parent", "\\\\fs01\\team", "size", "0"));
        // The binary column holds the file's bytes as Base64. The download test expects to read
        // them back as "Plan v1".
        server.rows(NativeModules.SHARED_FILES).add(row("id", "\\\\fs01\\team\\plan.docx", "name", "plan.docx", "type", "1", "parent", "\\\\fs01\\team",
                "size", "2048", "ShortSize", "2 KB", "FileExtension", ".docx", "FileNameNoExtension", "plan.docx", "DateModified", "{dt}1767225600000", "DateModifiedStr", "01/01/2026",
                "binary", java.util.Base64.getEncoder().encodeToString("Plan v1".getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }

    @After
    public void tearDown() {
        // The cloud flag lives on a session singleton that outlives each test, and the cloud test
        // turns it on, so it is switched back off here.
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance().setIsOperatingOnCloud(false);
        // Drops any upload jobs the upload test leaves queued on the shared manager.
        gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager.getInstance().clear();
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Returns the contents page of the only shortcut after asserting that index 0 is the folder
     * "Specs" and index 1 is "plan.docx". Callers rely on those indices.
     */
    private static SharedFoldersContentsPage openShare() {
        vm().executeAction("Menu_1_", "cgo:openPage(Subscriptions_2547_)", null);
        settle();
        NativeTestSupport.tapRowOfType("sharedfolders");

        final SharedFoldersMainPage shortcuts = (SharedFoldersMainPage) vm().getCurrentPage();
        // The page is kept in a final local so the lambda can read it. waitFor polls until the
        // asynchronous fetch fills the adapter.
        assertTrue("shortcuts arrive", waitFor(() -> shortcuts.getListView().getAdapter().getCount() == 1));
        // A null view at position 0 opens the single shortcut.
        shortcuts.onListItemClick(shortcuts.getListView(), null, 0, 0);
        settle();

        final SharedFoldersContentsPage contents = (SharedFoldersContentsPage) vm().getCurrentPage();
        assertTrue("contents arrive", waitFor(() -> contents.getListView().getAdapter().getCount() == 2));
        assertEquals("Specs", ((ContentValues) contents.getListView().getAdapter().getItem(0)).getAsString("name"));
        assertEquals("plan.docx", ((ContentValues) contents.getListView().getAdapter().getItem(1)).getAsString("name"));
        return contents;
    }

    @Test
    public void shortcutsThenShareContentsThenRename() {
        SharedFoldersContentsPage contents = openShare();
        // Off the cloud the share renames its files on the server.
        contents.performFileSystemAction("RENAME", "FILE", "\\\\fs01\\team\\plan.docx", "plan-v2.docx", null);
        // The rename runs asynchronously, so the check polls the server's first file row until its
        // name changes.
        assertTrue("the server renames the file", waitFor(() -> "plan-v2.docx".equals(server.rows(NativeModules.SHARED_FILES).get(0).get("name"))));
    }

    @Test
    public void aFileOfTheShareIsDownloaded() throws Exception {
        SharedFoldersContentsPage contents = openShare();
        // A tap on a file opens its menu.
        android.widget.ListView list = contents.getListView();
        // Laying out the list makes it create child views; without this, getChildAt would have no
        // row view to pass for the clicked item.
        list.layout(0, 0, 480, 800);
        // Position 1 is the file. getChildAt counts from the first visible row, so the first
        // visible position is subtracted to reach the right child.
        contents.onListItemClick(list, list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 1);
        settle();
        // The file menu is the latest AlertDialog, and its list items are MenuItems; the loop
        // clicks the one titled Download.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("Download".contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))
                items.performItemClick(null, i, i);

        // The download is expected in the app's Downloads storage under the same name it has on
        // the share.
        final java.io.File saved = new java.io.File(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getInternalStoragePath(
                gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.InternalStoragePath.Downloads), "plan.docx");
        // Indexed once it is written whole.
        assertTrue("the file is downloaded", waitFor(() -> gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer.getInstance().containsFile(saved.getAbsolutePath())));
        // The file is read back through FileSystemOperations, the layer that keeps local files,
        // and must equal the decoded seed payload.
        assertEquals("Plan v1", org.apache.commons.io.IOUtils.toString(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.readFile(saved), "UTF-8"));
    }

    @Test
    public void aFolderIsCopiedIntoASiblingWhoseNameBeginsWithItsName() {
        SharedFoldersContentsPage contents = openShare();
        // The sibling is added after openShare, so the contents page still held two rows. Its name
        // begins with "Specs", the case the test name describes.
        server.rows(NativeModules.SHARED_FOLDERS).add(row("id", "\\\\fs01\\team\\Specs 2026", "name", "Specs 2026", "type", "0", "parent", "\\\\fs01\\team", "size", "0"));
        // Index 0 is "Specs", so this opens that folder and leaves the contents page.
        contents.onListItemClick(contents.getListView(), null, 0, 0);
        settle();
        assertTrue(vm().getCurrentPage() != contents);
        // Copy folder returns to the shortcuts page, from which the destination is chosen.
        NativeTestSupport.tapMenu("Copy folder");

        final SharedFoldersMainPage shortcuts = (SharedFoldersMainPage) vm().getCurrentPage();
        assertTrue("shortcuts arrive", waitFor(() -> shortcuts.getListView().getAdapter().getCount() == 1));
        shortcuts.onListItemClick(shortcuts.getListView(), null, 0, 0);
        settle();
        final SharedFoldersContentsPage share = (SharedFoldersContentsPage) vm().getCurrentPage();
        // The share now lists three rows: Specs, Specs 2026 and plan.docx.
        assertTrue("the share's folders arrive", waitFor(() -> share.getListView().getAdapter().getCount() == 3));
        // The row is found by name rather than by a fixed index; at stays -1 if no row matches.
        int at = -1;
        for (int i = 0; i < share.getListView().getAdapter().getCount(); i++)
            if ("Specs 2026".equals(((ContentValues) share.getListView().getAdapter().getItem(i)).getAsString("name")))
                at = i;
        share.onListItemClick(share.getListView(), null, at, at);
        settle();

        ((SharedFoldersContentsPage) vm().getCurrentPage()).getView().findViewById(gr.selvoro.citrongo.enterprise.client.basic.R.id.sharedFoldersPasteButton).performClick();
        // Paste opens a confirmation dialog, which the next line accepts with its positive button.
        settle();
        // "Paste folder to 'Specs 2026'?"
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // This passes only when the copy lands inside Specs 2026, with the id \\fs01\team\Specs
        // 2026\Specs.
        assertTrue("the server copies it", waitFor(() -> server.rows(NativeModules.SHARED_FOLDERS).stream()
                .anyMatch(folder -> "\\\\fs01\\team\\Specs 2026\\Specs".equals(folder.get("id")))));
    }

    @Test
    public void onTheCloudTheSubscriptionsAreListedAndOneOpens() {
        // Switches the subscriptions page to its cloud listing; tearDown turns the flag off again.
        gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData.getInstance().setIsOperatingOnCloud(true);
        vm().executeAction("Menu_1_", "cgo:openPage(Subscriptions_2547_)", null);
        settle();
        final FilesAndFoldersMainPage subscriptions = (FilesAndFoldersMainPage) vm().getCurrentPage();
        // "My Documents", then the subscriptions from the server.
        assertTrue("subscriptions arrive", waitFor(() -> subscriptions.getListView().getAdapter().getCount() == 2));
        // Index 1 is Team, because index 0 is the fixed My Documents entry.
        assertEquals("Team", ((ContentValues) subscriptions.getListView().getAdapter().getItem(1)).getAsString("subscriptionname"));

        // Opening the subscription leads to the same contents page type as the shortcut route,
        // with the same two items.
        subscriptions.onListItemClick(subscriptions.getListView(), null, 1, 1);
        settle();
        final SharedFoldersContentsPage contents = (SharedFoldersContentsPage) vm().getCurrentPage();
        assertTrue("its contents arrive", waitFor(() -> contents.getListView().getAdapter().getCount() == 2));
        assertEquals("plan.docx", ((ContentValues) contents.getListView().getAdapter().getItem(1)).getAsString("name"));
    }

    @Test
    public void uploadOfALocalFileCopiedIntoTheShare() throws Exception {
        // Adds further server modules on top of those started in setUp; this test's upload path
        // depends on them.
        standin.server.InfraModules.install(server);
        // The local file goes in the root of internal storage; mkdirs makes sure that directory
        // exists before writing.
        java.io.File notes = new java.io.File(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.getInternalStoragePath(
                gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.InternalStoragePath.Root), "notes.txt");
        notes.getParentFile().mkdirs();
        // Kept as the local storage keeps files (encrypted when the build says so).
        byte[] text = "remember".getBytes("UTF-8");
        // The file is written through the storage's own output stream, so the bytes on disk take
        // whatever form the local pages expect to read.
        try (java.io.OutputStream out = gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations.getOutputStream(notes, 0)) {
            out.write(text);
        }
        // Registers the path and byte length with the local indexer so the local contents page
        // lists the file.
        gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer.getInstance().saveFile(notes.getAbsolutePath(), text.length);

        vm().executeAction("Menu_1_", "cgo:openPage(CGO.CSharingFolders.Menupage)", null);
        settle();
        LocalFoldersContentsPage myFiles = (LocalFoldersContentsPage) vm().getCurrentPage();
        // The row is found by name; at stays -1 if notes.txt is not listed.
        int at = -1;
        for (int i = 0; i < myFiles.getListView().getAdapter().getCount(); i++)
            if ("notes.txt".equals(((ContentValues) myFiles.getListView().getAdapter().getItem(i)).getAsString("name")))
                at = i;
        // Puts the pages into copy mode with notes.txt as the source.
        myFiles.copyFile(at);
        settle();

        // The files home in copy mode: the shared folders, the share, then its paste button.
        NativeTestSupport.tapRowOfType("sharedfolders");
        final SharedFoldersMainPage shortcuts = (SharedFoldersMainPage) vm().getCurrentPage();
        assertTrue("shortcuts arrive", waitFor(() -> shortcuts.getListView().getAdapter().getCount() == 1));
        shortcuts.onListItemClick(shortcuts.getListView(), null, 0, 0);
        settle();
        SharedFoldersContentsPage team = (SharedFoldersContentsPage) vm().getCurrentPage();
        team.getView().findViewById(gr.selvoro.citrongo.enterprise.client.basic.R.id.sharedFoldersPasteButton).performClick();
        settle();
        // After the paste, the app returns to the local page where the copy began.
        assertEquals(myFiles, vm().getCurrentPage());

        // The upload runs asynchronously; success is a second row in the server's file list.
        assertTrue("the file reaches the share", waitFor(() -> server.rows(NativeModules.SHARED_FILES).size() == 2));
        // The new row is appended after the seeded plan.docx, hence index 1.
        Map<String, String> uploaded = server.rows(NativeModules.SHARED_FILES).get(1);
        assertEquals("notes.txt", uploaded.get("name"));
        assertEquals("\\\\fs01\\team", uploaded.get("parent"));
        // The decoded upload must equal exactly the plain bytes written locally, so any encoding
        // applied on disk is undone before sending.
        org.junit.Assert.assertArrayEquals(text, java.util.Base64.getDecoder().decode(uploaded.get("binary")));
    }
}
