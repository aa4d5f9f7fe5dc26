/*
 * Forwards a server database call, built from the method, params, type and table properties, to
 * the inherited dbExecuteServer with the LTID and template flags both off. Standalone builds get a
 * false response instead.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class DBExecServerAction extends ServiceExecuteAction {
	public DBExecServerAction(String apiName) {
		super(apiName);
	}

	@Override
	protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {
		if (CompilationConfiguration.getInstance().isStandalone()) {
			return composeResponse(false, "Standalone App doesn't support this method...");
		}

		return dbExecuteServer(
				actionDefinition.getProperty("method")
				, actionDefinition.getProperty("params")
				, actionDefinition.getProperty("type")
				, actionDefinition.getProperty("table")
				, null
				, callerScope
				, false
				, false);
	}
}
