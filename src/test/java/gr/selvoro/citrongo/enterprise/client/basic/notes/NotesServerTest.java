package gr.selvoro.citrongo.enterprise.client.basic.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;
import gr.selvoro.testfra.ModulesTestSupport;
import standin.server.CollaborationModules;
import standin.server.StandInServer;

/** Notes against the stand-in server: folders, the notes of a folder, viewing, editing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class NotesServerTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        CollaborationModules.install(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        ModulesTestSupport.waitFor(condition);
    }

    @Test
    public void aFolderListsItsNotesWhichOpenEditAndDelete() {
        server.rows(CollaborationModules.NOTE_FOLDERS).add(row("FolderID", "f1", "ParentFolderID", "", "FolderName", "Work", "UnreadedNotes", "0"));
        server.rows(CollaborationModules.NOTES).add(row("_Id", "n1", "_subject", "Ideas", "_from", "Me", "_postedDate", "{dt}1000",
                "_folderId", "f1", "_hasAttachments", "0", "_importance", "1", "_isRead", "1", "_BodyText", "Ship it"));
        server.rows(CollaborationModules.NOTES).add(row("_Id", "n2", "_subject", "Elsewhere", "_from", "Me", "_postedDate", "{dt}2000",
                "_folderId", "f2", "_hasAttachments", "0", "_importance", "1", "_isRead", "1", "_BodyText", "Other folder"));
        Intent started = ModulesTestSupport.openPage(server.address(), "NotesFolders_11499_");
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class, started).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_refresh); // fetches the folders from the server
        waitFor(() -> list.getActionBar().getNavigationItemCount() > 0);
        assertEquals(1, list.getActionBar().getNavigationItemCount());
        list.getActionBar().setSelectedNavigationItem(0);
        ModulesTestSupport.settle();
        shadowOf(list).clickMenuItem(R.id.menu_refresh); // and the notes of the chosen folder
        final ListView[] notes = new ListView[1];
        waitFor(() -> {
            notes[0] = (ListView) list.findViewById(android.R.id.list);
            return notes[0] != null && notes[0].getAdapter() != null && notes[0].getAdapter().getCount() > 0;
        });
        assertEquals(1, notes[0].getAdapter().getCount());
        Note ideas = (Note) notes[0].getAdapter().getItem(0);
        assertEquals("Ideas", ideas.subject);

        notes[0].performItemClick(notes[0].getAdapter().getView(0, null, notes[0]), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteDetailActivity.class.getName(), open.getComponent().getClassName());
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open).setup().get();
        ModulesTestSupport.settle();
        assertEquals("Ideas", ((TextView) detail.findViewById(R.id.note_subject)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.menu_edit_new_one);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.note_edit_subject)).setText("Ideas & plans");
        shadowOf(editor).clickMenuItem(R.id.menu_done_new_one);
        waitFor(() -> "Ideas & plans".equals(server.rows(CollaborationModules.NOTES).get(0).get("_subject")));
        assertEquals("Ideas & plans", server.rows(CollaborationModules.NOTES).get(0).get("_subject"));

        shadowOf(detail).clickMenuItem(R.id.menu_delete_new_one);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.rows(CollaborationModules.NOTES).size() == 1);
        assertEquals(1, server.rows(CollaborationModules.NOTES).size());
        assertEquals("n2", server.rows(CollaborationModules.NOTES).get(0).get("_Id"));
    }
}
