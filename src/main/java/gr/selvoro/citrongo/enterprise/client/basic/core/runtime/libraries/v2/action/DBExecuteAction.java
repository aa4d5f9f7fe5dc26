/*
 * Runs one SQL statement on a named database through the VM execution context and wraps the
 * outcome in a DataResponse. Statements that start with select, ignoring leading spaces and case,
 * run as queries, and their rows become a JSON array. Every other statement runs as plain SQL.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.DataResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBExecuteAction  extends Action{
	public DBExecuteAction(String apiName) { super(apiName);	}

	@Override
	protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {
		return dbExecute(
				actionDefinition.getProperty("dbname")
				, actionDefinition.getProperty("sql")
			);
	}

	/*
	 * Private execution of all database operations
	 * 
	 */
	private Response dbExecute(String dbName, String sqlStatement) {

		DataResponse response;
		String sqlStatementTrimmed = StringUtils.trim(sqlStatement);

		// The trimmed text only chooses the path; the original, untrimmed statement is what gets
		// executed.
		if (StringUtils.startsWithIgnoreCase(sqlStatementTrimmed, "select")) {
			/*
			 * SELECT : executeQuery
			 */
			try {
				JSONArray itemsArray = new JSONArray();
				ArrayList<ContentValues> queryResult = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(dbName, sqlStatement);
				// Each row becomes one JSON object keyed by column name, so a row with name Ann
				// gives {"name":"Ann"}. The array's length is passed as the row count.
				for (ContentValues resultRow : queryResult) {
					JSONObject resultRowInJSON = new JSONObject();
					Set<Map.Entry<String, Object>> emailValues = resultRow.valueSet();
					for (Map.Entry<String, Object> entry : emailValues) {
						String columnName = entry.getKey();
						String columnValue = (String) entry.getValue();
						resultRowInJSON.put(columnName, columnValue);
	                }
					itemsArray.put(resultRowInJSON);
				}
				response = composeResponse(itemsArray.toString(), null, true, null, itemsArray.length(), 0,0);
			} catch (JSONException e) {
				response = composeResponse(null, null, false, "Error executing DB SELECT", 0, 0,0);
			} catch (Exception e) {
				// Any failure other than a JSON error returns the exception's own message.
				response = composeResponse(null, null, false, e != null ? e.getMessage() : "Error executing DB SELECT", 0, 0,0 );
			}

		} else {
			/*
			 * Other(create delete update alter): executeSQL
			 */
			String result = VirtualMachine.getVMExecutionContext().databaseExecuteSQL(dbName, sqlStatement);

			// An empty result string counts as success; a non-empty one is returned as the error
			// message.
			response = composeResponse(null, null, result.length() == 0, result, 0, 0, 0);
		}
		return response;
	}
}
