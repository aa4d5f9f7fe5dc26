package gr.selvoro.testfra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** Opens a module page the way the program does: the VM runs cgo:openPage on its host activity. */
public final class ModulesTestSupport {

    private ModulesTestSupport() {
    }

    public static Intent openPage(String server, String pageName) {
        SessionData.getInstance().setURLScheme("http");
        SessionData.getInstance().setUserNodeServerURL(server);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.attachRunTimeContext(host, null);
        vm.executeAction("", "cgo:openPage('" + pageName + "')", null);
        ShadowLooper.idleMainLooper();
        return shadowOf(host).getNextStartedActivity();
    }
}
