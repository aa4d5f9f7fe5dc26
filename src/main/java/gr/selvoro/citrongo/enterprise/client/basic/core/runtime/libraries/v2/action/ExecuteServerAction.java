/*
 * Runs a named server action in the background and returns to the script at once. execute starts
 * an ExecuteServer task and reports success as soon as the task is started. In the background the
 * task posts the method name and the options JSON to the ExecuteOnServer endpoint, then wraps the
 * reply in a status/results envelope via generateJSONResponse. onPostExecute passes that envelope,
 * or a fixed error text, to the script callback in the caller's scope.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ExecuteServerAction extends Action {

    public ExecuteServerAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String scope, Properties inputOptions) throws Exception {
        String method = input.getProperty("method");
        String options = input.getProperty("options");
        String callback = input.getProperty("callback");

        // AsyncTask.execute must be called on the main thread, and onPostExecute later runs on
        // that thread.
        new ExecuteServer(method, options, callback, scope).execute();

        // Success here only means the task was started; the server's outcome reaches the script
        // only through the callback.
        return composeResponse(true, null);
    }

    /**
     * Returns a JSONArray when the text parses as one, otherwise the text itself: "[1,2]" becomes
     * an array, while "{\"a\":1}" stays a string.
     */
    private Object getResponseData(String msg) {
        Object responseData = msg;
        try {
            responseData = new JSONArray(msg);
        }
        catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        }
        return responseData;
    }

    /**
     * Carries the call's inputs to the background thread; each instance runs once.
     */
    private class ExecuteServer extends AsyncTask<Void, Void, String> {

        private String mMethod;
        private String mOptions;
        private String mCallback;
        private String mCallerScope;

        public ExecuteServer(String method, String options, String callback, String callerScope) {
            this.mMethod = method;
            this.mOptions = options;
            this.mCallback = callback;
            this.mCallerScope = callerScope;
        }

        @Override
        protected String doInBackground(Void... params) {
            String jsonResponse = null;

            try {
                String methodName = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=ExecuteOnServer";
                // Fills the URL scheme and server from the global variables pool.
                methodName = VariableResolver.getInstance().resolveVariables(methodName, VariablesPool.getInstance());

                HashMap<String, String > postData = new HashMap<>();
                postData.put("cgo.ServerAction", mMethod);

                // Convert argument to JSON Format
                String optionInJSONFormat = new JSONObject(mOptions).toString();
                postData.put("cgo.ServerActionArgs", optionInJSONFormat);

                // make the http call
                String calledResponse = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(methodName, postData, false);
                jsonResponse = generateJSONResponse(calledResponse);
            }
            catch (Exception e) {
                Timber.d(e, "Exception occured for action " + mAction);
            }
            // Null means the request or the envelope step threw.
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result == null) {
                    Timber.d("null response for action " + mAction);
                    ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mCallback, "An error has occured while processing the action."));
                } else {
                    ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mCallback, result));
                }
            }
            catch (Exception e) {
                Timber.d(e, "Exception occured for action " + mAction + " in onPostExecute");
                ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mCallback, "An error has occured while processing the action."));
            }
        }

        /**
         * Builds {"status":{...},"results":{"data":...}}. Null input gives complete "error" with a
         * default message. A JSON object with an ERROR or error key gives complete "error", taking
         * the upper-case message first, then the lower-case one, then the default. Any other text
         * gives complete "success" with data from getResponseData.
         */
        private String generateJSONResponse(String responseJSON) {
            String json;
            try {
                JSONObject response = new JSONObject();
                JSONObject status = new JSONObject();
                if (responseJSON == null) {
                    status.put("complete", "error");
                    status.put("error", String.format("An error occurred while trying to execute action %s", mAction));
                    response.put("status", status);
                }
                else {
                    // Replies that are not JSON objects, such as "[1,2]" or plain text, throw here
                    // and take the success branch in the catch.
                    try {
                        JSONObject resultObject = new JSONObject(responseJSON);
                        boolean hasError = resultObject.has("ERROR") || resultObject.has("error");
                        if (hasError) {
                            status.put("complete", "error");
                            String errorMsg = resultObject.optString("ERROR");
                            if (errorMsg == null || errorMsg.isEmpty()) {
                                errorMsg = resultObject.optString("error");
                                if (errorMsg == null || errorMsg.isEmpty()) {
                                    errorMsg = String.format("An error occurred while trying to execute action %s", mAction);
                                }
                            }
                            status.put("error", errorMsg);
                        }
                        else {
                            status.put("complete", "success");
                            JSONObject results = new JSONObject();
                            Object data = getResponseData(responseJSON);
                            // A successful object reply is stored as its text, because
                            // getResponseData only turns arrays into JSON.
                            if (data != null) {
                                results.put("data", data);
                                response.put("results", results);
                            }
                        }
                    }
                    catch (JSONException je) {
                        Timber.d(je, je.getMessage());

                        status.put("complete", "success");
                        JSONObject results = new JSONObject();
                        Object data = getResponseData(responseJSON);
                        if (data != null) {
                            results.put("data", data);
                            response.put("results", results);
                        }
                    }
                    // Status is added after results, so it is set in both the object path and the
                    // JSONException path.
                    response.put("status", status);
                }
                json = response.toString();
            }
            catch (Exception e) {
                Timber.d(e, "Exception occured for action " + mAction + " in onPostExecute");
                // When building fails, the callback-shaped error text is returned in place of an
                // envelope.
                json = ActionManager.createCallback(mCallback, "An error has occured while processing the action.");
            }
            return json;
        }
    }
}
