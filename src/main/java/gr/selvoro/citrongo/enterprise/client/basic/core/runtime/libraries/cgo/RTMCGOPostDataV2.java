/*
 * Handles a script-level post-data call. The calling thread reads the arguments, checks some of
 * them, and starts the progress bar. A background task then turns the arguments into a pending
 * action item and either queues it behind file-upload dependencies or posts it at once. The result
 * comes back on the main thread, where the handler stops the progress bar and shows any server
 * message. The outcome and the item's queue state go to an optional script callback, and items
 * that fail, expire or can't run on the current network are added to the pending action queue.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.os.AsyncTask;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionDependency;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.PendingItemDependencyManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileJobV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RTMCGOPostDataV2 implements RunTimeMethod {

	/**
	 * Built on the first call only and kept for the life of this object, so every later call
	 * reports through the vm passed that first time.
	 */
	private PostDataEventHandlerV2 _postDataResultHandler;
	/**
	 * Replaced on each call; it only refers to the most recent worker.
	 */
	private PostDataWorkerV2 _postDataWorker;
	
	public RTMCGOPostDataV2(){}
	
	/**
	 * Returns "" at once; the post's result arrives later through the handler and the script
	 * callback.
	 */
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
		
		if (_postDataResultHandler == null){
			_postDataResultHandler = new PostDataResultHandlerV2(vm);
		}
		
		vm.startProgressBar();
		
		String url = (String)params.get(0).getValue(vm);
		String data = (String)params.get(1).getValue(vm);
		
		String retry ="0";
	    String visible ="0";
	    String queuemessage ="";

	    String network ="cell";
	    String expireoptions ="";
		String expirevalue ="";
	    String intervalvalue ="";
	    String requestheaders ="";
	    String inputdataformat ="";
		
		// Parameters 0 and 1 (url, data) are always read; 2 to 4 only with at least 5 parameters,
		// 5 to 10 only with at least 11, and 11 only with at least 12. For example, with 4
		// parameters retry and visible stay "0" and parameters 2 and 3 are never read.
		if(params.size() > 4){
			retry = (String)params.get(2).getValue(vm);
			visible = (String)params.get(3).getValue(vm);
			queuemessage = (String)params.get(4).getValue(vm);
		}
		
		if (params.size() > 10){
			network = (String)params.get(5).getValue(vm);
			expireoptions = (String)params.get(6).getValue(vm);
			expirevalue = (String)params.get(7).getValue(vm);
		    intervalvalue = (String)params.get(8).getValue(vm);
		    requestheaders = (String)params.get(9).getValue(vm);
		    inputdataformat = (String)params.get(10).getValue(vm);

		    // Headers are parsed here only to reject bad JSON before the worker starts; the parsed
		    // object is discarded. A blank header string is allowed.
		    if (requestheaders != null && !requestheaders.trim().equals(""))
		    {
		    	try{
		    		JSONObject jsObj = new JSONObject(requestheaders);
		    	}
		    	catch (JSONException e){
		    		throw new RunTimeMethodExecutionException("Headers are in invalid JSON object format");
		    	}
		    }
		    
		    // Unlike headers, the options string must be valid JSON whenever 11 or more parameters
		    // are given, so an empty string raises the exception. With fewer parameters it stays
		    // "", and the worker only logs the parse failure.
		    try{
	    		JSONObject jsObj = new JSONObject(inputdataformat);
	    	}
	    	catch (JSONException e){
	    		throw new RunTimeMethodExecutionException("Options are in invalid JSON object format");
	    	}
	    		   
		}
		String id = "";
		if (params.size() > 11){
			id = (String)params.get(11).getValue(vm);
		}
		
		// Passed as a string because the worker takes only String arguments; the worker turns "1"
		// back into a boolean.
		String hasdependencies = shadowParameters.HasExternalDependencies ? "1" : "0";
		
		_postDataWorker = new PostDataWorkerV2(_postDataResultHandler);
		
		// The dependency map must be set before execution, since doInBackground reads it from the
		// worker's field.
		if (shadowParameters.HasExternalDependencies){
			_postDataWorker.setExternaldependencies(shadowParameters.ExternalDependencies);
		}
		
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
		// several posts run in parallel; older versions use execute(). The 14 values must stay in
		// the order doInBackground reads them by index.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			_postDataWorker.executeOnExecutor(PostDataWorkerV2.THREAD_POOL_EXECUTOR,
					new String[] {url, data, retry, visible, queuemessage,
					network,expireoptions,expirevalue,intervalvalue,requestheaders,inputdataformat, 
					id, hasdependencies, shadowParameters.PostExecutionJSRunnable}
							);
		}
		else
		{	
			_postDataWorker.execute(new String[] {url, data, retry, visible, queuemessage,
											network,expireoptions,expirevalue,intervalvalue,requestheaders,inputdataformat, 
											id, hasdependencies, shadowParameters.PostExecutionJSRunnable}
									);
		}
		
		
		return "";
	}
	
	
	private interface PostDataEventHandlerV2
	{
		public enum PostDataError
		{
			CommunicationError,
			ApplicationError
		}
		
		public void onDataSentSuccesfully(String message);
		public void onDataSendError(PostDataEventHandlerV2.PostDataError error, String message);
		VirtualMachineExecutionContext getVmContext();
	}
	
	
	/**
	 * Both callbacks stop the progress bar and show a long toast only for a non-null, non-empty
	 * message, so a null message ends the progress silently.
	 */
	private class PostDataResultHandlerV2 implements PostDataEventHandlerV2 
	{
		private VirtualMachineExecutionContext _vm;
		public PostDataResultHandlerV2(VirtualMachineExecutionContext vm) {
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
		public void onDataSendError(PostDataError error, String message) {
			_vm.stopProgressBar();
			
			if (message != null && message.length() > 0)
	        {
	        	Toast.makeText(_vm.getContext(), message, Toast.LENGTH_LONG).show();
	        }
		}

		@Override
		public VirtualMachineExecutionContext getVmContext() {
			return _vm;
		}
		
	}

	
	/**
	 * Builds the pending item and posts or queues it in doInBackground, then dispatches the result
	 * in onPostExecute. Fields set in the background (the item, the dependency flags, the
	 * callback) are read back in onPostExecute, which AsyncTask runs after doInBackground returns.
	 */
	private class PostDataWorkerV2 extends AsyncTask<String, Integer, String> {
		
		private PostDataEventHandlerV2 _handler;
		private PendingActionItem _pendingActionItem;
		private HashMap<String, ActionDependency> _externalDependencies;
		private boolean _hasActualDependencies;
		private String _postActionJSRunnable;
		/**
		 * True only when every entry in the dependency map was an upload job refused by the upload
		 * manager.
		 */
		private boolean _allDependenciesAreAlreadyCompleted;
		
		public PostDataWorkerV2(PostDataEventHandlerV2 handler) {
			_handler = handler;
		}

		@Override
		protected String doInBackground(String... params) {
			
			// Indices match the array built in withParams, but the names shift: index 6
			// (expireoptions) arrives as maxretries, 7 (expirevalue) as timeout and 8
			// (intervalvalue) as delay.
			String url = params[0];
			
			String data = params[1];
			String retryvalue =params[2];
			String visiblevalue =params[3];
			String actionlabel =params[4];
			String requiredconnection =params[5];
			String maxretries =params[6];
			String timeout =params[7];
			String delay =params[8];
			String headers =params[9];
			String inputdataformat =params[10];
			String id =params[11];
			boolean hasExternalDependencies = StringUtils.equalsIgnoreCase(params[12], "1");
			_postActionJSRunnable = params[13];
			
			boolean retry=false;
			boolean visible=false;
			
			// Only "1" or "true", in any case, turn the flag on; "0", "yes" or "" leave it off.
			// The visible flag below follows the same rule.
			if (StringUtils.equalsIgnoreCase(retryvalue, "1") || StringUtils.equalsIgnoreCase(retryvalue, "true")){
			     retry = true;
	        }
	        else{
		        retry = false;
		    }
			
			if (StringUtils.equalsIgnoreCase(visiblevalue, "1") || StringUtils.equalsIgnoreCase(visiblevalue, "true")){
		         visible = true;
		    }
		    else{
		    	visible = false;
		    }


	        // A random UUID is appended so each request body differs; for example, "a=1" becomes
	        // "a=1&cgo.ts=" followed by the UUID.
	        data+= String.format("&cgo.ts=%s", UUID.randomUUID().toString());

			_pendingActionItem = new PendingActionItem();
	        _pendingActionItem.setURL(url);
	        _pendingActionItem.setRequestData(data);
	        _pendingActionItem.setLabel(actionlabel);
	        _pendingActionItem.setRetry(retry);
	        _pendingActionItem.setVisible(visible);
	        _pendingActionItem.setCallback(_postActionJSRunnable);
	        _pendingActionItem.isServerDepended(true);

	        // Invalid or empty options are only logged, and the item is left without input
	        // formatting.
	        try{
		    	JSONObject jsObj = new JSONObject(inputdataformat);
		    	_pendingActionItem.formatInputData(jsObj);
	        }catch (JSONException e){
	        	Timber.d(e, "Error formatting input data");
	        }
	        
	        // The id must be set before the dependency loop, which links each upload job to
	        // _pendingActionItem.getId(); a blank id leaves whatever id the item already has.
	        if (id != null && !id.trim().equals(""))
	        {
	        	_pendingActionItem.setId(id);
	        }
	        
	        // Only the exact string "wifi" requires wifi (1); "cell", "WIFI" or anything else
	        // gives 0.
	        if(requiredconnection!=null && requiredconnection.equals("wifi")){
	    	    _pendingActionItem.setRequiredNetwok(1);
	        }
	        else{
	        	_pendingActionItem.setRequiredNetwok(0);
	        }

	        // expire option "count" limits the retries, "time" sets a timeout
	        try{
	        	// Example: option "count" with value "3" calls setMaxRetries(3); "time" with
	        	// "60000" calls setTimeout(60000); any other option sets neither.
	        	if(maxretries!=null && maxretries.equals("count")){
	        		// In both branches a non-numeric expiry value is only logged, and no expiry
	        		// is set.
	        		_pendingActionItem.setMaxRetries(Integer.valueOf(timeout));
	        	}else if(maxretries!=null && maxretries.equals("time")){
	        		_pendingActionItem.setTimeout(Long.valueOf(timeout));
	        	}
	        }catch (NumberFormatException e){
	        	Timber.d(e, "Error setting expiry");
	        }

	        // A blank delay is skipped; a non-numeric one is only logged.
	        if (delay != null && !delay.trim().equals("")){
	        	try{
		    	_pendingActionItem.setDelay(Long.valueOf(delay));
	        	}catch (NumberFormatException e){
	        		Timber.d(e, "Error setting delay");
	        	}
	        }

	        // Headers are parsed again here to attach them to the item, since withParams kept
	        // nothing from its check.
	        if(headers != null && !headers.trim().equals("")){
	        	try{
	        		JSONObject jsObj = new JSONObject(headers);
					_pendingActionItem.setRequestHeaders(jsObj);
	        	}
	        	catch (JSONException e){
	        		Timber.d(e, "Error setting request headers");
	        	}
	        }
	        
	        // Reset on each run; set true only when at least one dependency is an upload job.
	        _hasActualDependencies = false;
	        _allDependenciesAreAlreadyCompleted = false;
	        List<ActionDependency> availableDependencies = null;
	        
	        if (hasExternalDependencies)
	        {
	        	Timber.d("cgo:postData() the request was just queued ...");
	        	
	        	if (_externalDependencies != null)
	        	{
	        		Timber.d("cgo:postData() post has external dependencies...starting them now...");
	        		
	        		// Each upload job is tied to this item and to its map key, and registered with
	        		// the dependency manager before being handed to the upload manager. A job the
	        		// manager refuses (addJob returns false) is collected so it can be marked
	        		// finished below. Any entry that is not an UploadFileJobV2 is skipped and
	        		// doesn't count as a dependency.
	        		for (String dependencyId : _externalDependencies.keySet())
	        		{
	        			ActionDependency dependency = _externalDependencies.get(dependencyId);
	        			
	        			if (dependency instanceof UploadFileJobV2){
	        				UploadFileJobV2 uploadJob = (UploadFileJobV2)dependency;
	        			
	        				Timber.d("cgo:postData() adding job [" + uploadJob.getJobId() + "]for file " + uploadJob.getFilePath());
	        				
	        				uploadJob.setDependentItemId(_pendingActionItem.getId());
	        				uploadJob.setDataSourceId(dependencyId);
	        			
	        				PendingItemDependencyManagerV2.getInstance().addDependency(_pendingActionItem.getId(), uploadJob.getJobId());
	        				
	        				if (!UploadFileManagerV2.getInstance().addJob(uploadJob))
	        				{
	        					if (availableDependencies == null){
	        						availableDependencies = new ArrayList<ActionDependency>();
	        					}
	        					
	        					availableDependencies.add(uploadJob);
	        				}
	        				
	        				_hasActualDependencies = true;
	        			}
	        		}
	        	}
	        }
	        
	        String response = null;
	        
	        // With dependencies, the item is queued with status 3 instead of being posted, and
	        // response stays null, so onPostExecute takes its dependency branch.
	        if (_hasActualDependencies)
	        {           

	        	_pendingActionItem.setStatus(3);
	        	PendingActionJobQueue.getInstance().add(_pendingActionItem);
	        	
	            // dependencies whose jobs were not added are marked finished manually
	            if (availableDependencies != null && availableDependencies.size() > 0)
	            {
	            	// The size check counts every map entry, including ones that are not upload
	            	// jobs. For example, two upload jobs both refused in a map of 2 set the flag;
	            	// the same two in a map of 3 with one other entry do not.
	            	if (availableDependencies.size() == _externalDependencies.size()){
	            		_allDependenciesAreAlreadyCompleted = true;
	            	}
	            	
	            	// The worker thread waits 3000 ms after queuing the item and before the
	            	// refused jobs are reported finished. An interrupted sleep is only logged, and
	            	// the loop still runs.
	            	try {
	            		Thread.sleep(3000);
	            	}
	            	catch(Exception e){
	            		Timber.d(e, "Could not sleep");
	            	}
	            	
	                for (ActionDependency dep: availableDependencies){
		            	if (dep instanceof UploadFileJobV2){
	        				UploadFileJobV2 uploadJob = (UploadFileJobV2)dep;
		            		Timber.d("cgo:postData() - manually handling external dependency :" + uploadJob.getFilePath());
		                    PendingItemDependencyManagerV2.getInstance().dependencyFinished(uploadJob);
	                    }
	                }
	            }
	        }
	        else {
	        	
	        	//should run on wifi or cell?
		        boolean shouldRunOnWifi = false;
		        // The current connection counts as wifi only when ConnectivityInfo reports exactly
		        // "wifi"; the item then decides whether that network is allowed.
		        if (ConnectivityInfo.getConnectionType().equals("wifi")){
		        	shouldRunOnWifi = true;
		        }
		
		        if (!_pendingActionItem.shouldRunOnNetwork(shouldRunOnWifi ? 1 : 0))
		        {
		        	// A null response makes onPostExecute queue the item with no error message.
		        	response = null;
		        }
		        else
		        {
		        	// The attempt is counted and timed before the expiry check, so the check
		        	// already sees this attempt.
		        	_pendingActionItem.incrementRetries();
		        	_pendingActionItem.setLastRun(System.currentTimeMillis());
		        	
		        	if (_pendingActionItem.isExpired()){
		        	
		        		try {
			                // An expired item yields {"error":"expired"}, which onPostExecute
			                // handles like a server error: the message is stored on the item and
			                // the item is queued.
			                JSONObject resObj = new JSONObject();
			                resObj.put("error", "expired");
			                response = resObj.toString();
		        		}catch (JSONException e) {
			                Timber.d(e, "Error creating json object");
			            }
		        	}
		        	else {
		        		// Only this path actually sends the request.
		        		response = CitronGoServicesProvider.getInstance().postDataToService(url, data);
		        	}
		        }
	        }
			
			return response;
		}
		
		/**
		 * Runs on the main thread. A non-empty result is read as JSON and checked in order. "dmsg"
		 * is a success and its message is toasted; "error" or "ERROR" stores the message, queues
		 * the item and reports a failure; any other JSON object is a silent success. Because
		 * "dmsg" is checked first, a response with both "dmsg" and "error" counts as a success.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			Timber.d("postData result string [" + result + "]");

            if (result != null && result.length() > 0)
            {
	            try
	            {
	            	JSONObject irisResponse = new JSONObject(result);
	            
	            	if (irisResponse.has("dmsg"))
	            	{
	            		String message = irisResponse.getString("dmsg");
	            		_handler.onDataSentSuccesfully(message);
	            		executePostActionJSRunnable(result,
	                    							_pendingActionItem.getStatusString(),
											        _pendingActionItem.getTimeOfCreation(),
											        _pendingActionItem.getLastRun(),
											        _pendingActionItem.getRetries(),
											        true, "", 0, 0, 0);
	            	}
	            	else if (irisResponse.has("error"))
		            {
	            		_pendingActionItem.setErrorMessage(irisResponse.getString("error"));
	                	PendingActionJobQueue.getInstance().add(_pendingActionItem);
		           
	                	String error = irisResponse.getString("error");
	                	_handler.onDataSendError(PostDataEventHandlerV2.PostDataError.ApplicationError, error);
	                	executePostActionJSRunnable(result,
	                								_pendingActionItem.getStatusString(),
	                								_pendingActionItem.getTimeOfCreation(),
	                								_pendingActionItem.getLastRun(),
	                								_pendingActionItem.getRetries(),
	                								false, irisResponse.getString("error"), 0, 0, 0);
		            }
		            else if (irisResponse.has("ERROR"))
		            {
		            	_pendingActionItem.setErrorMessage(irisResponse.getString("ERROR"));
	                	PendingActionJobQueue.getInstance().add(_pendingActionItem);
		          
		            	String error = irisResponse.getString("ERROR");
		            	_handler.onDataSendError(PostDataEventHandlerV2.PostDataError.ApplicationError, error);
		            	executePostActionJSRunnable(result,
		            								_pendingActionItem.getStatusString(),
		            								_pendingActionItem.getTimeOfCreation(),
		            								_pendingActionItem.getLastRun(),
		            								_pendingActionItem.getRetries(),
		            								false, irisResponse.getString("ERROR"), 0, 0, 0);
		            }
	            	else
	            	{
	            		_handler.onDataSentSuccesfully(null);
	            		executePostActionJSRunnable(result,
								_pendingActionItem.getStatusString(),
								_pendingActionItem.getTimeOfCreation(),
								_pendingActionItem.getLastRun(),
								_pendingActionItem.getRetries(),
								true, "", 0, 0, 0);
	            	}
	            }
	            catch (JSONException e){
	            	_handler.onDataSentSuccesfully(null);
	            	executePostActionJSRunnable(result,
							_pendingActionItem.getStatusString(),
							_pendingActionItem.getTimeOfCreation(),
							_pendingActionItem.getLastRun(),
							_pendingActionItem.getRetries(),
							true, "", 0, 0, 0);
	            }
            }
            else if (_hasActualDependencies)
			{
				_handler.onDataSentSuccesfully(null);
				
				if (!_allDependenciesAreAlreadyCompleted){
				
				}
				
			}
            else
            {
                // No response without dependencies (network not allowed, or nothing returned by
                // the service) queues the item with a null error and reports an error with no
                // toast.
                _pendingActionItem.setErrorMessage(null);
            	PendingActionJobQueue.getInstance().add(_pendingActionItem);
            	
            	_handler.onDataSendError(PostDataEventHandlerV2.PostDataError.ApplicationError, null);
            }
		}
		
		public void setExternaldependencies(HashMap<String, ActionDependency> externalDependencies) {
			_externalDependencies = externalDependencies;
		}
		
		/**
		 * Runs the script callback only if its string is longer than one character, so null, ""
		 * and single characters are skipped. The response is passed on after attempts, in
		 * HttpServer's argument order, and every call here passes 0 for the three row counts.
		 */
		private void executePostActionJSRunnable(String responselabelvalue, String status, long dateadded,long daterun,int attempts, 
				boolean operationsuccessful, String errormsg,int rowsAdded, int rowsDeleted, int rowsUpdated){
	        if(_postActionJSRunnable!=null && _postActionJSRunnable.length() > 1){
	        	HttpServer.executePostActionJSRunnableV2(_postActionJSRunnable, status, dateadded, daterun, attempts, 
	        			responselabelvalue, operationsuccessful, errormsg,rowsAdded,rowsDeleted,rowsUpdated);
	        }	
	    }
	}
}
