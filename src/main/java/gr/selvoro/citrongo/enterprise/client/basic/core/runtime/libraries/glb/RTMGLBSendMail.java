/*
 * Posts email data to a server URL on a background AsyncTask and tracks the request in the
 * outgoing requests queue. The script call starts the VM's progress bar and builds a result
 * handler bound to that VM, then runs a new worker. It returns an empty string immediately. The
 * worker adds the request to the queue and posts it in doInBackground. In onPostExecute it marks
 * the queue entry failed or successful according to the response text, then calls the handler,
 * which stops the progress bar either way.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueue;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runtime Method that sends an email.
 *
 */
public class RTMGLBSendMail implements RunTimeMethod {

    /**
     * Contract between the worker and whatever reacts to the outcome. Each path through
     * onPostExecute calls exactly one of these methods.
     */
    private interface SendMailEventHandler {

        public enum SendMailError {
            CommunicationError,
            ApplicationError
        }

        public void onMailSentSuccesfully();

        public void onMailSendError(SendMailError error);
    }

    /**
     * Holds the VM whose progress bar withParams started, so either outcome can stop it. The error
     * kind is not used.
     */
    private class SendMailResultHandler implements SendMailEventHandler {

        private VirtualMachineExecutionContext _vm;

        public SendMailResultHandler(VirtualMachineExecutionContext vm) {
            _vm = vm;
        }

        @Override
        public void onMailSentSuccesfully() {
            _vm.stopProgressBar();
        }

        @Override
        public void onMailSendError(SendMailError error) {
            _vm.stopProgressBar();
        }
    }

    private class SendMailWorker extends AsyncTask<String, Integer, String> {

        private SendMailEventHandler _handler;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these two in that order,
         * so the entry marked at the end is the same object that was added to the queue.
         */
        private OutgoingRequestItemInfo _requestInfo;


        public SendMailWorker(SendMailEventHandler handler) {
            _handler = handler;
        }

        @Override
        protected String doInBackground(String... params) {

            // Retrieve action parameters
            String serverUrl = params[0];
            String emailData = params[1];

            // Prepare data for outgoing queue
            _requestInfo = new OutgoingRequestItemInfo();
            _requestInfo.setTargetURL(serverUrl);
            _requestInfo.setData(emailData);
            // Records whether the device had a network connection when the request was queued.
            _requestInfo.setConnectivity(ConnectivityInfo.hasNetworkConnectivity());

            // Persist the request in the outgoing queue
            OutgoingRequestsQueue.getInstance().add(_requestInfo);

            // The response text decides the outcome in onPostExecute. Null or empty means no
            // response, text containing an error key means a server-reported failure, and anything
            // else means success.
            return CitronGoServicesProvider.getInstance().postDataToService(serverUrl, emailData);
        }

        @Override
        protected void onPostExecute(String result) {

            // With no response, the entry is marked failed with no message, and the handler is
            // told ApplicationError.
            if (result == null || result.length() <= 0) { // No response from the server
                // update request queue
                OutgoingRequestsQueue.getInstance().markFailed(_requestInfo, null);
                // Alert the class
                _handler.onMailSendError(SendMailEventHandler.SendMailError.ApplicationError);
                return;
            }

            // This is a substring test on the raw text. For example, {"error":"bad address"} takes
            // this branch, and "bad address" becomes the failure message.
            if (result.contains("\"error\":") || result.contains("\"ERROR\":")) { // The server signaled an error

                String errorMsg = null;

                // Extract the error message to be passed to the queue info
                try {
                    JSONObject jObj = new JSONObject(result);

                    if (jObj.has("error")) {
                        errorMsg = jObj.getString("error");
                    } else if (jObj.has("ERROR")) {
                        errorMsg = jObj.getString("ERROR");
                    }
                } catch (Exception e) {
                    if (CompilationConfiguration.isLoggingEnabled())
                        e.printStackTrace();
                }

                OutgoingRequestsQueue.getInstance().markFailed(_requestInfo, errorMsg);
                _handler.onMailSendError(SendMailEventHandler.SendMailError.ApplicationError);
                return;
            }

            // Report success
            OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);
            _handler.onMailSentSuccesfully();
        }
    }

    /**
     * These live on the single instance kept by the library table, so each call replaces them. A
     * worker that is already running keeps the handler it was given.
     */
    private SendMailResultHandler _sendMailResultHandler;
    private SendMailWorker _sendMailWorker;

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // Exactly two arguments are required: the server URL first, then the email data.
        if (params.size() != 2) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:sendMail() expects 2 values");
        }

		/* Drop any previous result handler */
        if (_sendMailResultHandler != null) {
            _sendMailResultHandler = null;
        }

		/* Create a result handler bound to the current vm */
        if (_sendMailResultHandler == null) {
            // A new handler is created on every call, because the previous one was just cleared.
            // It binds to this call's vm.
            _sendMailResultHandler = new SendMailResultHandler(vm);
        }

        // The bar is started before the worker runs, and only the handler callbacks stop it.
        vm.startProgressBar();

        String serverUrl = (String) params.get(0).getValue(vm);
        String emailData = (String) params.get(1).getValue(vm);

        // A fresh worker is needed each time, because an AsyncTask instance can be executed only
        // once.
        _sendMailWorker = new SendMailWorker(_sendMailResultHandler);

        _sendMailWorker.execute(serverUrl, emailData);

        // Continue execution
        return "";
    }

}
