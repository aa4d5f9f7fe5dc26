/*
 * Boots the desktop from a one-page IRIS definition whose only menu item opens the local folders
 * page. It fills the internal storage root with a Reports folder holding q1.txt, plus notes.txt,
 * the only file entered in LocalFileIndexer. Each test opens that page through the virtual
 * machine's executeAction, then drives it through list clicks, the move picker or
 * performFileSystemAction. It checks the files on disk, the index sizes and the listing read back
 * through names. NativeTestSupport.settle runs after each step that changes pages or the listing,
 * before the current page or its rows are read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ListAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "My Files": the local folders page opened from the IRIS menu, its listing and its file operations. */
@RunWith(RobolectricTestRunner.class)
public class NativeLocalFilesTest {

    /**
     * App definition shared with NativeLocalUnzipTest: default page Menu_1_, whose "My Files" item
     * runs the same openPage action that openMyFiles executes.
     */
    static final String IRIS = "{\"iris\":{\"version\":\"1\",\"defaultpage\":\"Menu_1_\",\"app\":{\"page\":["
            + "{\"id\":\"Menu_1_\",\"title\":\"Apps\",\"menu\":{\"menuitem\":["
            + "{\"id\":\"m1\",\"#text\":\"My Files\",\"action\":\"cgo:openPage(CGO.CSharingFolders.Menupage)\"}]}}"
            + "]}}}";

    private File root;

    @Before
    public void setUp() throws Exception {
        NativeTestSupport.startDesktop(IRIS);
        root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        // mkdirs on Reports also creates the root if it is missing.
        new File(root, "Reports").mkdirs();
        write(new File(root, "Reports/q1.txt"), "first quarter");
        write(new File(root, "notes.txt"), "remember");
        // Size 8 is the UTF-8 byte count of "remember"; q1.txt is left out of the index.
        LocalFileIndexer.getInstance().saveFile(new File(root, "notes.txt").getAbsolutePath(), 8);
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * The execution context is cast to VirtualMachine to reach executeAction and getCurrentPage.
     */
    private static VirtualMachine vm() {
        return (VirtualMachine) VirtualMachine.getVMExecutionContext();
    }

    /**
     * Settles first so the adapter reflects the latest folder state, then reads the "name" of
     * every row in display order.
     */
    private static List<String> names(LocalFoldersContentsPage page) {
        NativeTestSupport.settle();
        ListAdapter adapter = page.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((ContentValues) adapter.getItem(i)).getAsString("name"));
        return names;
    }

    /**
     * Runs the menu item's action as if tapped on Menu_1_ and returns whichever page it leaves
     * current.
     */
    private static LocalFoldersContentsPage openMyFiles() {
        vm().executeAction("Menu_1_", "cgo:openPage(CGO.CSharingFolders.Menupage)", null);
        NativeTestSupport.settle();
        return (LocalFoldersContentsPage) vm().getCurrentPage();
    }

    @Test
    public void myFilesListsFoldersFirstAndOpensAFolder() {
        LocalFoldersContentsPage page = openMyFiles();
        assertEquals(root.getAbsolutePath(), page.getCurrentDirectory());
        List<String> names = names(page);
        // Folders first, then files, each by name.
        assertTrue(names.indexOf("Reports") >= 0);
        assertTrue(names.indexOf("Reports") < names.indexOf("notes.txt"));
        // Every row before notes.txt must be a folder, which checks that folders come first
        // without depending on other entries in the root.
        for (int i = 0; i < names.indexOf("notes.txt"); i++)
            assertTrue(names.get(i), new File(root, names.get(i)).isDirectory());
        ContentValues notes = page._sharedFoldersContentsListAdapter.getItem(names.indexOf("notes.txt"));
        // The size column reads "8", the value recorded in the index in setUp.
        assertEquals("8", notes.getAsString("size"));

        // Clicking a folder row makes a new page for that folder the current page, as the next
        // lines read it.
        page.onListItemClick(page.getListView(), null, names.indexOf("Reports"), 0);
        NativeTestSupport.settle();
        LocalFoldersContentsPage child = (LocalFoldersContentsPage) vm().getCurrentPage();
        assertEquals(new File(root, "Reports").getAbsolutePath(), child.getCurrentDirectory());
        assertEquals(1, names(child).size());
        assertEquals("q1.txt", names(child).get(0));
    }

    @Test
    public void fileOperationsChangeTheFolderAndTheIndex() {
        LocalFoldersContentsPage page = openMyFiles();
        String notes = new File(root, "notes.txt").getAbsolutePath();

        // Arguments are the operation, the item kind, a path and a second value: here the parent
        // folder and the new folder's name. RENAME takes a new name, COPY and MOVE a destination
        // folder path, and DELETE an empty string.
        page.performFileSystemAction("CREATE", "DIR", root.getAbsolutePath(), "Archive", null);
        assertTrue(new File(root, "Archive").isDirectory());

        page.performFileSystemAction("RENAME", "FILE", notes, "memo.txt", null);
        File memo = new File(root, "memo.txt");
        assertTrue(memo.exists());
        assertFalse(new File(notes).exists());
        // The index entry follows the rename, keeping size 8 under the new path.
        assertEquals(8, LocalFileIndexer.getInstance().getFileSize(memo.getAbsolutePath()));
        assertTrue(names(page).contains("memo.txt"));

        page.performFileSystemAction("COPY", "FILE", memo.getAbsolutePath(), new File(root, "Archive").getAbsolutePath(), null);
        assertTrue(new File(root, "Archive/memo.txt").exists());
        assertTrue(memo.exists());
        // The copy gets its own index entry with the same size, and the source stays in place.
        assertEquals(8, LocalFileIndexer.getInstance().getFileSize(new File(root, "Archive/memo.txt").getAbsolutePath()));

        page.performFileSystemAction("MOVE", "FILE", memo.getAbsolutePath(), new File(root, "Reports").getAbsolutePath(), null);
        assertTrue(new File(root, "Reports/memo.txt").exists());
        assertFalse(memo.exists());

        page.performFileSystemAction("DELETE", "FILE", new File(root, "Reports/memo.txt").getAbsolutePath(), "", null);
        assertFalse(new File(root, "Reports/memo.txt").exists());
        // Deleting also drops the file's index entry, and the listing no longer shows it.
        assertFalse(LocalFileIndexer.getInstance().containsFile(new File(root, "Reports/memo.txt").getAbsolutePath()));
        assertFalse(names(page).contains("memo.txt"));
    }

    @Test
    public void movingAFileGoesThroughTheFolderPicker() {
        LocalFoldersContentsPage page = openMyFiles();
        int notesAt = names(page).indexOf("notes.txt");
        page.moveFile(notesAt);
        NativeTestSupport.settle();
        LocalFoldersContentsPage picker = (LocalFoldersContentsPage) vm().getCurrentPage();
        // moveFile makes the folder picker current, another LocalFoldersContentsPage told apart by
        // this id.
        assertEquals("localfolderspageforcopy", picker.getId());

        // Into "Reports", then the paste button of the picker.
        picker.onListItemClick(picker.getListView(), null, names(picker).indexOf("Reports"), 0);
        NativeTestSupport.settle();
        LocalFoldersContentsPage reports = (LocalFoldersContentsPage) vm().getCurrentPage();
        // The paste button on the Reports page, reached inside the picker, completes the move into
        // that folder.
        reports.getView().findViewById(gr.selvoro.citrongo.enterprise.client.basic.R.id.sharedFoldersPasteButton).performClick();
        NativeTestSupport.settle();

        assertTrue(new File(root, "Reports/notes.txt").exists());
        assertFalse(new File(root, "notes.txt").exists());
    }

    @Test
    public void deletingTheShownFolderLeavesIt() {
        LocalFoldersContentsPage page = openMyFiles();
        page.onListItemClick(page.getListView(), null, names(page).indexOf("Reports"), 0);
        NativeTestSupport.settle();
        LocalFoldersContentsPage reports = (LocalFoldersContentsPage) vm().getCurrentPage();
        // The Reports page deletes the very directory it is showing.
        reports.performFileSystemAction("DELETE", "DIR", reports.getCurrentDirectory(), "", null);
        NativeTestSupport.settle();
        assertFalse(new File(root, "Reports").exists());
        // With its folder gone, the page is left, and the parent page opened in openMyFiles is
        // current again.
        assertEquals(page, vm().getCurrentPage());
    }
}
