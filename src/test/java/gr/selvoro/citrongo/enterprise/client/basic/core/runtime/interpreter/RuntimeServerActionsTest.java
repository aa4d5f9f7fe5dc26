/*
 * Checks that cgo:postData sends a page form to the server started in the test and shows the
 * server's reply as a toast. The desktop is started, the Orders page opened, and a chain sets a
 * page variable and posts a form that uses it; the server's ORDERS rows must then hold the sent
 * fields, and the latest toast must carry the server's message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import static org.junit.Assert.assertEquals;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.server.RuntimeModules;
import standin.server.StandInServer;

/** cgo: actions that talk to the user-node server, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeServerActionsTest {

    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void postDataSendsThePageFormAndShowsTheServersMessage() throws Exception {
        server = StandInServer.start();
        RuntimeModules.install(server);
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();

        // cgo.m in the URL names the ORDERS module, so the server files the row under that key;
        // ${status} in the form is replaced by the value new set earlier in the same chain.
        vm.executeAction(vm.getCurrentPage().resolveAction("cgo:setPageVar(${status},'new');cgo:postData('"
                + server.baseUrl() + "/ws/?cgo.m=" + RuntimeModules.ORDERS + "','item=pens&status=${status}')"));

        // The loop tests this same list object each round without fetching it again, waiting up to
        // 200 rounds of 20 ms for both a row and a toast.
        List<Map<String, String>> rows = server.rows(RuntimeModules.ORDERS);
        for (int i = 0; i < 200 && (rows.isEmpty() || ShadowToast.getTextOfLatestToast() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, rows.size());
        assertEquals("pens", rows.get(0).get("item"));
        assertEquals("new", rows.get(0).get("status"));
        assertEquals("1 order(s) received", ShadowToast.getTextOfLatestToast());
    }
}
