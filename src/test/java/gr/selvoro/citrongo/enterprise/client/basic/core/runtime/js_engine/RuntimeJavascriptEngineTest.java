/*
 * Tests the JavaScript context of a V2 application. The first test stores an application
 * definition with an ApplicationStart script, opens its page and waits for the globals the script
 * sets through JSEngine.invoke; the second runs a broken script and then a valid one directly on a
 * JavascriptEngine. Results are read from the _WEB_TEMPORARY_ global store, keyed by application
 * id and name.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The application's own JavaScript context: started when a page of a V2 application opens, it
 * runs the application's event script, whose calls reach the native actions through JSEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeJavascriptEngineTest {

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    /**
     * The key wraps the app id and name in ^^ markers, so app 2 and name started give
     * ^^2^^started^^; a missing variable reads as the empty default.
     */
    private static String global(String appId, String name) {
        return VariablesPool.getInstance().getGlobalVariable("_WEB_TEMPORARY_", "^^" + appId + "^^" + name + "^^", "").getValueNoNull();
    }

    /**
     * Polls up to 150 times at 20 ms, about three seconds, while the value is still empty, idling
     * the main looper each round.
     */
    private static String awaitGlobal(String appId, String name) throws InterruptedException {
        String value = global(appId, name);
        for (int i = 0; i < 150 && value.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            value = global(appId, name);
        }
        return value;
    }

    @Test
    public void openingAnApplicationPageStartsItsScriptAndItsStartEvent() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        DBStorage db = DBStorage.getInstance();
        ContentValues app = new ContentValues();
        app.put("_id", "2");
        // Id 2 matches the page Shop_2_ opened below; the script stores "yes " plus isInJSEngine
        // as started, then parses the JSON reply of that first invoke and stores its
        // status.complete as reply.
        app.put("_goappdescriptor", "{\"id\":\"2\",\"name\":\"Shop\",\"uid\":\"u2\",\"vuid\":\"v2\",\"defpage\":\"Shop\",\"issb\":\"0\",\"isdbg\":\"0\",\"v\":\"1\"}");
        app.put("_eventdefinitions", "ApplicationStart");
        app.put("_eventdata", "function onApplicationStart() {"
                + " var res = JSEngine.invoke('action=go.setGlobal&name=started&value=' + encodeURIComponent('yes ' + isInJSEngine));"
                + " JSEngine.invoke('action=go.setGlobal&name=reply&value=' + encodeURIComponent(JSON.parse(res).status.complete)); }");
        db.insert(db.ApplicationDefinitionTable, app);

        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();

        // isInJSEngine reads true inside the engine, and the first invoke's reply reports complete
        // as success.
        assertEquals("yes true", awaitGlobal("2", "started"));
        assertEquals("success", awaitGlobal("2", "reply"));
        // Opening the page also made application 2 the current V2 application.
        assertEquals("2", ApplicationV2Context.getInstance().getV2ApplcationInfo().getApplicationId());
    }

    @Test
    public void aScriptErrorDoesNotStopTheEngine() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        JavascriptEngine engine = new JavascriptEngine(VirtualMachine.getVMExecutionContext().getContext(), "7");
        // The unparsable script must not stop the engine: the async invoke that follows still sets
        // after to ok.
        engine.executeJavascipt("this is not javascript");
        engine.executeJavascipt("JSEngine.invokeAsync('action=go.setGlobal&name=after&value=ok', 'function(r){}', '{}')");
        assertEquals("ok", awaitGlobal("7", "after"));
        engine.terminate();
    }
}
