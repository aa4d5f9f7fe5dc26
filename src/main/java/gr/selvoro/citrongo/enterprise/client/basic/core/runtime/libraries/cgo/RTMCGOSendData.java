package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts data to a server URL in the background while the VM's progress bar is shown, and records
 * each post in the shared outgoing requests queue. withParams reads the arguments, builds a fresh
 * result handler bound to the calling VM and starts a SendDataWorker. The worker registers the
 * request in the queue, posts it on a background thread, then classifies the server's reply when
 * it completes. The outcome marks the queue item successful or failed and is passed to the
 * handler, which stops the progress bar and toasts any non-empty message.
 */
public class RTMCGOSendData implements RunTimeMethod {
	
	/**
	 * Callbacks the worker invokes once a post finishes; the message may be null or empty, in
	 * which case the handler in this class shows no toast.
	 */
	public static interface SendDataEventHandler {
		public enum SendDataError
        {
            CommunicationError,
            ApplicationError
        }
		public void onDataSentSuccesfully(String message);
		public void onDataSendError(SendDataError error, String message);
	}
	
	/**
	 * Replaced on every call, so it refers only to the most recently started worker.
	 */
	private SendDataWorker _sendDataWorker;
	private SendDataEventHandler _sendDataResultHandler;

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		// A new handler is created on every call, so its callbacks stop the progress bar and show
		// toasts on the VM passed in this call.
		if (_sendDataResultHandler != null)
        {
			_sendDataResultHandler = null;
        }
		if (_sendDataResultHandler == null)
        {
			_sendDataResultHandler = new SendDataResultHandler(vm);
        }
		
		// The bar is stopped only by the handler callbacks, which run after the worker has
		// finished.
		vm.startProgressBar();

        String serverUrl = (String)params.get(0).getValue(vm);
        String sendData = "";
        String shouldRetry = "0";
        String visibleInQueue = "0";
        String queuemessage = "";
        
        // The three optional arguments are read only when at least four are given. With two or
        // three arguments the extras are ignored and the defaults of no retry, hidden and an empty
        // label are kept.
        if (params.size() > 3){
	        shouldRetry = (String)params.get(1).getValue(vm);
	        visibleInQueue = (String)params.get(2).getValue(vm);
	        queuemessage = (String)params.get(3).getValue(vm);
        }
        
        _sendDataWorker = new SendDataWorker(_sendDataResultHandler);
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the pool executor is
        // used to let this send run alongside other tasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        	_sendDataWorker.executeOnExecutor(SendDataWorker.THREAD_POOL_EXECUTOR,  serverUrl, sendData, shouldRetry, visibleInQueue, queuemessage);
        }else{
        	_sendDataWorker.execute(serverUrl, sendData, shouldRetry, visibleInQueue, queuemessage);
        }
		
		return "";
		
	}
	
	private class SendDataResultHandler implements SendDataEventHandler{
		
		private VirtualMachineExecutionContext _vm;
		
		public SendDataResultHandler(VirtualMachineExecutionContext vm){
			_vm = vm;
		}

		@Override
		public void onDataSentSuccesfully(String message) {
			_vm.stopProgressBar();
			if (message != null && message.length() > 0)
            {
				Toast.makeText(_vm.getContext(), message, Toast.LENGTH_LONG).show();
            }
		}

		@Override
		public void onDataSendError(SendDataError error, String message) {
			_vm.stopProgressBar();
			if (message != null && message.length() > 0)
            {
				Toast.makeText(_vm.getContext(), message, Toast.LENGTH_LONG).show();
            }
		}
		
	}	
	
	private class SendDataWorker extends AsyncTask<String, Integer, String>{
		
		private SendDataEventHandler _handler;
		private OutgoingRequestItemInfo _requestInfo;
		
		public SendDataWorker(SendDataEventHandler handler){
			_handler = handler;
		}

		@Override
		protected String doInBackground(String... params) {
			String serverUrl = params[0];
			String sendData = params[1];
	        String shouldRetryFlag = params[2];
	        String visibleInQueue = params[3];
	        String queuemessage = params[4];
	        
	        boolean shouldRetry  = false;
	        // A flag counts as set only for "1" or "true" compared ignoring case; for example
	        // "TRUE" turns retry on, while "yes" leaves it off.
	        if (StringUtils.equalsIgnoreCase(shouldRetryFlag, "1") 
					|| StringUtils.equalsIgnoreCase(shouldRetryFlag, "true"))
			{
	        	shouldRetry =  true;
			}
	        
	        boolean visible = false;
	        if (StringUtils.equalsIgnoreCase(visibleInQueue, "1") 
        			|| StringUtils.equalsIgnoreCase(visibleInQueue, "true"))
        	{
	        	visible = true;
        	}
	        
	        // sendData starts empty, so it becomes "&cgo.ts=" followed by a random UUID, and each
	        // post carries a distinct value.
	        sendData += String.format("&cgo.ts=%s", UUID.randomUUID().toString());
	        
	        // Register the outgoing request to the queue
			_requestInfo = new OutgoingRequestItemInfo();
	        // The request is queued before the post is attempted, with zero retries counted and
	        // the current connectivity state, so it is listed in the queue even if the post then
	        // fails.
	        _requestInfo.setTargetURL(serverUrl);
	        _requestInfo.setData(sendData);
	        _requestInfo.setConnectivity(ConnectivityInfo.hasNetworkConnectivity());
	        _requestInfo.setDisplayLabel(queuemessage);
	        _requestInfo.setRetryFlag(shouldRetry);
	        _requestInfo.setVisible(visible);
	        _requestInfo.setTotalNumberOfRetries(0);
	        
	        // Add it to the queue
	        OutgoingRequestsQueue.getInstance().add(_requestInfo);
	        
	        
	        // Runs on the background thread; the returned string reaches onPostExecute on the UI
	        // thread, where the shared _requestInfo is marked.
	        String sendMailResult = CitronGoServicesProvider.getInstance()
	        		.postDataToService(serverUrl, sendData);
			return sendMailResult;
		}
		@Override
		protected void onPostExecute(String result) {
			// A null or empty reply counts as a failure with no message. A JSON object with dmsg
			// is a success, and one with error or ERROR is an application error carrying that
			// text. Any other object, or a reply that is not JSON, is treated as a success with no
			// message, so no toast appears.
			if (result != null && result.length() > 0)
            {
				
				try
				{
					 JSONObject jsonReturn = new JSONObject(result);
					  if (jsonReturn.has("dmsg"))
	                  {
						  OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);
	                    _handler.onDataSentSuccesfully(jsonReturn.getString("dmsg"));
	                  }
					  else if (jsonReturn.has("error"))
	                  {
						  OutgoingRequestsQueue.getInstance().markFailed(_requestInfo, jsonReturn.getString("error"));
						  
	                    _handler.onDataSendError(SendDataEventHandler.SendDataError.ApplicationError, jsonReturn.getString("error"));
	                  }
					  else if (jsonReturn.has("ERROR"))
	                  {
						   OutgoingRequestsQueue.getInstance().markFailed(_requestInfo, jsonReturn.getString("ERROR"));
	                      _handler.onDataSendError(SendDataEventHandler.SendDataError.ApplicationError, jsonReturn.getString("ERROR"));
	                  }
					  else{
						  OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);    	// Success if not recognized error
	                      _handler.onDataSentSuccesfully(null);
					  }
				}
				catch (JSONException e) {
					  OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);    	// Success if not recognized error
                    _handler.onDataSentSuccesfully(null);
				}
            }
			else{
				OutgoingRequestsQueue.getInstance().markFailed(_requestInfo, null);
			      _handler.onDataSendError(SendDataEventHandler.SendDataError.ApplicationError, null);
			 }
		}
		
	}

}
