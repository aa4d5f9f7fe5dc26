/*
 * Starts a desktop from the shared test IRIS, unpacks the bundled HTML resources under the store
 * data folder, and runs script in a JavascriptEngine with id 8. The script calls go.setGlobal
 * asynchronously, and its callback stores the result's completion status and an extras field in a
 * global named reply. The test polls that global for up to 60 seconds. tearDown closes the desktop
 * after every test.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.JavascriptEngine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

/**
 * The bundled HTML resources (raw/htmlpages) that start-up unpacks into the resources folder: the
 * shared script there is what an application's JavaScript engine loads, so action results reach
 * the script's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class InfraHtmlPagesTest {

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    @Test
    public void unpackedScriptHandsActionResultsToCallbacks() throws Exception {
        // The desktop provides the VM execution context whose Context the engine below is built
        // on.
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        File resources = new File(FileSystemLocations.getStoreDataDirPath(), "resources");
        IrisHTMLResources.extractRawHtmlResourcesToInternalStorage(RuntimeEnvironment.getApplication(), resources);

        JavascriptEngine engine = new JavascriptEngine(VirtualMachine.getVMExecutionContext().getContext(), "8");
        // The callback joins result.status.complete and extras.page with a dash, so success-Shop
        // shows that both the action result and the JSON extras reached it.
        engine.executeJavascipt("JSEngine.invokeAsync('action=go.setGlobal&name=color&value=red',"
                + " 'function(result, extras) { JSEngine.invoke(\"action=go.setGlobal&name=reply&value=\""
                + " + result.status.complete + \"-\" + extras.page); }', '{\"page\":\"Shop\"}')");

        String reply = "";
        // Each pass idles the main looper, then sleeps 20 ms before reading the global; the loop
        // ends at the first non-empty value or once 60000 ms have passed.
        for (long end = System.currentTimeMillis() + 60_000; reply.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // The variable name carries the engine id 8 given above, and the empty default keeps
            // the loop going until the callback has set it.
            reply = VariablesPool.getInstance().getGlobalVariable("_WEB_TEMPORARY_", "^^8^^reply^^", "").getValueNoNull();
        }
        // Terminated before the assert, so the engine is stopped whether or not the check passes.
        engine.terminate();
        assertEquals("success-Shop", reply);
    }
}
