/*
 * Tests creating, editing and moving tasks through the native task pages, against a server seeded
 * with one root folder F1 holding one task T1. openFolder opens the folder tree, reloads it, opens
 * F1 and reloads its tasks, then returns the list page that the first two tests start from. The
 * create test fills the form and checks that the server gains a second task in F1. The edit test
 * changes the subject and checks both the server row and the local table. The move test adds a
 * second folder and accepts the move dialog. Every save is asynchronous, so results are polled
 * with waitFor.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Tasks: a new task created in a folder, an existing task edited; both reach the server. */
@RunWith(RobolectricTestRunner.class)
public class NativeTaskEditingTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        // Declares two local tables: DB76 for folders, and DB79 for tasks using the column list
        // shared with NativeTasksTest.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "TasksTreeFolder_11499_" },
                "D0_11499_DB76:_taskFolderId,_taskParentFolderId,_taskFolderName",
                "D0_11499_DB79:" + NativeTasksTest.TASK_COLUMNS));
        // A parent id of -1 makes F1 a root folder.
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F1", "_taskParentFolderId", "-1", "_taskFolderName", "Tasks"));
        // The row fills most task columns so the details and edit pages have values to show. The
        // has* flags are 0 even though the matching dates are given.
        server.rows(NativeModules.TASKS).add(row("_Id", "T1", "_FolderId", "F1", "_Subject", "Write report", "_Priority", "1", "_IsComplete", "0",
                "hasDueDate", "0", "_BodyText", "Quarterly numbers", "_BodyHTML", "<p>Quarterly numbers</p>", "_Status", "0", "_PercentageComplete", "0",
                "_HasAttachment", "0", "_IsOverdue", "0", "_IsRecurring", "0", "hasStartDate", "0", "hasDateCompleted", "0", "_Owner", "Anna", "_DateCompleted", "{dt}1767225600000",
                "_DueDate", "{dt}1767225600000", "_StartDate", "{dt}1767139200000"));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    /**
     * Neither page lists anything until Reload. The folder count must be exactly one, while the
     * task count only needs to be at least one.
     */
    private static TaskListPage openFolder() {
        vm().executeAction("Menu_1_", "cgo:openPage(TasksTreeFolder_11499_)", null);
        settle();
        final TasksMainPage folders = (TasksMainPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 1));
        // Opens the only folder, F1.
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        final TaskListPage tasks = (TaskListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("tasks arrive", waitFor(() -> tasks.getListView().getAdapter().getCount() >= 1));
        return tasks;
    }

    @Test
    public void newTaskIsCreatedInTheFolder() {
        final TaskListPage tasks = openFolder();
        // New task opens TaskAddEditPage from the list page of the current folder.
        NativeTestSupport.tapMenu("New task");
        TaskAddEditPage form = (TaskAddEditPage) vm().getCurrentPage();
        ((EditText) form.getView().findViewById(R.id.taskCreateSubjectValue)).setText("Book the venue");
        ((EditText) form.getView().findViewById(R.id.taskCreateDescriptionValue)).setText("For 40 people");
        form.getView().findViewById(R.id.taskCreateSaveButton).performClick();
        settle();

        // Polls until a second task row exists. It is appended after T1, which is why index 1 is
        // read below.
        assertTrue("the server keeps it", waitFor(() -> server.rows(NativeModules.TASKS).size() == 2));
        Map<String, String> created = server.rows(NativeModules.TASKS).get(1);
        assertEquals("Book the venue", created.get("_Subject"));
        assertEquals("For 40 people", created.get("_BodyText"));
        // The new task's folder id must be F1, the folder whose list opened the form.
        assertEquals("F1", created.get("_FolderId"));

        // Saving returns to the list, and a further Reload brings it to two rows.
        assertEquals(tasks, vm().getCurrentPage());
        NativeTestSupport.tapMenu("Reload");
        assertTrue("the list shows it", waitFor(() -> tasks.getListView().getAdapter().getCount() == 2));
    }

    @Test
    public void editedTaskIsSavedOnTheServerAndLocally() {
        TaskListPage tasks = openFolder();
        // Opens T1's details page.
        tasks.onListItemClick(tasks.getListView(), null, 0, 0);
        settle();
        assertTrue(vm().getCurrentPage() instanceof TaskDetailsPage);
        NativeTestSupport.tapMenu("Edit");
        TaskAddEditPage form = (TaskAddEditPage) vm().getCurrentPage();
        EditText subject = (EditText) form.getView().findViewById(R.id.taskCreateSubjectValue);
        // The edit form is prefilled from the existing task.
        assertEquals("Write report", subject.getText().toString());
        subject.setText("Write the annual report");
        form.getView().findViewById(R.id.taskCreateSaveButton).performClick();
        settle();

        // Only the subject was changed; the next check confirms that the body text was kept rather
        // than cleared.
        assertTrue("the server changes it", waitFor(() -> "Write the annual report".equals(server.rows(NativeModules.TASKS).get(0).get("_Subject"))));
        assertEquals("Quarterly numbers", server.rows(NativeModules.TASKS).get(0).get("_BodyText"));
        // Reads table D0_11499_DB79 in the local database DBCgo to show that the edit was also
        // stored on the device.
        ContentValues local = vm().databaseExecuteQuery("DBCgo", "select _Subject from D0_11499_DB79 where _Id='T1'").get(0);
        assertEquals("Write the annual report", local.getAsString("_Subject"));
        // Back on the list, two pages up.
        assertEquals(tasks, vm().getCurrentPage());
    }

    @Test
    public void taskIsMovedToTheChosenFolder() {
        // A second root folder gives the move a target. It is added before Reload so that both
        // folders arrive.
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F2", "_taskParentFolderId", "-1", "_taskFolderName", "Done"));
        vm().executeAction("Menu_1_", "cgo:openPage(TasksTreeFolder_11499_)", null);
        settle();
        final TasksMainPage folders = (TasksMainPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 2));
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        final TaskListPage tasks = (TaskListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue("tasks arrive", waitFor(() -> tasks.getListView().getAdapter().getCount() == 1));
        tasks.onListItemClick(tasks.getListView(), null, 0, 0);
        settle();

        NativeTestSupport.tapMenu("Move");
        final TasksMainPage picker = (TasksMainPage) vm().getCurrentPage();
        // Move reuses TasksMainPage as a picker, identified by the id folderselection.
        assertEquals("folderselection", picker.getId());
        assertTrue("folders listed", waitFor(() -> picker.getListView().getAdapter().getCount() == 2));
        // The target index is worked out rather than assumed: 1 if the second row is F2, otherwise
        // 0.
        int done = "F2".equals(((ContentValues) picker.getListView().getAdapter().getItem(1)).getAsString("_taskFolderId")) ? 1 : 0;
        picker.onListItemClick(picker.getListView(), null, done, done);
        // "Move selected task to folder 'Done'?"
        assertTrue("asked", waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The move runs asynchronously, so T1's server row is polled until its folder id becomes
        // F2. The task list is current again afterwards.
        assertTrue("the server moves it", waitFor(() -> "F2".equals(server.rows(NativeModules.TASKS).get(0).get("_FolderId"))));
        assertEquals(tasks, vm().getCurrentPage());
    }
}
