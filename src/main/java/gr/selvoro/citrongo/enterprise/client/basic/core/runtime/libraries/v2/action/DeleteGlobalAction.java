/*
 * Clears an application-scoped global variable by overwriting it with an empty string in the
 * shared variables pool, then reports success.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class DeleteGlobalAction extends Action {
	public DeleteGlobalAction(String action) {
		super(action);
	}


	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        String appId = getCallerApplicationId(callerID);
		String variableName = input.getProperty("name");
        // Prefixing the application id keeps names separate per app, e.g. app "a1" and name "x"
        // give "^^a1^^x^^".
        variableName = String.format("^^%s^^%s^^", appId, variableName);

		// Clear the value in memory
		VariablesPool.getInstance().addGlobalVariable("_WEB_TEMPORARY_", variableName, "");

		return composeResponse(true, null);
	}
}
