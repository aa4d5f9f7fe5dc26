/*
 * Runs a named server web-service method for a script action and turns the outcome into a
 * Response. execute reads the JSON 'options' input, turns blank values into null, and hands off to
 * dbExecuteServer. dbExecuteServer builds the service URL, packs parameters and headers into form
 * fields, then branches on type. The 'online' branch posts synchronously and returns the table's
 * rows from the reply's 'insert' object as JSON text, rewriting '{null}' and '{dt}' markers. The
 * 'mixed' branch posts on a background thread and blocks until a broadcast carrying its request
 * token reports how many rows were stored locally, or until a timeout passes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpConnector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * dbExecuteServer is protected so subclasses can call it with their own type and flags; the
 * resynch action reuses it in mixed mode.
 */
public class ServiceExecuteAction extends Action {
    public ServiceExecuteAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{
        Response response;
        // Standalone builds have no server, so they fail at once without reading any input.
        if(CompilationConfiguration.getInstance().isStandalone()){
            response=composeResponse(false,"Standalone App doesn't support this method...");
        }else{
            JSONObject options=new JSONObject(input.getProperty("options"));

            // optString yields an empty string for a missing key, so each blank or whitespace-only
            // value is turned into null below. A null type later falls to the unknown-type
            // failure.
            String method=options.optString("method");
            String table=options.optString("table");
            String type=options.optString("type");
            String params=options.optString("parameters");
            String headers=options.optString("headers");
            if(method.trim().equalsIgnoreCase("")) method=null;
            if(table.trim().equalsIgnoreCase("")) table=null;
            if(type.trim().equalsIgnoreCase("")) type=null;
            if(params.trim().equalsIgnoreCase("")) params=null;
            if(headers.trim().equalsIgnoreCase("")) headers=null;

            // Plain execution always sends the stored ltid and never the fpo flag.
            response = dbExecuteServer(method,params,type,table,headers,callerID,false,false);
        }
        return response;
    }

    /**
     * callerScope is not read here. Failures inside the online and mixed branches are caught and
     * returned as a Response with success false instead of being thrown.
     */
    protected Response dbExecuteServer(final String method, String params, String type, String table, String headers, String callerScope, boolean sendEmptyLTID, boolean sendFPO) {
        Response toReturn = null;
        // The method name is substituted first from a local map, then the CONFIG placeholders are
        // resolved from the global variables pool. For example, method 'getItems' gives a URL
        // ending in '/ws/?cgo.m=getItems'.
        String urlTemplate = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}";

        ReplaceableItemsCollection replaceableItems = new ReplaceableItemsCollection();
        replaceableItems.getStorageForOthers().put("${METHODNAME}", method);

        //replace the method name placeholder in the url
        urlTemplate = VariableResolver.getInstance().replaceVariables(urlTemplate, replaceableItems.getStorageForOthers());

        //get the global variables from the pool
        urlTemplate = VariableResolver.getInstance().resolveVariables(urlTemplate, VariablesPool.getInstance());

        String methodToCall = urlTemplate;

        HashMap<String, String> dataToSend = new HashMap<String, String>();

        /********************************** read parameters and create a hashmap from them **********************************/
        if (params != null && params.length() > 0){
            try{
                JSONObject paramsJson = new JSONObject(params);
                Iterator<String> keys = paramsJson.keys();
                String paramName;
                while (keys.hasNext()) {
                    paramName = keys.next();
                    // Each top-level key becomes a form field. If parsing fails partway, the
                    // fields already added stay, and cgo.t is not added, because the table field
                    // is only put after all keys are read.
                    dataToSend.put(paramName, paramsJson.getString(paramName));
                }
                dataToSend.put("cgo.t", table);
                Timber.d("service.dbExecuteServer params [" + dataToSend.toString() + "]");
            }
            catch (Exception err) {
                Timber.d("service.dbExecuteServer params are not in JSON");
            }
        }
        /********************************** read headers and create a hashmap from them **********************************/
        if (headers != null && headers.length() > 0){
            try{
                JSONObject headersWrapper = new JSONObject();
                JSONObject headersJson = new JSONObject(headers);
                headersWrapper.put("headers", headersJson);
                String val = headersWrapper.toString();
                // Headers travel as one field holding a wrapped JSON object: {"A":"1"} is sent as
                // cgo.hdrs={"headers":{"A":"1"}}. Headers that don't parse are dropped with only a
                // log line.
                dataToSend.put("cgo.hdrs", val);
                Timber.d("service.dbExecuteServer headers [" + val + "]");
            }
            catch (Exception err) {
                Timber.d("service.dbExecuteServer headers are not in JSON");
            }
        }

        if (StringUtils.equalsIgnoreCase(type, "online")) {
            /********************************** call server method **********************************/
            final String methodCallUrl = methodToCall;
            final HashMap<String, String> webServiceData = dataToSend;
            final String tableName = table;
            // This is a blocking call. The raw reply text must be a JSON object holding an
            // 'insert' object keyed by table name.
            String answer = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(methodCallUrl,
                    webServiceData, false);
            try {
                JSONObject answerJson = new JSONObject(answer);
                // A reply without 'insert', or one that is not JSON, throws here and is reported
                // as a failure by the catch below.
                JSONObject insertJson = answerJson.getJSONObject("insert");
                // The table's entry may be an array of rows or a single row object; both end up as
                // a JSON array string.
                if (insertJson.optJSONArray(tableName) != null) {
                    JSONArray insertJSONA = insertJson.getJSONArray(tableName);
                    // replace the "{null}" markers with empty strings
                    String rowsJson = insertJSONA.toString();
                    // The '{dt}' test runs on the whole serialized array, so the slower per-row
                    // rebuild only happens when some text contains the marker.
                    if(!StringUtils.containsIgnoreCase(rowsJson, "{dt}")){
                        // For example, [{"a":"{null}"}] becomes [{"a":""}].
                        rowsJson = StringUtils.replace(insertJSONA.toString(), "{null}", "");
                        // The added-row count is the array length; the deleted and modified counts
                        // are always zero in this branch.
                        toReturn = composeResponse(rowsJson, null, true, null, insertJSONA.length(), 0, 0);
                    } else {
                        // check each array item for "{dt}".... and change it accordingly in order to be converted to a timestamp...
                        JSONArray rowsArray = new JSONArray();
                        for(int iterArray = 0; iterArray < insertJSONA.length(); iterArray++){
                            String value = insertJSONA.getJSONObject(iterArray).toString();
                            // Rows without the marker are copied as they are. Rows with it are
                            // rebuilt field by field, and transformDateTimeField only changes
                            // values that start with '{dt}'.
                            if(!StringUtils.containsIgnoreCase(value, "{dt}")){
                                rowsArray.put(insertJSONA.getJSONObject(iterArray));
                            } else {
                                JSONObject convertedRow = new JSONObject();
                                Iterator<String> keys = insertJSONA.getJSONObject(iterArray).keys();
                                while (keys.hasNext()) {
                                    String key       = keys.next();
                                    String fieldValue  = insertJSONA.getJSONObject(iterArray).getString(key);
                                    fieldValue = transformDateTimeField(fieldValue);
                                    convertedRow.put(key, fieldValue);
                                }
                                rowsArray.put(convertedRow);
                            }
                        }
                        rowsJson = StringUtils.replace(rowsArray.toString(), "{null}", "");
                        toReturn = composeResponse(rowsJson, null, true, null, rowsArray.length(), 0, 0);

                    }
                } else if (insertJson.optJSONObject(tableName) != null) {
                    // A single row object is wrapped into a one-element array, so callers see the
                    // same shape as in the array case.
                    JSONObject insertJSONObject = insertJson.getJSONObject(tableName);
                    // replace the "{null}" markers with empty strings
                    String rowsJson = insertJSONObject.toString();
                    if(!StringUtils.containsIgnoreCase(rowsJson, "{dt}")){
                        JSONArray rowsArray = new JSONArray();
                        rowsArray.put(insertJSONObject);
                        rowsJson = StringUtils.replace(rowsArray.toString(), "{null}", "");
                        toReturn = composeResponse(rowsJson, null, true, null, rowsArray.length(), 0, 0);
                    } else {
                        // check each array item for "{dt}".... and change it accordingly in order to be converted to a timestamp...
                        JSONObject convertedRow = new JSONObject();
                        Iterator<String> keys = insertJSONObject.keys();
                        while (keys.hasNext()) {
                            String key       = keys.next();
                            String fieldValue  = insertJSONObject.getString(key);
                            fieldValue = transformDateTimeField(fieldValue);
                            convertedRow.put(key, fieldValue);
                        }
                        JSONArray rowsArray = new JSONArray();
                        rowsArray.put(convertedRow);
                        rowsJson = StringUtils.replace(rowsArray.toString(), "{null}", "");
                        toReturn = composeResponse(rowsJson, null, true, null, rowsArray.length(), 0, 0);
                    }
                } else {
                    // A reply whose 'insert' has no entry for the table counts as success with
                    // zero rows.
                    toReturn = composeResponse(null, null, true, null, 0, 0, 0);
                }
            } catch (Exception e) {
                toReturn = composeResponse(null, null, false, e.getLocalizedMessage(), 0, 0, 0);
            }
        }else if(StringUtils.equalsIgnoreCase(type, "mixed")){
            try {
                /********************************** call server method **********************************/
                final String methodCallUrl = methodToCall;
                final HashMap<String, String> webServiceData = dataToSend;
                final Object sendRequestWatcher;
                sendRequestWatcher = new Object();
                final String tableName = table;
                // The broadcast's storage path must equal this string for the request to count as
                // successful; table 'orders' expects 'db:DBCgo/orders'.
                final String dtName = ("db:DBCgo/" + tableName);

                // A fresh random token ties this request to its broadcast, so broadcasts for other
                // requests are ignored.
                final String requestToken = UUID.randomUUID().toString();

                final IntentFilter filter = new IntentFilter();
                filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
                // One-element arrays act as mutable holders that the receiver and the sender
                // thread can write, since anonymous classes may only capture effectively final
                // locals. Indices 0, 1 and 2 hold the added, deleted and modified row counts.
                final int[] affectedRows = new int[] { 0, 0, 0 };
                final boolean[] success = new boolean[] { false };
                final boolean[] done = new boolean[] { false };
                final String[] errorMsg = new String[]{""};

                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION"
                                .equals(intent.getAction())) {
                            String extraString = intent
                                    .getStringExtra("gr.selvoro.citrongo.enterprise.client.REQUEST_TOKEN_EXTRA");
                            // Broadcasts with another token are ignored. Any count missing from
                            // the intent keeps its value of zero.
                            if (requestToken.equals(extraString)) {
                                if(intent.hasExtra("gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA")){
                                    affectedRows[0] = intent
                                            .getIntExtra(
                                                    "gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA",
                                                    0);
                                }
                                if(intent.hasExtra("gr.selvoro.citrongo.enterprise.client.DELETED_ROWS_EXTRA")){
                                    affectedRows[1] = intent
                                            .getIntExtra(
                                                    "gr.selvoro.citrongo.enterprise.client.DELETED_ROWS_EXTRA",
                                                    0);
                                }
                                if(intent.hasExtra("gr.selvoro.citrongo.enterprise.client.MODIFIED_ROWS_EXTRA")){
                                    affectedRows[2] = intent
                                            .getIntExtra(
                                                    "gr.selvoro.citrongo.enterprise.client.MODIFIED_ROWS_EXTRA",
                                                    0);
                                }

                                extraString = intent
                                        .getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA");
                                // Success depends only on the storage path matching; the row
                                // counts are reported either way.
                                success[0] = dtName.equals(extraString);
                                if(!success[0]) errorMsg[0]="Error: no datamap found! Possible misuse of online method.";
                                Timber.d("dbExecuteServer:mixed method:data saved in db: token="+requestToken+": added "+affectedRows[0]+",deleted "+affectedRows[1]+",updated "+affectedRows[2]+" rows, success="+success[0]);
                                // we have received our token , we can stop waiting
                                // for timeout
                                synchronized (sendRequestWatcher) {
                                    // done is set under the monitor before notifyAll, so the
                                    // waiting loop sees the flag even if the broadcast arrives
                                    // before the wait starts.
                                    done[0] = true;
                                    sendRequestWatcher.notifyAll();
                                }
                            }
                        }
                    }
                };
                // The receiver is registered before the request is sent, so a broadcast that
                // arrives quickly cannot be missed.
                VirtualMachine.getVMExecutionContext().getContext()
                        .registerReceiver(receiver, filter);

                // When sendEmptyLTID is set, cgo.ltid is sent empty instead of the session id
                // stored for this table. sendFPO adds cgo.fpo=1.
                if(!sendEmptyLTID){
                    String ltids=SessionData.getInstance().getsetSessionIdForStorage(tableName);
                    webServiceData.put("cgo.ltid", ltids);
                }else{
                    webServiceData.put("cgo.ltid", "");
                }

                if(sendFPO){
                    webServiceData.put("cgo.fpo", "1");
                }

                new Thread() {
                    @Override
                    public void run() {

                        Timber.d("dbExecuteServer:mixed method:sending request:token="+requestToken);
                        // A null answer ends the wait at once with 'No response from server'. A
                        // non-null answer leaves completion to the broadcast.
                        String answer = CitronGoServicesProvider.getInstance().postDataToService(methodCallUrl, webServiceData, requestToken);
                        if (answer == null) {
                            errorMsg[0]="No response from server";
                            synchronized (sendRequestWatcher) {
                                done[0] = true;
                                sendRequestWatcher.notifyAll();
                            }
                        }
                    }
                }.start();
                Timber.d("dbExecuteServer:mixed method:waiting for response complete...");
                // wait sync table timeout or until broadcast receiver notifies
                // watcher
                synchronized (sendRequestWatcher) {
                    // The total wait is the connection timeout plus the response timeout. The loop
                    // recomputes the remaining time after each wake-up, so an early or spurious
                    // wake-up does not end the wait unless done is set.
                    long deadline = System.currentTimeMillis() + HttpConnector.CONNECTION_TIMEOUT
                            + HttpConnector.WAIT_RESPONSE_TIMEOUT;
                    long remaining;
                    while (!done[0] && (remaining = deadline - System.currentTimeMillis()) > 0) {
                        sendRequestWatcher.wait(remaining);
                    }
                }

                Timber.d("dbExecuteServer:mixed method:request received+processed, responding to web app:token="+requestToken);
                // The receiver is unregistered once waiting ends, whether by notification or by
                // deadline.
                VirtualMachine.getVMExecutionContext().getContext().unregisterReceiver(receiver);

                // If the deadline passes with no broadcast, success stays false and the error
                // message stays empty.
                toReturn = composeResponse(null, null, success[0], errorMsg[0],
                        affectedRows[0], affectedRows[1], affectedRows[2]);
            } catch (Exception e) {
                Timber.d(e,"Error while trying to dbExecuteServer: "+e.getLocalizedMessage());
                toReturn=composeResponse(null,null, false,e.getLocalizedMessage(), 0, 0, 0);
            }
        }else{
            // Any type other than online or mixed, compared without case, fails here, including
            // null; a null type gives 'execServer - Unknown method type: null'.
            toReturn = composeResponse(null,null, false,String.format("execServer - Unknown method type: %s",type), 0, 0, 0);
        }
        return toReturn;
    }

    // strips the "{dt}" prefix and converts a millisecond timestamp to seconds
    private String transformDateTimeField(String dataItemValue) {
        // A value without the prefix, or whose remainder is not a whole number, is returned
        // unchanged. For example, '{dt}12345' gives '12' because integer division drops the
        // remainder, while '{dt}abc' stays '{dt}abc'.
        String result = dataItemValue;
        // The prefix check ignores case, so '{DT}' also matches.
        if (StringUtils.startsWithIgnoreCase(dataItemValue, "{dt}")) {
            String timestampText = StringUtils.removeStartIgnoreCase(dataItemValue, "{dt}");
            try {
                // convert the timestamp to seconds
                long timestampMillis = Long.parseLong(timestampText);
                result = String.valueOf(timestampMillis/1000);
                Timber.d(String.format("transformed timestamp for online data From %s --> %s", dataItemValue, String.valueOf(timestampMillis/1000)));
            } catch (Exception tException) {
                Timber.d(String.format("timestamp transformation failed for ts %s --> %s", result, tException.getMessage()));
            }
        }
        return result;
    }
}
