/*
 * Runs a server database method in mixed mode for a table, with two flags choosing whether the
 * local LTID and the server template are fetched. Standalone builds refuse the action with a false
 * response before any property is read. The client and server properties each count as set only
 * for "1" or "true" in any case. All remaining work is done by the inherited dbExecuteServer.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

public class DBExecResynchAction extends ServiceExecuteAction {

	public DBExecResynchAction(String apiName) {
		super(apiName);
	}

	@Override
	protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {

		/*
		 * Standalone App: DbSynch
		 */
		if (CompilationConfiguration.getInstance().isStandalone()) {
			return  composeResponse(false, "Standalone App doesn't support this method...");
		}

		/*
		 * Client. Server
		 */
		boolean getLocalLTID = false;
		if (	StringUtils.equalsIgnoreCase(actionDefinition.getProperty("client"), "1") 
			 || StringUtils.equalsIgnoreCase(actionDefinition.getProperty("client"), "true")) {
			getLocalLTID = true;
		}

		boolean getServerTemplate = false;
		if (	StringUtils.equalsIgnoreCase(actionDefinition.getProperty("server"), "1") 
			 || StringUtils.equalsIgnoreCase(actionDefinition.getProperty("server"), "true")) {
			getServerTemplate = true;
		}

		return dbExecuteServer(
						actionDefinition.getProperty("method")
						, actionDefinition.getProperty("params")
						, "mixed"
						, actionDefinition.getProperty("table")
						, null
						, callerScope
						, getLocalLTID
						, getServerTemplate);
	}
}
