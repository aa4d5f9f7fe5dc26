/*
 * Checks the read-only task pages: the folder tree fetched on Reload, a folder's tasks, and a
 * task's details. setUp only starts the server and declares the local tables, so each test seeds
 * its own folders and tasks before opening the tree. The second test sends folders child-first and
 * still expects each parent listed above its child, so the tree is ordered by parentage rather
 * than by arrival.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ListAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.NativeModules;
import standin.server.StandInServer;

/** Tasks: the folder tree from the server, a folder's tasks, a task's details. */
@RunWith(RobolectricTestRunner.class)
public class NativeTasksTest {

    /**
     * Columns of the local task table. NativeTaskEditingTest uses the same list, which is why the
     * field is package-visible.
     */
    static final String TASK_COLUMNS = "_Id,_FolderId,_Subject,hasDueDate,_DueDate,_Priority,_IsComplete,_DateCompleted,_IsOverdue,_HasAttachment,_IsRecurring,_numOfDueDays,_Owner,hasStartDate,_StartDate,hasDateCompleted,_Status,_PercentageComplete,_TotalWork,_TotalWorkUnit,_ActualWork,_ActualWorkUnit,_Mileage,_Billing,_Companies,_BodyText,_BodyHTML";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = NativeTestSupport.startServer();
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "TasksTreeFolder_11499_" },
                "D0_11499_DB76:_taskFolderId,_taskParentFolderId,_taskFolderName",
                "D0_11499_DB79:" + TASK_COLUMNS));
    }

    @After
    public void tearDown() {
        NativeTestSupport.finishDesktop();
        server.stop();
    }

    @Test
    public void folderTreeThenTasksOfAFolderThenDetails() throws Exception {
        // F1 is a root (parent -1) and F2 is its child, giving a two-level tree.
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F1", "_taskParentFolderId", "-1", "_taskFolderName", "Tasks"));
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F2", "_taskParentFolderId", "F1", "_taskFolderName", "Project X"));
        // T1 is filed in F2 and T2 in F1, so opening F2 must show T1 alone.
        server.rows(NativeModules.TASKS).add(row("_Id", "T1", "_FolderId", "F2", "_Subject", "Write report", "_Priority", "2", "_IsComplete", "0",
                "hasDueDate", "0", "_BodyText", "Quarterly numbers", "_BodyHTML", "<p>Quarterly numbers</p>", "_Status", "1", "_PercentageComplete", "25",
                "_HasAttachment", "0", "_IsOverdue", "0", "_IsRecurring", "0", "hasStartDate", "0", "hasDateCompleted", "0", "_Owner", "Anna",
                "_DueDate", "{dt}1767225600000", "_StartDate", "{dt}1767139200000", "_DateCompleted", "{dt}1767225600000"));
        // This row is sparse; the task columns it leaves out carry no values.
        server.rows(NativeModules.TASKS).add(row("_Id", "T2", "_FolderId", "F1", "_Subject", "Other", "_IsComplete", "0", "hasDueDate", "0", "_HasAttachment", "0"));

        vm().executeAction("Menu_1_", "cgo:openPage(TasksTreeFolder_11499_)", null);
        settle();
        final TasksMainPage folders = (TasksMainPage) vm().getCurrentPage();
        // The folder tree is a reference source: Reload fetches it from the server.
        NativeTestSupport.tapMenu("Reload");
        // Exactly two rows means both levels are listed together, not just the root.
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 2));
        ListAdapter adapter = folders.getListView().getAdapter();
        // The tree puts the child under its parent.
        assertEquals("Tasks", ((ContentValues) adapter.getItem(0)).getAsString("_taskFolderName"));
        assertEquals("Project X", ((ContentValues) adapter.getItem(1)).getAsString("_taskFolderName"));

        // Position 1 is Project X, which is F2.
        folders.onListItemClick(folders.getListView(), null, 1, 1);
        settle();
        final TaskListPage tasks = (TaskListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // Exactly one task, T1, because T2 belongs to the other folder.
        assertTrue("tasks arrive", waitFor(() -> tasks.getListView().getAdapter().getCount() == 1));
        assertEquals("Write report", ((ContentValues) tasks.getListView().getAdapter().getItem(0)).getAsString("_Subject"));

        // Opens T1's details page.
        tasks.onListItemClick(tasks.getListView(), null, 0, 0);
        settle();
        TaskDetailsPage details = (TaskDetailsPage) vm().getCurrentPage();
        android.widget.TextView subject = (android.widget.TextView) details.getView().findViewById(gr.selvoro.citrongo.enterprise.client.basic.R.id.taskDetailsSubject);
        assertEquals("Write report", subject.getText().toString());
    }

    @Test
    public void aSubfolderThatArrivesBeforeItsParentIsShownUnderIt() throws Exception {
        // Rows are given deepest first: F3 before its parent F2, and F2 before its parent F1.
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F3", "_taskParentFolderId", "F2", "_taskFolderName", "Drafts"));
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F2", "_taskParentFolderId", "F1", "_taskFolderName", "Project X"));
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F1", "_taskParentFolderId", "-1", "_taskFolderName", "Tasks"));

        vm().executeAction("Menu_1_", "cgo:openPage(TasksTreeFolder_11499_)", null);
        settle();
        final TasksMainPage folders = (TasksMainPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // All three folders must appear, in the order F1, F2, F3, with each parent above its
        // child, whatever order the server sent them in.
        assertTrue("folders arrive", waitFor(() -> folders.getListView().getAdapter().getCount() == 3));
        ListAdapter adapter = folders.getListView().getAdapter();
        assertEquals("Tasks", ((ContentValues) adapter.getItem(0)).getAsString("_taskFolderName"));
        assertEquals("Project X", ((ContentValues) adapter.getItem(1)).getAsString("_taskFolderName"));
        assertEquals("Drafts", ((ContentValues) adapter.getItem(2)).getAsString("_taskFolderName"));
    }
}
