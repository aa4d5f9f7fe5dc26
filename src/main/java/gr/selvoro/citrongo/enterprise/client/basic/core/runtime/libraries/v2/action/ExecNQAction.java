/*
 * Queues a server-side non-query call for a script. execute reads method, params, visibility,
 * retry, table, log and callback from the script's parameters and, unless the app is standalone,
 * passes them to serviceExecuteNonQuery. That method turns the JSON params into a URL-encoded form
 * string. Fields the caller maps as file fields become numbered binary placeholders, each backed
 * by an UploadFileJob. It then fills a cgo:postData template and compiles it with
 * ActionInterpreter. Upload jobs are attached as external dependencies, and a given callback adds
 * a Base64 description of the call as a post-execution runnable before the action goes to the
 * virtual machine.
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
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class ExecNQAction extends Action {
    public ExecNQAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties parameters, String callerScriptID, Properties properties) throws Exception {
        // A standalone build fails at once with a message and never builds or runs the action.
        return CompilationConfiguration.getInstance().isStandalone() ? composeResponse(false, "Standalone App doesn't support this method...") : serviceExecuteNonQuery(parameters.getProperty("method"), parameters.getProperty("params"), parameters.getProperty("visible"), parameters.getProperty("retry"), parameters.getProperty("table"), callerScriptID, parameters.getProperty("log"), parameters.getProperty("callback"));
    }

    private Response serviceExecuteNonQuery(String method, String params, String visible, String retry, String table, String callerScriptID, String log, String jsFunction) {
        // Template for the compiled action; the ${...} keys are filled from exRep's storage and
        // the resolvers, while %FORMDATA stands for the form string built below.
        String ruleAction = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=${METHODNAME}&cgo.log=${LOGMSG}.',%FORMDATA,${RETRYFLAG},${PENDINGVISIBILITY},'${LOGMSG}')";
        ReplaceableItemsCollection exRep = new ReplaceableItemsCollection();
        exRep.getStorageForOthers().put("${METHODNAME}", method);
        exRep.getStorageForOthers().put("${LOGMSG}", log);
        HashMap<String, UploadFileJob> externalDeps = null;
        // With null or empty params the whole form-building block is skipped, so no file
        // dependencies are created.
        if (!(params == null || params.length() <= 0)) {
            try {
                boolean hasFileFields = false;
                HashMap<String, ArrayList<String>> functionFileField = getCallerFunctionMapping(callerScriptID);
                // File handling applies only when the caller's mapping has a non-empty field list
                // for this method; otherwise every field is sent as plain text.
                if (!(functionFileField == null || !functionFileField.containsKey(method) || functionFileField.get(method) == null || functionFileField.get(method).size() <= 0)) {
                    hasFileFields = true;
                }
                JSONObject paramsObject = new JSONObject(params);
                Iterator<String> paramNames = paramsObject.keys();
                // Shared across all file fields, so placeholder ids stay unique within one call:
                // two fields with two paths and one path get indexes 001, 002 and 003.
                int fileIndex = 1;
                StringBuilder sb = new StringBuilder();
                // Every field adds a leading "&", so the string starts with "&", e.g. {"a":"x y"}
                // gives "&a=x+y".
                while (paramNames.hasNext()) {
                    String paramName = paramNames.next();
                    sb.append("&");
                    sb.append(URLEncoder.encode(paramName));
                    sb.append("=");
                    if (!hasFileFields) {
                        String value = paramsObject.getString(paramName);
                        if (value != null) {
                            value = URLEncoder.encode(paramsObject.getString(paramName));
                        }
                        sb.append(value);
                    } else if (functionFileField.get(method).contains(paramName)) {
                        // File fields are sent as binary placeholders, each bound to an upload job
                        String[] filePaths = StringUtils.split(paramsObject.getString(paramName), ",");
                        StringBuilder binariesBuilder = new StringBuilder();
                        for (String filePath : filePaths) {
                            // %03d zero-pads to three digits, so index 1 gives "..._001_"; from
                            // 1000 on the number simply grows wider.
                            String dependencyId = String.format("LocalFileAPA91bFxLP135gB0c_%03d_", new Object[]{Integer.valueOf(fileIndex)});
                            fileIndex++;
                            binariesBuilder.append(dependencyId);
                            // Each path yields "<id>.Binary=," so "a.jpg,b.jpg" becomes
                            // "<id1>.Binary=,<id2>.Binary=" once the trailing comma is stripped
                            // below.
                            binariesBuilder.append(".Binary=,");
                            if (externalDeps == null) {
                                externalDeps = new HashMap<>();
                            }
                            // The plain path fix is tried first and the root-path fix only when it
                            // returns null.
                            String fixedPath = FileSystemOperations.fixFilePath(filePath);
                            if (fixedPath == null) {
                                fixedPath = FileSystemOperations.fixRootFilePath(filePath);
                            }
                            if (fixedPath == null) {
                                // One unresolved path fails the whole call, and any jobs already
                                // collected are dropped without running.
                                return composeResponse(false, "Could not find the file specified for the upload process.");
                            }
                            // The placeholder id is the map key, which later links the job to the
                            // compiled action.
                            externalDeps.put(dependencyId, new UploadFileJob(fixedPath, LocalFileIndexer.getInstance().getFileSize(fixedPath), getCallerApplicationId(callerScriptID)));
                        }
                        String fileNamesString = binariesBuilder.toString();
                        if (StringUtils.endsWith(fileNamesString, ",")) {
                            fileNamesString = StringUtils.removeEnd(fileNamesString, ",");
                        }
                        sb.append(fileNamesString);
                    } else {
                        String value = paramsObject.getString(paramName);
                        if (value != null) {
                            value = URLEncoder.encode(paramsObject.getString(paramName));
                        }
                        sb.append(value);
                    }
                }
                Timber.d("service.execNQ params [" + sb.toString() + "]");
                ContentValuesPool cPool = new ContentValuesPool();
                ContentValues cValues = new ContentValues();
                cValues.put("%FORMDATA", sb.toString());
                cPool.addContentValues("", cValues);
                VariableResolver.getInstance().findReplaceableItems(ruleAction, cPool, exRep.getStorageForOthers());
            } catch (Exception e) {
                e.printStackTrace();
                return composeResponse(false, "Could not read the parameters for this method.");
            }
        }
        // Only "1" or "true", in any case, turn retry on; every other value gives 0.
        int shouldRetry = (StringUtils.equalsIgnoreCase(retry, "1") || StringUtils.equalsIgnoreCase(retry, "true")) ? 1 : 0;
        // Only "true", in any case, makes the call visible in the pending queue.
        int visibleInQueue = StringUtils.equalsIgnoreCase(visible, "true") ? 1 : 0;
        exRep.getStorageForOthers().put("${RETRYFLAG}", String.valueOf(shouldRetry));
        exRep.getStorageForOthers().put("${PENDINGVISIBILITY}", String.valueOf(visibleInQueue));
        // Resolves the template against the global VariablesPool, with the retry and visibility
        // flags now in storage.
        VariableResolver.getInstance().findReplaceableItems(ruleAction, VariablesPool.getInstance(), exRep.getStorageForOthers());
        ActionInterpreter interpreter = new ActionInterpreter();
        // exRep carries the method name, log message and both flags into parsing.
        CompiledAction compiledAction = interpreter.parse(ruleAction, exRep);
        if (externalDeps != null) {
            // Dependencies are attached after parsing, under the same ids written into the form
            // data.
            for (String dependencyId : externalDeps.keySet()) {
                compiledAction.addExternalDependency(dependencyId, externalDeps.get(dependencyId));
            }
        }
        // Without a callback no post-execution runnable is added; a null from the helper is also
        // skipped.
        if (jsFunction != null) {
            String staticPostAction = createExecNQPostActionRunnable(method, params, table, callerScriptID, jsFunction, visibleInQueue, shouldRetry, log);
            if (staticPostAction != null) {
                compiledAction.addPostExecutionJSRunnable(staticPostAction);
            }
        }
        VirtualMachine.getVMExecutionContext().executeAction(compiledAction);
        // Success means the action was handed to the virtual machine without an exception; the
        // response carries no server result.
        return composeResponse(true, null);
    }

    /**
     * Builds a JSON record of the call with params and callback Base64-encoded, then
     * Base64-encodes the whole record as the returned string. A null params or callback throws
     * inside the try and yields null.
     */
    private String createExecNQPostActionRunnable(String methodName, String methodParams, String methodTableName, String pageScope, String jsTrigger, int visibleInQueue, int shouldRetry, String logMsg) {
        try {
            JSONObject execNQPostAction = new JSONObject();
            execNQPostAction.put("type", "execnq");
            execNQPostAction.put("method", methodName);
            execNQPostAction.put("table", methodTableName);
            execNQPostAction.put("pageScope", pageScope);
            execNQPostAction.put("visibleInQueue", String.valueOf(visibleInQueue));
            execNQPostAction.put("shouldRetry", String.valueOf(shouldRetry));
            execNQPostAction.put("log", logMsg);
            execNQPostAction.put("params", Base64.encodeToString(methodParams.getBytes(), 3));
            execNQPostAction.put("callback", Base64.encodeToString(jsTrigger.getBytes(), 3));
            Timber.d("execNQ postAction:" + execNQPostAction.toString());
            Timber.d("execNQ postAction encoded:" + Base64.encodeToString(execNQPostAction.toString().getBytes(), 3));
            return Base64.encodeToString(execNQPostAction.toString().getBytes(), 3);
        } catch (Exception e) {
            return null;
        }
    }
}
