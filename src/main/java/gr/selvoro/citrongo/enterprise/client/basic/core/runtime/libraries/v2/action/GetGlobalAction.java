/*
 * Reads a variable from the global "_WEB_TEMPORARY_" scope under a key namespaced by the caller's
 * application id and returns its value as a success response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.DataPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class GetGlobalAction extends Action {

    public GetGlobalAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        final String appId = getCallerApplicationId(callerID);
        String variableName = input.getProperty("name");

        // The key wraps the id and name in "^^" markers, so app "a1" asking for "x" reads
        // "^^a1^^x^^"; a missing name is formatted as "null".
        String prefixedVariableName = String.format("^^%s^^%s^^", appId, variableName);

        DataPool.VariableLookUpSet variableValue = VariablesPool.getInstance().getGlobalVariable("_WEB_TEMPORARY_", prefixedVariableName, "");
        return composeResponse(null, variableValue.getValueNoNull(), true, null);
    }

}
