/*
 * Opens the notes page through ModulesTestSupport against a server with no modules, and checks
 * that it starts NoteListActivity, whose layout then holds the note list view.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.testfra.ModulesTestSupport;

@RunWith(RobolectricTestRunner.class)
public class NotesModuleTest {

    @Test
    public void openPageShowsTheNotes() {
        Intent started = ModulesTestSupport.openPage(ModulesTestSupport.serverWithoutModules(), "NotesFolders_11499_");
        assertEquals(NoteListActivity.class.getName(), started.getComponent().getClassName());
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class, started).setup().get();
        // Runs the work posted to the main looper during setup before the view is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(list.findViewById(R.id.note_list));
    }
}
