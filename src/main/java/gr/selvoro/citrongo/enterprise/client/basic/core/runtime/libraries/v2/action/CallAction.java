package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

/**
 * c:go.call
 */
public class CallAction extends Action {
    /**
     * Initializing.
     *
     * @param actionName action type
     */
    public CallAction(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.call
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        String phoneNumber = actionParams.getProperty("phonenumber");
        // The number is placed inside a single-quoted script literal, so a quote or backslash
        // would end or change that literal. Such input is rejected.
        if (phoneNumber != null && (phoneNumber.indexOf('\'') >= 0 || phoneNumber.indexOf('\\') >= 0)) {
            return composeResponse(false, "Invalid phone number.");
        }
        String script = String.format("cgo:call('%s')", phoneNumber);

        // Unlike the navigation actions, this runs on the calling thread and is not posted to the
        // UI thread.
        VirtualMachine.getVMExecutionContext().executeAction("", script, null);

        return composeResponse(true, null);
    }
}
