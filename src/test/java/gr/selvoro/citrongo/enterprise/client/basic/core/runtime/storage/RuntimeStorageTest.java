/*
 * Exercises the application databases declared in the IRIS runonce section. IRIS splices a DBCgo
 * database, holding an Orders table of two text columns, into the shared VM test IRIS. ordersPage
 * starts the desktop, opens the Orders page and empties the table, because the VM and its
 * databases outlive one test. The tests then write rows through page actions or batch SQL and read
 * them back through titles. Writes made by page actions are awaited with titlesWhenSettled, since
 * they finish in the background.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.storage;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The application's own databases (IRIS runonce section), written by cgo: actions and db.executeBatch. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeStorageTest {

    /**
     * String.replace changes every occurrence of the marker, and the base IRIS holds it once,
     * right after iris opens. The runonce block lands there, as a sibling of defaultpage and app.
     * If the base string loses that marker, nothing is replaced and no database is declared.
     */
    public static final String IRIS = RuntimeVirtualMachineTest.IRIS.replace("\"version\":\"1\",",
            "\"version\":\"1\",\"runonce\":{\"databases\":{\"version\":\"1\",\"database\":{\"name\":\"DBCgo\","
            + "\"dbtable\":{\"name\":\"Orders\",\"dbcol\":[{\"name\":\"id\",\"type\":\"text\"},{\"name\":\"title\",\"type\":\"text\"}]}}}},");

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    private static VirtualMachine ordersPage() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // Opening Orders_1_ gives the current page whose resolveAction the first test uses.
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        // the VM and its databases live as long as the process, across tests
        vm.databaseExecuteSQL("DBCgo", "delete from Orders");
        return vm;
    }

    private static String titles(VirtualMachine vm) {
        StringBuilder titles = new StringBuilder();
        // order by id sorts the text ids, so '1' comes before '2'. Each title is followed by ';',
        // so an empty table gives "" and two rows give, for example, "Pens;Ink;".
        for (ContentValues row : vm.databaseExecuteQuery("DBCgo", "select title from Orders order by id")) {
            titles.append(row.getAsString("title")).append(';');
        }
        return titles.toString();
    }

    /** Lets the background database work and the main looper finish. */
    private static String titlesWhenSettled(VirtualMachine vm, String expected) throws InterruptedException {
        // Polls every 20 ms for up to 30 s until the titles match. On timeout it returns the last
        // value read, so the caller's assertEquals reports what was actually in the table.
        String titles = titles(vm);
        long deadline = System.currentTimeMillis() + 30000;
        while (!titles.equals(expected) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            titles = titles(vm);
        }
        return titles;
    }

    @Test
    public void pageActionsWriteTheApplicationDatabase() throws Exception {
        VirtualMachine vm = ordersPage();
        // Two cgo:insert actions joined by ';' are resolved and run as one action string.
        vm.executeAction(vm.getCurrentPage().resolveAction("cgo:insert(0,db:DBCgo/Orders,id,1,title,Pens);"
                + "cgo:insert(0,db:DBCgo/Orders,id,2,title,Ink)"));
        assertEquals("Pens;Ink;", titlesWhenSettled(vm, "Pens;Ink;"));

        // The update retitles row 2 to Paper and the delete removes row 1, leaving "Paper;".
        vm.executeAction(vm.getCurrentPage().resolveAction("cgo:update(0,db:DBCgo/Orders,\"id='2'\",title,Paper)"));
        vm.executeAction(vm.getCurrentPage().resolveAction("cgo:delete(0,db:DBCgo/Orders,\"id='1'\")"));
        assertEquals("Paper;", titlesWhenSettled(vm, "Paper;"));
    }

    @Test
    public void batchModesDifferInWhatAFailureKeeps() throws Exception {
        VirtualMachine vm = ordersPage();
        // The middle statement names a table that does not exist, so each mode meets one failure
        // at index 1 of a three-statement batch.
        ArrayList<String> batch = new ArrayList<String>(Arrays.asList(
                "insert into Orders (id, title) values ('1', 'A')",
                "insert into NoSuchTable (id) values ('2')",
                "insert into Orders (id, title) values ('3', 'C')"));

        // The transactional mode returns two results and keeps nothing. The first result is "",
        // like the result for the successful third insert in the continue-on-error run below.
        ArrayList<String> transactional = vm.databaseExecuteSQLTransactional("DBCgo", batch);
        assertEquals(2, transactional.size());
        assertEquals("", transactional.get(0));
        assertEquals("", titles(vm));

        // The stop-on-error mode also returns two results, but keeps the insert of A that ran
        // before the failure.
        ArrayList<String> stopOnError = vm.databaseExecuteSQLStopOnError("DBCgo", batch);
        assertEquals(2, stopOnError.size());
        assertEquals("A;", titles(vm));

        // Orders has no key, so without this delete the next run would leave "A;A;C;" instead of
        // "A;C;".
        vm.databaseExecuteSQL("DBCgo", "delete from Orders");
        ArrayList<String> continueOnError = vm.databaseExecuteSQLContOnError("DBCgo", batch);
        // The continue-on-error mode runs past the failure and returns a result for all three
        // statements, keeping A and C.
        assertEquals(3, continueOnError.size());
        assertEquals("", continueOnError.get(2));
        assertEquals("A;C;", titles(vm));

        // An unknown database name gives null rather than a list of results.
        assertEquals(null, vm.databaseExecuteSQLTransactional("NoSuchDb", batch));
    }
}
