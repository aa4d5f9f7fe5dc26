package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import timber.log.Timber;

/**
 * Default action for unknown actions. It returns error response.
 */
public class BlankAction extends Action {
    /**
     * Initializing.
     *
     * @param actionName action name
     */
    public BlankAction(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, String callerId, Properties extras) throws Exception {
        // The "action" parameter is only logged; it shows "null" if it is absent.
        Timber.d("Unknown method " + actionParams.getProperty("action"));
        // This always fails, so an unrecognised action name never looks successful to the caller.
        return composeResponse(false, "Method is not supported.");
    }
}
