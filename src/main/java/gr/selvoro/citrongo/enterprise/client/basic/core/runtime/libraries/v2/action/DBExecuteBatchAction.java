/*
 * Runs a list of SQL statements against one database in the background and reports per-statement
 * results to a script callback. dbExecuteBatch reads a JSON options string with dbname, mode and
 * sql, starts an AsyncTask and returns success right away. The task parses the statement array
 * before running, picks the execution method by mode in the background, and on completion turns
 * the results into a JSON status that it passes to the callback. Unparseable options JSON, or an
 * empty database name or statement list, gives a false response and starts nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBExecuteBatchAction extends Action {
    public DBExecuteBatchAction(String apiName) {
        super(apiName);
    }

    @Override
    protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {
        return dbExecuteBatch(actionDefinition, callerScope);
    }

    private Response dbExecuteBatch(Properties actionDefinition, final String callerScope) {
        try {
            JSONObject batch = new JSONObject(actionDefinition.getProperty("options"));
            final String dbName = batch.optString("dbname");
            final String transactionMode = batch.optString("mode");
            final String sqlArray = batch.optString("sql");
            final String callback = actionDefinition.getProperty("callback");
            // optString returns an empty string for a missing key, so the isEmpty checks catch
            // absent sql and dbname keys.
            if (transactionMode == null || sqlArray.isEmpty() || dbName.isEmpty()) {
                return composeResponse(false, "An error occurred while trying to execute action %s");
            }

            new AsyncTask<Void, Void, Void>() {
                ArrayList<String> statements;
                ArrayList<String> dbExecReturnValue;

                @Override
                protected void onPreExecute() {
                    // Parsing happens here, before doInBackground runs, so a malformed sql array
                    // leaves statements null and no database call is made.
                    statements = getStatementValues(sqlArray);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // An unknown mode matches no case and, like a null statement list, leaves
                    // dbExecReturnValue null, so the callback receives an error status.
                    switch (transactionMode) {
                        case "transactional":
                            if (statements != null)
                                dbExecReturnValue = VirtualMachine.getVMExecutionContext()
                                        .databaseExecuteSQLTransactional(dbName, statements);
                            break;

                        case "stoponerror":
                            if (statements != null)
                                dbExecReturnValue = VirtualMachine.getVMExecutionContext()
                                        .databaseExecuteSQLStopOnError(dbName, statements);
                            break;

                        case "continueonerror":
                            if (statements != null)
                                dbExecReturnValue = VirtualMachine.getVMExecutionContext()
                                        .databaseExecuteSQLContOnError(dbName, statements);
                            break;
                    }

                    return null;
                }

                // Runs after the background work finishes and passes the JSON from
                // buildJSONResponse to the callback in callerScope.
                protected void onPostExecute(Void result) {
                    JSONObject jsonResp = buildJSONResponse(dbExecReturnValue, transactionMode);
                    ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, jsonResp.toString()));
                }
            }.execute();

        } catch (Exception e) {
            return composeResponse(false, "An error occurred while trying to execute action %s");
        }

        return composeResponse(true, null);
    }

    /**
     * Expects a JSON array of strings: ["DELETE FROM t","INSERT INTO t VALUES(1)"] gives two
     * statements in that order. Any parse failure returns null rather than a partial list.
     */
    private ArrayList<String> getStatementValues(String values) {
        ArrayList<String> statements = new ArrayList<String>();
        try {

            JSONArray valuesArr = new JSONArray(values);
            if (valuesArr != null) {
                for (int count = 0; count < valuesArr.length(); count++) {
                    statements.add(valuesArr.getString(count));
                }
            }
        } catch (Exception e) {
            statements = null;
        }

        return statements;
    }

    /**
     * Builds {"results":[...],"status":{...}}, where each result is a per-statement string and a
     * non-empty entry marks an error. For example, ["","no such table"] in stoponerror mode gives
     * complete "error" with an error message, while the same list in continueonerror mode still
     * gives complete "success". A null or empty list gives only an error status and no results.
     */
    private JSONObject buildJSONResponse(ArrayList<String> results, String mode) {

        JSONObject jsonObject = new JSONObject();
        JSONObject actions = new JSONObject();
        JSONArray jArrayRes = new JSONArray();
        try {
            if (results != null && !results.isEmpty()) {
                boolean hasErrorFlag = false;
                for (String entry: results) {
                    jArrayRes.put(entry);
                    if (entry != null && !entry.isEmpty()) {
                        hasErrorFlag = true;
                    }
                }

                jsonObject.put("results", jArrayRes);
                if (mode.equals("continueonerror")) {
                    // With org.json, putting null removes the key, so success statuses carry only
                    // the complete entry.
                    actions.put("error", null);
                    actions.put("complete", "success");
                    jsonObject.put("status", actions);
                }

                else {
                    if (hasErrorFlag) {
                        actions.put("error", "An error occurred during execution");
                        actions.put("complete", "error");
                        jsonObject.put("status", actions);
                    }

                    else {
                        actions.put("error", null);
                        actions.put("complete", "success");
                        jsonObject.put("status", actions);
                    }
                }
            }

            else {
                actions.put("error", "An error occurred while trying to execute action %s");
                actions.put("complete", "error");
                jsonObject.put("status", actions);
            }

        } catch (Exception e) {
            jsonObject = null;
        }

        return jsonObject;
    }
}
