package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import standin.server.StandInServer;

/** The outgoing queue's dispatcher resends failed posts when it fires, but not those the user cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ServicesOutgoingQueueTest {

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    private OutgoingRequestItemInfo failedPost(String order) {
        OutgoingRequestItemInfo item = new OutgoingRequestItemInfo();
        item.setTargetURL(server.baseUrl() + "/ws/");
        item.setData("cgo.m=D0_ORDERS_SEND&order=" + order);
        item.setRetryFlag(true);
        OutgoingRequestsQueue.getInstance().add(item);
        OutgoingRequestsQueue.getInstance().markFailed(item, "offline");
        return item;
    }

    private static int rows(VirtualMachine vm, String where) {
        // Counts queue rows for a SQL condition given as raw text, such as itemstatus=3.
        return vm.databaseExecuteQuery("GOCustomDBPrivate", "select uuid from OutgoingQueue where " + where).size();
    }

    @Test
    public void failedItemsAreResentAndCancelledOnesAreNot() throws Exception {
        // an IRIS with a run-once section, with which login makes the app's own databases
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS.replace("\"version\":\"1\",", "\"version\":\"1\",\"runonce\":{},"));
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        final List<String> sent = new ArrayList<String>();
        server = StandInServer.start();
        // The module records each request's order parameter in arrival order and answers with a
        // minimal envelope whose data is ok.
        server.module("D0_ORDERS_SEND", (request, s) -> {
            sent.add(request.param("order"));
            return StandInServer.Reply.text("{\"root\":{\"hdrs\":{},\"data\":\"ok\"}}");
        });
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server.address());

        OutgoingRequestItemInfo cancelled = failedPost("1");
        failedPost("2");
        // Waits up to 30 s until both items are stored with a nonzero itemstatus, so the update
        // below finds the row it targets.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && rows(vm, "itemstatus>0") < 2; )
            Thread.sleep(20);
        // the user cancels the first one from the pending items page
        vm.executeAction(vm.getCurrentPage().resolveAction("cgo:update(0,db:GOCustomDBPrivate/OutgoingQueue,\"uuid='"
                + cancelled.getUUID() + "'\",itemstatus,3)"));
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && rows(vm, "itemstatus=3") < 1; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // both were queued minutes ago (the dispatcher leaves alone what may still be on the wire: 2 minutes)
        vm.databaseExecuteSQL("GOCustomDBPrivate", "update OutgoingQueue set dateadded=" + (System.currentTimeMillis() - 5 * 60_000));
        // three minutes on (its timer's ticks take a little longer), with the device online, the dispatcher fires
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set as active so that the device reads as online when the
        // dispatcher fires.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Four minutes of looper time covers the roughly three-minute tick with margin.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        // The loop ends once only cancelled rows remain, that is, once the resent item has left
        // the table, or after 60 s.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && rows(vm, "itemstatus<>3") > 0; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Exactly order 2 was posted; order 1 kept status 3 and is still in the table.
        assertEquals("[2]", sent.toString());
        assertEquals(1, rows(vm, "itemstatus=3"));
    }
}
