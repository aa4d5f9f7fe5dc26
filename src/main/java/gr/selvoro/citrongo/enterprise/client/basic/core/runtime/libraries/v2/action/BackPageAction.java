/*
 * Sends the page stack back to a target page given by name or by number, with an optional refresh.
 * It builds a "cgo:back(...)" or "cgo:backRefresh(...)" script and runs it through the VM
 * execution context on the UI thread. A target that is not numeric gets the caller's application
 * id added to it. The method returns success before the navigation runs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import timber.log.Timber;

/**
 * c:go.backPage
 */
public class BackPageAction extends Action {
    /**
     * Initializing.
     *
     * @param actionName action name
     */
    public BackPageAction(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.backPage
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        boolean refresh = false;
        // Refresh is on only for "1" or "true", in any letter case; any other value leaves it off.
        if (StringUtils.equalsIgnoreCase(actionParams.getProperty("refresh"), "1")
                || StringUtils.equalsIgnoreCase(actionParams.getProperty("refresh"), "true"))
        {
            refresh = true;
        }

        String nameornumber = actionParams.getProperty("nameornumber");
        if (!StringUtils.isNumeric(nameornumber)) {
            String applicationId = getCallerApplicationId(callerId);
            if (applicationId != null) {
                Timber.d("Executing go back action >> appId = " + applicationId);
                // Example: the name "home" with application id "42" becomes "home_42_".
                nameornumber = nameornumber + "_" + applicationId + "_";
            } else {
                Timber.d("Executing go back action >> null appId! Do nothing.");
                // With no application id there is no page to go to, so the action does nothing but
                // still reports success.
                return composeResponse(true, null);
            }
        }

        // The anonymous Runnable can only capture effectively-final locals, so both values are
        // copied into finals here.
        final boolean refreshBack = refresh;
        final String targetPage = nameornumber;
        Activity runtimeActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        runtimeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String actionStr;

                if (refreshBack) {
                    // The target goes into the script without quotes. Example:
                    // "cgo:backRefresh(home_42_)" or "cgo:backRefresh(2)".
                    actionStr = "cgo:backRefresh(" + targetPage + ")";
                } else {
                    actionStr = "cgo:back(" + targetPage + ")";
                }
                Timber.d("Executing go back action >> " + actionStr);
                VirtualMachine.getVMExecutionContext().executeAction("", actionStr, null);
            }
        });

        return composeResponse(true, null);
    }
}
