package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

/**
 * c:go.backToMenu
 */
public class BackToMenuAction extends Action {
    /**
     * Initializing.
     *
     * @param actionName action name
     */
    public BackToMenuAction(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.backToMenu
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        // The VM context must be an Activity; any other Context fails this cast.
        Activity runtimeActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

        // Navigation is posted to the UI thread, so execute returns before it happens.
        runtimeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VirtualMachine.getVMExecutionContext().executeAction("", "cgo:backToMenu()", null);
            }
        });

        // Success is reported whether or not the posted navigation later succeeds.
        return composeResponse(true, null);
    }
}
