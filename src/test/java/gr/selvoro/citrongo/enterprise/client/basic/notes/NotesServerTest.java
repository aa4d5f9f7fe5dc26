/*
 * Seeds the server's collaboration rows with one folder and two notes, opens the notes page, and
 * drives NoteListActivity through two refreshes to list the notes of the chosen folder. One test
 * follows a note from the list into NoteDetailActivity and NoteEditActivity, then deletes it,
 * checking the server's rows after each step. The other pauses and resumes the list, feeds a new
 * note through the notes data mapper as push data, and waits for the list to show it. Each test
 * gets its own server, started before it and stopped after it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gr.selvoro.testfra.ModulesTestSupport.waitFor;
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

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PostDataFakeProvider;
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

    /**
     * Builds an ordered map from alternating keys and values: row("a", "1", "b", "2") gives {a=1,
     * b=2}. An odd count of arguments fails on the last key with an index out of bounds.
     */
    static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * Set by openWorkFolder and read by the tests afterwards, both to reach the current activity
     * and to pause and resume it.
     */
    org.robolectric.android.controller.ActivityController<NoteListActivity> controller;

    /** Opens the notes page, fetches the folders, chooses "Work" and fetches its notes. */
    ListView openWorkFolder() {
        // Only n1 lies in folder f1; n2 belongs to f2, which is not seeded, so the Work folder
        // must list exactly one note.
        server.rows(CollaborationModules.NOTE_FOLDERS).add(row("FolderID", "f1", "ParentFolderID", "", "FolderName", "Work", "UnreadedNotes", "0"));
        server.rows(CollaborationModules.NOTES).add(row("_Id", "n1", "_subject", "Ideas", "_from", "Me", "_postedDate", "{dt}1000",
                "_folderId", "f1", "_hasAttachments", "0", "_importance", "1", "_isRead", "1", "_BodyText", "Ship it"));
        server.rows(CollaborationModules.NOTES).add(row("_Id", "n2", "_subject", "Elsewhere", "_from", "Me", "_postedDate", "{dt}2000",
                "_folderId", "f2", "_hasAttachments", "0", "_importance", "1", "_isRead", "1", "_BodyText", "Other folder"));
        Intent started = ModulesTestSupport.openPage(server.address(), "NotesFolders_11499_");
        // setup() takes the activity through create, start and resume before its menu is used.
        controller = Robolectric.buildActivity(NoteListActivity.class, started).setup();
        NoteListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.menu_refresh); // fetches the folders from the server
        // Waits for the folders to reach the action bar's navigation list; the single seeded
        // folder gives a count of one.
        waitFor(() -> list.getActionBar().getNavigationItemCount() > 0);
        assertEquals(1, list.getActionBar().getNavigationItemCount());
        // Choosing the folder and letting the main looper settle must come before the second
        // refresh, which fetches the notes of the chosen folder.
        list.getActionBar().setSelectedNavigationItem(0);
        ModulesTestSupport.settle();
        shadowOf(list).clickMenuItem(R.id.menu_refresh); // and the notes of the chosen folder
        // A one-element array lets the lambda below hand the found list view back, since a lambda
        // can only capture effectively final locals.
        final ListView[] notes = new ListView[1];
        waitFor(() -> {
            notes[0] = (ListView) list.findViewById(android.R.id.list);
            return notes[0] != null && notes[0].getAdapter() != null && notes[0].getAdapter().getCount() > 0;
        });
        return notes[0];
    }

    @Test
    public void aFolderListsItsNotesWhichOpenEditAndDelete() {
        final ListView[] notes = {openWorkFolder()};
        NoteListActivity list = controller.get();
        assertEquals(1, notes[0].getAdapter().getCount());
        Note ideas = (Note) notes[0].getAdapter().getItem(0);
        assertEquals("Ideas", ideas.subject);

        // Clicking the first row starts the detail screen. Robolectric records the intent instead
        // of launching it, so the activity is built from that intent by hand.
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
        // Saving sends the edited subject to the server; waitFor polls until n1, still the first
        // row, holds the new subject.
        shadowOf(editor).clickMenuItem(R.id.menu_done_new_one);
        waitFor(() -> "Ideas & plans".equals(server.rows(CollaborationModules.NOTES).get(0).get("_subject")));
        assertEquals("Ideas & plans", server.rows(CollaborationModules.NOTES).get(0).get("_subject"));

        // Deleting asks for confirmation. Pressing the dialog's positive button removes n1 on the
        // server, leaving only n2.
        shadowOf(detail).clickMenuItem(R.id.menu_delete_new_one);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.rows(CollaborationModules.NOTES).size() == 1);
        assertEquals(1, server.rows(CollaborationModules.NOTES).size());
        assertEquals("n2", server.rows(CollaborationModules.NOTES).get(0).get("_Id"));
    }

    @Test
    public void aPushAfterAPauseStillRefreshesTheList() {
        ListView notes = openWorkFolder();
        assertEquals(1, notes.getAdapter().getCount());
        // the notes fetched by the folder choice and the refresh are stored before the push comes
        waitFor(() -> server.received.stream().filter(r -> CollaborationModules.NOTES.equals(r.param("cgo.m"))).count() >= 2);
        // Lets pending main-looper work finish before the pause and resume, so the push reaches a
        // resumed list whose fetches are done.
        ModulesTestSupport.settle();
        // The list must still react to a push after this pause and resume, which is what the test
        // checks.
        controller.pause().resume();
        // a note added on the server comes as push data: stored by the notes mapper, which then broadcasts the push
        Map<String, String> added = row("_Id", "n3", "_subject", "Pushed", "_from", "Me", "_postedDate", "{dt}3000",
                "_folderId", "f1", "_hasAttachments", "0", "_importance", "1", "_isRead", "0", "_BodyText", "New");
        // Adding the row on the server as well keeps any later fetch in step with the pushed data.
        server.rows(CollaborationModules.NOTES).add(added);
        android.content.ContentValues pushed = new android.content.ContentValues();
        added.forEach(pushed::put);
        // The bunch carries the storage path and the single row to insert. createMapper gets the
        // same path and a datamap that maps every column onto itself.
        DataBunch bunch = new DataBunch();
        bunch.setStoragePath("db:DBCgo/D0_11499_DB30");
        bunch.setDataForInsertion(new java.util.ArrayList<>(java.util.Collections.singletonList(pushed)));
        DataMapperFactory.createMapper("db:DBCgo/D0_11499_DB30", "_Id:_Id,_subject:_subject,_from:_from,_postedDate:_postedDate,"
                + "_folderId:_folderId,_hasAttachments:_hasAttachments,_importance:_importance,_isRead:_isRead,_BodyText:_BodyText")
                .dataAvailableFromProvider(new PostDataFakeProvider(bunch), bunch);
        ListView[] shown = {notes};
        // The list view is looked up anew on each poll rather than reused. n1 and the pushed n3
        // both belong to f1, so the count goes from one to two.
        waitFor(() -> (shown[0] = (ListView) controller.get().findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        assertEquals(2, shown[0].getAdapter().getCount());
    }
}
