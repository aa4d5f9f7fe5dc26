package gr.selvoro.testfra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueueDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** Opens a module page the way the program does: the VM runs cgo:openPage on its host activity. */
public final class ModulesTestSupport {

    private ModulesTestSupport() {
    }

    /**
     * Stores rows the way data received from the server is stored (the storage's data mapper),
     * then sends the push broadcast that tells open screens to reload that storage.
     */
    public static void storeAndPush(String storageUri, String dataMap, ContentValues... rows) {
        String table = storageUri.substring(storageUri.lastIndexOf('/') + 1);
        DataBunch bunch = new DataBunch();
        bunch.setStoragePath(storageUri);
        bunch.setDataForInsertion(new ArrayList<ContentValues>(Arrays.asList(rows)));
        DataMapperFactory.createMapper(storageUri, dataMap).dataAvailableFromProvider(null, bunch);
        waitFor(() -> VirtualMachine.getVMExecutionContext().tableExists("DBCgo", table)
                && VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", "select * from " + table).size() >= rows.length);
        push(storageUri);
    }

    public static void push(String storageUri) {
        Intent push = new Intent("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
        push.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", storageUri);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        settle();
    }

    /** Lets background database work and the main looper finish. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles the main looper while background work (database, requests to the stand-in server) runs,
     * until the condition holds or 120 s have passed; the caller then asserts what it waited for.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    public static ContentValues row(String... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    /**
     * Gives the test a fresh VM over databases defined by an IRIS document that holds the DBCgo
     * tables of the calendar, chat, groups and notes modules (src/test/resources/modules-iris.json).
     */
    public static void defineModuleTables() {
        try {
            // the previous test's outgoing-request threads work on that test's databases
            if (OutgoingRequestsQueueDispatcher.hasInstance()) {
                OutgoingRequestsQueueDispatcher.getInstance().stop();
            }
            if (OutgoingRequestsQueue.hasInstance()) {
                OutgoingRequestsQueue.getInstance().stop();
            }
            for (Class<?> singleton : new Class<?>[] {VirtualMachine.class, DBStorage.class,
                    OutgoingRequestsQueueDispatcher.class, OutgoingRequestsQueue.class}) {
                for (java.lang.reflect.Field field : singleton.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            java.io.InputStream in = ModulesTestSupport.class.getClassLoader().getResourceAsStream("modules-iris.json");
            String iris = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            new IrisParser(RuntimeEnvironment.getApplication()).parse(iris);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static standin.server.StandInServer plainServer;

    /**
     * A stand-in server with no module handlers: every data request gets "not found" at once, so
     * a test that works on stored data is not held up by requests to an address nobody answers.
     */
    public static String serverWithoutModules() {
        try {
            if (plainServer == null) {
                plainServer = standin.server.StandInServer.start();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return plainServer.address();
    }

    /** Taps the desktop's menu cell that shows the label, as the user does, and returns the activity the tap starts. */
    public static Intent tapCell(Activity desktop, String label) {
        android.view.View cell = gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest.findText(desktop.getWindow().getDecorView(), label);
        if (cell == null) {
            throw new AssertionError("no menu cell " + label);
        }
        while (!cell.performClick()) {
            cell = (android.view.View) cell.getParent();
        }
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(desktop).getNextStartedActivity()) != null);
        return started[0];
    }

    public static Intent openPage(String server, String pageName) {
        defineModuleTables();
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server);
        // the VM's host, as in the program: the desktop attaches itself to the VM
        Activity host = Robolectric.buildActivity(MainDesktop.class).setup().get();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        // the VM reads its stored variables on start; the server of this test wins
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server);
        vm.executeAction("", "cgo:openPage('" + pageName + "')", null);
        ShadowLooper.idleMainLooper();
        return shadowOf(host).getNextStartedActivity();
    }
}
