/*
 * Logs in through StartProgram against a local server started by StartHandlers, writes one text
 * file into the app's internal storage root, records it in LocalFileIndexer and opens the "Files"
 * app from the desktop. The tests then call the page's rename and delete entry points and answer
 * the AlertDialog each one shows. They check both the disk and the refreshed listing. stop
 * finishes the desktop first and then stops the server.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The local files of "Files", reached from the start: a file's Rename and Delete. */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeLocalFilesStartTest {

    private StandInServer server;
    private File root;
    private LocalFoldersContentsPage page;

    @Before
    public void openFiles() throws Exception {
        server = StartHandlers.startStandIn();
        // StartProgram.run returns the screen reached after login, which the test casts to
        // MainDesktop.
        MainDesktop desktop = (MainDesktop) StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        root.mkdirs();
        File letter = new File(root, "letter.txt");
        // try-with-resources closes the stream before the file is indexed.
        try (OutputStream out = FileSystemOperations.getOutputStream(letter, 0)) {
            out.write("Dear Anna".getBytes("UTF-8"));
        }
        // The indexed size 9 is the UTF-8 byte count of "Dear Anna": four letters, a space and
        // four letters.
        LocalFileIndexer.getInstance().saveFile(letter.getAbsolutePath(), 9);
        NativeTestSupport.tapApp(desktop, "Files");
        page = (LocalFoldersContentsPage) NativeTestSupport.vm().getCurrentPage();
    }

    @After
    public void stop() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Finds a row's position by its "name" value after the page settles. A missing row throws
     * AssertionError, so a bare call also checks that the row is listed.
     */
    private int row(String name) {
        NativeTestSupport.settle();
        ListAdapter rows = page.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (name.equals(page._sharedFoldersContentsListAdapter.getItem(i).getAsString("name")))
                return i;
        throw new AssertionError("no row " + name);
    }

    /** The row's Rename item: the dialog offers the name without its extension, which the rename keeps. */
    @Test
    public void aRenamedFileKeepsItsExtension() {
        // renameFile takes the row's ContentValues item, while deleteFile below takes the row
        // position.
        page.renameFile(page._sharedFoldersContentsListAdapter.getItem(row("letter.txt")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.sharedFoldersRenameItemNewName);
        // The dialog proposes "letter", the name without ".txt", and the rename adds the extension
        // back.
        assertEquals("letter", name.getText().toString());
        name.setText("offer-letter");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NativeTestSupport.settle();

        assertTrue(new File(root, "offer-letter.txt").isFile());
        assertFalse(new File(root, "letter.txt").exists());
        // Confirms the listing refreshed, since row throws unless the new name is shown.
        row("offer-letter.txt");
    }

    /** The row's Delete item asks about the file by its name. */
    @Test
    public void theDeletePromptNamesTheFile() {
        page.deleteFile(row("letter.txt"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's message must contain the full file name, extension included.
        assertTrue(shadowOf(prompt).getMessage().toString().contains("letter.txt"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NativeTestSupport.settle();
        assertFalse(new File(root, "letter.txt").exists());
    }
}
