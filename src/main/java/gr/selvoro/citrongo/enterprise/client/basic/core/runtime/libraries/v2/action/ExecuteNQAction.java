/*
 * Queues a server "non-query" call as a pending item and returns that item's id at once. execute
 * checks the standalone flag, reads the options JSON and decodes the URL-encoded parameters and
 * headers JSON. serviceExecuteNonQueryV2 validates the expire, interval and network values and
 * builds form data: plain parameters are URL-encoded, and file fields for methods listed in the
 * caller's upload mapping become numbered key fields with matching upload jobs. It fills
 * placeholders in a postDataV2 action template, compiles it, and attaches the upload jobs plus an
 * optional post-action JSON from createExecNQPostActionRunnableV2. The compiled action is handed
 * to the virtual machine's execution context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileJobV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Script-facing action; the whole request arrives as one URL-safe options JSON plus an optional
 * callback string.
 */
public class ExecuteNQAction extends Action {

    /**
     * Marker value in a file field that stands for "no file"; it is copied into the form data as
     * is and gets no upload job.
     */
    public static final String VALUE_NULL = "cgo.null";

    public ExecuteNQAction(String action) {
        super(action);
    }

    /**
     * Returns a failure response in standalone builds; otherwise the response comes from
     * serviceExecuteNonQueryV2. The "silent" argument is always passed as "true" here.
     */
    @Override
    protected Response execute(Properties input, String scope, Properties inputOptions) throws Exception {
        Response response;

        // Standalone builds stop here without reading any input.
        if (CompilationConfiguration.getInstance().isStandalone()) {
            response = composeResponse(false, "Standalone App doesn't support this method...");
        } else {
            // org.json getString throws when a key is absent, so every key read below is required;
            // the JSONException leaves execute uncaught.
            JSONObject options = new JSONObject(input.getProperty("options"));
            String callback = input.getProperty("callback");

            String method = options.getString("method");
            String description = options.getString("description");
            String network = options.getString("network");
            String expireoption = options.getString("expireoption");
            String expirevalue = options.getString("expirevalue");
            String interval = options.getString("interval");
            // These stay null when the option is blank, which later means "no form data" or "no
            // headers" respectively.
            String serverParameters = null;
            String serverHeaders = null;
            // The option is URL-decoded first and must then parse as a JSON object; re-serialising
            // it normalises the text passed on.
            if (options.getString("parameters") != null && !options.getString("parameters").trim().equals("")) {
                serverParameters = new JSONObject(URLDecoder.decode(options.getString("parameters"), "UTF-8")).toString();
            }
            if (options.getString("headers") != null && !options.getString("headers").trim().equals("")) {
                serverHeaders = new JSONObject(URLDecoder.decode(options.getString("headers"), "UTF-8")).toString();
            }

            // The untouched options JSON is passed on too, so the template's ${OPTIONS} and the
            // post-action can carry it.
            response = serviceExecuteNonQueryV2(method, "true", description, network, expireoption, expirevalue, interval, serverParameters, serverHeaders, callback, options.toString(), scope);
        }

        return response;
    }


    /**
     * Checks inputs in a fixed order (silent flag, expire value, interval, expire option, network)
     * and returns the first failure found. On success it returns a response whose result is the
     * new pending item id, while the request itself runs later through the compiled action.
     */
    private Response serviceExecuteNonQueryV2(String method, String silent, String logMessage, String networkType, String expireOption, String expireValue, String interval, String serverParameters, String serverHeaders, String callback, String options, String callerScope)
    {
        Response response;
        // Only the literal strings "true" and "false" pass.
        if (silent == null || !(silent.equals("true") || silent.equals("false"))) {
            Timber.d("service.executeNQ -> Input parameter retry has not a valid value");
            response = composeResponse(false, "Input parameter retry has not a valid value");
        } else {
            try {
                // Must parse as a non-negative long: "0" and "30" pass, "-1" and "abc" are
                // rejected.
                Long value = Long.parseLong(expireValue);
                if (value < 0) {
                    return composeResponse(false, "Input parameter expirevalue has not a valid value");
                }
            } catch (Exception e) {
                Timber.d(e, "service.executeNQ -> Input parameter expirevalue has not a valid value");
                return composeResponse(false, "Input parameter expirevalue has not a valid value");
            }

            try {
                // Same rule as the expire value: a non-negative long in decimal text.
                Long value = Long.parseLong(interval);
                if (value < 0) {

                    return composeResponse(false, "Input parameter interval has not a valid value");
                }
            } catch (Exception e) {
                Timber.d(e, "service.executeNQ -> Input parameter interval has not a valid value");
                return composeResponse(false, "Input parameter interval has not a valid value");
            }

            // Only "count" and "time" are accepted, and the match is case-sensitive.
            if (expireOption == null || !(expireOption.equals("count") || expireOption.equals("time"))) {
                Timber.d("service.executeNQ -> Input parameter expireoption has not a valid value");
                response = composeResponse(false, "Input parameter expireoption has not a valid value");
            } else {
                // Only "wifi" and "cell" pass; a null network takes the last else branch and
                // fails.
                if (networkType != null) {
                    if (networkType.equals("wifi") || networkType.equals("cell")) {
                        // Action template whose ${...} tokens and %FORMDATA are filled from the
                        // replaceable-items storage below; ${LOGMSG} appears both in the URL query
                        // and as a quoted argument.
                        String apiUrl = "cgo:postDataV2(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}&cgo.log=${LOGMSG}.\',%FORMDATA,${RETRYFLAG},${PENDINGVISIBILITY},'${LOGMSG}',${NETWORK},${EXPIREOPTION},${EXPIREVALUE},${INTERVAL},${HEADERS},${OPTIONS},${PENDINGITEMID})";

                        // Shared map of placeholder values; it is filled in several steps and
                        // finally handed to the interpreter.
                        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                        actionReplaceableItems.getStorageForOthers().put("${METHODNAME}", method);
                        try {
                            // A failure here is only logged and leaves ${LOGMSG} unset.
                            actionReplaceableItems.getStorageForOthers().put("${LOGMSG}", URLEncoder.encode(logMessage, "UTF-8"));
                        } catch (Exception ex) {
                            Timber.d(ex, "serviceExecuteNonQueryV2");
                        }

                        // Created lazily, so it stays null when no file field is found; the null
                        // check before attaching dependencies relies on that.
                        HashMap<String, UploadFileJobV2> uploadJobs = null;

                        // Form data is built only when there are parameters or non-blank headers.
                        if ((serverParameters != null && serverParameters.length() > 0) || (serverHeaders != null && !serverHeaders.trim().equals(""))) {

                            try {
                                StringBuilder params = new StringBuilder();
                                if (serverParameters != null && serverParameters.length() > 0) {
                                    // Functions that contain fields to be uploaded...
                                    HashMap<String, ArrayList<String>> functionsToUploadFields = getCallerFunctionMapping(callerScope);
                                    String appunique = getCallerApplicationId(callerScope);
                                    // One counter serves all upload fields of the request, so each
                                    // key field gets a distinct number even across different
                                    // parameters.
                                    int filesCount = 1;

                                    // True only when the caller's mapping lists at least one
                                    // upload field for this exact method name.
                                    boolean methodContainsFieldsForUpload = false;
                                    if (functionsToUploadFields != null && functionsToUploadFields.containsKey(method))
                                    {
                                        if (functionsToUploadFields.get(method) != null && functionsToUploadFields.get(method).size() > 0) {
                                            methodContainsFieldsForUpload = true;
                                        }
                                    }

                                    // Key order follows the JSONObject's iteration order.
                                    JSONObject parametersObj = new JSONObject(serverParameters);
                                    Iterator<String> parameterNamesIterator = parametersObj.keys();
                                    while (parameterNamesIterator.hasNext()) {
                                        final String parameterNameKey = parameterNamesIterator.next();
                                        // Each pair is written as "&name=value" with both parts
                                        // URL-encoded, e.g. {"a":"x y"} becomes "&a=x+y".
                                        params.append("&"); // <-- this is to separate from the function's name
                                        params.append(URLEncoder.encode(parameterNameKey, "UTF-8"));
                                        params.append("=");
                                        // Without upload fields for the method, every value is
                                        // written as plain URL-encoded text.
                                        if (!methodContainsFieldsForUpload)
                                        {
                                            String paramValToWrite = parametersObj.getString(parameterNameKey);
                                            if (paramValToWrite != null) {
                                                paramValToWrite = URLEncoder.encode(parametersObj.getString(parameterNameKey), "UTF-8");
                                            }
                                            params.append(paramValToWrite);
                                        }
                                        else
                                        {
                                            // A parameter listed as an upload field holds one or
                                            // more file names, e.g. a JSON array or
                                            // comma-separated text.
                                            if (functionsToUploadFields.get(method).contains(parameterNameKey)) {
                                                // Each file name becomes a key field in the form
                                                // data; the real file travels as a separate upload
                                                // job under that key.
                                                final String[] multiValue = splitParameters(parametersObj.getString(parameterNameKey));
                                                StringBuilder serializedBinaries = new StringBuilder();

                                                for (String binaryName : multiValue) {
                                                    // The null marker keeps its position in the list but
                                                    // produces no upload job.
                                                    if (StringUtils.equals(binaryName, ExecuteNQAction.VALUE_NULL)) {
                                                        serializedBinaries.append(ExecuteNQAction.VALUE_NULL);
                                                        serializedBinaries.append(",");
                                                    } else
                                                    {
                                                        // Zero-padded to three digits after the fixed
                                                        // prefix: filesCount 1 gives "_001_", 12 gives
                                                        // "_012_", 1000 gives "_1000_".
                                                        final String keyField = String.format("LocalFileAPA91bFxLP135gB0c_%03d_", filesCount);
                                                        filesCount++;

                                                        serializedBinaries.append(keyField);
                                                        serializedBinaries.append(".Binary=,");    // <-- append key field to URL Query part

                                                        if (uploadJobs == null) {
                                                            uploadJobs = new HashMap<String, UploadFileJobV2>();
                                                        }

                                                        // The name is resolved as an app file path first,
                                                        // then as a root path.
                                                        String storagePath = FileSystemOperations.fixFilePath(binaryName);
                                                        if (storagePath == null) {
                                                            storagePath = FileSystemOperations.fixRootFilePath(binaryName);
                                                        }

                                                        // An unresolvable file aborts the whole call before
                                                        // anything is queued.
                                                        if (storagePath == null) {
                                                            return composeResponse(false, "Input parameter retry has not a valid value");
                                                        }
                                                        // The size is taken now, when the job is created.
                                                        final long fileSize = LocalFileIndexer.getInstance().getFileSize(storagePath);

                                                        final UploadFileJobV2 uploadJob = new UploadFileJobV2(storagePath, fileSize, appunique);
                                                        // The upload job is keyed by the same text written
                                                        // into the form data, so the dependency and the
                                                        // field line up.
                                                        uploadJobs.put(keyField, uploadJob);
                                                    }
                                                }

                                                // Drops the trailing comma: names
                                                // ["a.jpg","cgo.null"] with filesCount 1 give
                                                // "<key>_001_.Binary=,cgo.null", not URL-encoded.
                                                String binariesPlain = serializedBinaries.toString();
                                                if (StringUtils.endsWith(binariesPlain, ",")) {
                                                    binariesPlain = StringUtils.removeEnd(binariesPlain, ",");
                                                }
                                                params.append(binariesPlain);
                                            }
                                            else {
                                                String paramValToWrite = parametersObj.getString(parameterNameKey);
                                                if (paramValToWrite != null) {
                                                    paramValToWrite = URLEncoder.encode(parametersObj.getString(parameterNameKey), "UTF-8");
                                                }
                                                params.append(paramValToWrite);
                                            }
                                        }
                                    }
                                }
                                // Headers are wrapped as {"headers":{...}}, serialised and
                                // URL-encoded into the cgo.hdrs field.
                                if (serverHeaders != null && !serverHeaders.trim().equals("")) {
                                    params.append("&cgo.hdrs=");
                                    JSONObject hdrsObject = new JSONObject();
                                    JSONObject contents = new JSONObject(serverHeaders);
                                    hdrsObject.put("headers", contents);
                                    String hdrValue = hdrsObject.toString();
                                    params.append(URLEncoder.encode(hdrValue, "UTF-8"));
                                }
                                Timber.d("service.executeNQ params and headers [" + params.toString() + "]");

                                // A one-entry pool maps %FORMDATA to the built query text.
                                ContentValuesPool replacableObjects = new ContentValuesPool();
                                ContentValues cvFormData = new ContentValues();
                                cvFormData.put("%FORMDATA", params.toString());
                                replacableObjects.addContentValues("", cvFormData);

                                // This runs before the remaining placeholders are stored, so at
                                // this point the storage map only holds ${METHODNAME} and
                                // ${LOGMSG}.
                                VariableResolver.getInstance().findReplaceableItems(apiUrl, replacableObjects, actionReplaceableItems.getStorageForOthers());
                            }
                            catch (Exception ex) {
                                // Any error while building form data is only logged; the action is
                                // still built, and upload jobs made before the error are still
                                // attached.
                                Timber.d(ex, "Error reading params");
                            }
                        }

                        // "1" or "true" in any case sets retry; with execute's fixed "true" it is
                        // always true here.
                        boolean retry = StringUtils.equalsIgnoreCase(silent, "1") || StringUtils.equalsIgnoreCase(silent, "true");
                        actionReplaceableItems.getStorageForOthers().put("${RETRYFLAG}", String.valueOf(retry));

                        // Blank networks fall back to "cell".
                        if (networkType == null || networkType.trim().equalsIgnoreCase("")) {
                            networkType = "cell";
                        }

                        // A new random id per call; it is both the response result and the
                        // post-action's itemid, which links them.
                        String pendingItemId = UUID.randomUUID().toString();
                        actionReplaceableItems.getStorageForOthers().put("${NETWORK}", networkType);
                        actionReplaceableItems.getStorageForOthers().put("${EXPIREOPTION}", expireOption);
                        actionReplaceableItems.getStorageForOthers().put("${EXPIREVALUE}", expireValue);
                        actionReplaceableItems.getStorageForOthers().put("${INTERVAL}", interval);
                        actionReplaceableItems.getStorageForOthers().put("${HEADERS}", serverHeaders);
                        actionReplaceableItems.getStorageForOthers().put("${OPTIONS}", options);
                        actionReplaceableItems.getStorageForOthers().put("${PENDINGITEMID}", pendingItemId);
                        actionReplaceableItems.getStorageForOthers().put("${PENDINGVISIBILITY}", "1");

                        // Fills the remaining placeholders from the global variables pool, such as
                        // the ${CONFIG:...} values.
                        VariableResolver.getInstance().findReplaceableItems(apiUrl, VariablesPool.getInstance(), actionReplaceableItems.getStorageForOthers());

                        // A fresh interpreter for each call.
                        ActionInterpreter actionInterpreter = new ActionInterpreter();

                        // compile the action from the url
                        CompiledAction action = actionInterpreter.parse(apiUrl, actionReplaceableItems);
                        // Each upload job becomes an external dependency of the compiled action
                        // under its key-field name.
                        if (uploadJobs != null) {
                            for (String fieldname : uploadJobs.keySet()) {
                                action.addExternalDependency(fieldname, uploadJobs.get(fieldname));
                            }
                        }

                        // at the end of the action we check the callback
                        if (callback != null) {
                            // we just inject the postaction task
                            String postaction = createExecNQPostActionRunnableV2(pendingItemId, method, serverParameters, serverHeaders, logMessage, retry, networkType, expireOption, expireValue, interval, callback, callerScope);
                            // A null post-action (build failure) is skipped silently, so the
                            // request still runs but gets no callback.
                            if (postaction != null) {
                                action.addPostExecutionJSRunnable(postaction);
                            }
                        }

                        // Hands the action to the VM; the response below is returned without
                        // waiting for the request.
                        VirtualMachine.getVMExecutionContext().executeAction(action);

                        // Success response whose result is the pending item id.
                        response = composeResponse(null, pendingItemId, true, null);
                    } else {
                        Timber.d("service.executeNQ -> Input parameter network has not a valid value");
                        response = composeResponse(false, "Input parameter network has not a valid value");
                    }
                } else {
                    Timber.d("service.executeNQ -> Input parameter network has not a valid value");
                    response = composeResponse(false, "Input parameter network has not a valid value");
                }
            }
        }

        return response;
    }

    /**
     * Builds the post-action as a JSON string in the format described below. Returns null when
     * building fails, for example when params or headers are not valid JSON; the exception is
     * swallowed.
     */
    private String createExecNQPostActionRunnableV2(String itemid, String method, String params, String headers, String description, boolean retry, String network, String expireoption, String expirevalue, String interval, String callback, String callerScope) {
        String postAction = null;

        /*

        This is the PostAction format

            postAction.itemid                   = itemid of pendingitem that is created
            postAction.network                  = network type ("cell" or "wifi")
            postAction.expireoption             = count or time
            postAction.expirevalue              = the expire value
            postAction.interval                 = the interval
            postAction.parameters               = the input parameters for the request to be made
            postAction.headers                  = the headers for the request to be made
            postAction.method                   = the method for the request to be made
            postAction.description              = the description for the request to be made
            postAction.callback                 = the callback data (base64 encoded)
            postAction.pagescope                = the caller scope
            postAction.type                     = "executeNQ"

         */

        try {
            JSONObject jPostAction = new JSONObject();
            jPostAction.put("itemid", itemid);
            jPostAction.put("network", network);
            jPostAction.put("expireoption", expireoption);
            jPostAction.put("expirevalue", expirevalue);
            jPostAction.put("interval", interval);
            // Null parameters or headers become empty objects rather than JSON null.
            jPostAction.put("parameters", params == null ? new JSONObject() : new JSONObject(params));
            jPostAction.put("headers", headers == null ? new JSONObject() : new JSONObject(headers));
            jPostAction.put("method", method);
            // The callback is encoded with the platform default charset, which is UTF-8 on
            // Android.
            jPostAction.put("description", description);
            // flags 3: encode without padding and line wrapping
            jPostAction.put("callback", Base64.encodeToString(callback.getBytes(), 3));
            jPostAction.put("pagescope", callerScope);
            jPostAction.put("type", "executeNQ");

            Timber.d("executeNQ postAction:" + jPostAction.toString());

            // Only reached when every put succeeded, so a partial object is never returned.
            postAction = jPostAction.toString();
        }
        catch (Exception ex)
        {
        }

        return postAction;
    }

    /**
     * Turns a file-field value into file names: a JSON array gives its elements via optString, and
     * any other text is split on commas.
     */
    private String[] splitParameters(final String value) {
        String[] params;
        // Null gives an empty array, so the caller adds nothing for that field.
        if (value == null) {
            params = new String[0];
        } else {
            try {
                // Non-array text makes the cast throw; the catch then falls through to the comma
                // split, so "[\"a\",\"b\"]" and "a,b" both yield a and b.
                final JSONArray array = (JSONArray) new JSONTokener(value).nextValue();
                if (array instanceof JSONArray) {
                    params = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        params[i] = array.optString(i);
                    }
                    return params;
                }
            }
            catch (Exception ex) {
                Timber.d(ex, ex.getMessage());
            }

            // The comma split used for any value that is not a JSON array.
            params = StringUtils.split(value, ",");
        }

        return params;
    }
}
