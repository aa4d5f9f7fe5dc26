/*
 * Implements a script-callable data post that runs network work off the UI thread and reports back
 * through a handler. withParams builds a fresh result handler bound to the VM context, starts the
 * progress bar, and hands URL, payload, flags and the post-action script to a PostDataWorker
 * AsyncTask as a seven-string array. The worker queues the request in OutgoingRequestsQueue and
 * either posts it at once or, when upload jobs are attached as dependencies, registers them and
 * leaves the request waiting. onPostExecute reads the server response as JSON, marks the queue
 * item, stops the progress bar through the handler and runs the post-action script.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueue;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.PendingItemDependencyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RTMCGOPostData implements RunTimeMethod {

	/**
	 * Bound to the execution context of the latest call; used to stop the progress bar and show
	 * toasts.
	 */
	private PostDataEventHandler _postDataResultHandler;
	/**
	 * An AsyncTask runs only once, so a new worker is created on every call and this field holds
	 * the latest one.
	 */
	private PostDataWorker _postDataWorker;

	@Override
	public Object withParams(VirtualMachineExecutionContext pExecutionContext,
			DynamicLibraryDispatcher pDispatcher,
			ArrayList<RunTimeMethodParameter> pParams,
			ShadowParameters pShadowParameters)
			throws RunTimeMethodExecutionException {

		// Together with the next check this always leaves a new handler bound to the current
		// execution context, so callbacks from this call reach the caller's VM even when this
		// instance is reused.
		if (_postDataResultHandler != null) {
			_postDataResultHandler = null;
		}

		if (_postDataResultHandler == null) {
			_postDataResultHandler = new PostDataResultHandler(
					pExecutionContext);
		}

		// Stopped later by the handler's success or error callback, whichever the worker reports.
		pExecutionContext.startProgressBar();

		// URL and payload at indices 0 and 1 are read without a size check; a list shorter than
		// two throws IndexOutOfBoundsException.
		String lServerUrl = ((String) pParams.get(0)
				.getValue(pExecutionContext));
		String lPostData = ((String) pParams.get(1)
				.getValue(pExecutionContext));

		// Defaults when fewer than five parameters are given: not retryable, not visible, no
		// label.
		String lRetry = "0";
		String lVisible = "0";
		String lDisplayLabel = "";
		// Indices 2, 3 and 4 are read only when all three are present.
		if (pParams.size() > 4) {
			lRetry = ((String) pParams.get(2).getValue(pExecutionContext));
			lVisible = ((String) pParams.get(3).getValue(pExecutionContext));
			lDisplayLabel = ((String) pParams.get(4)
					.getValue(pExecutionContext));
		}
		// Passed as "1" or "0" because every AsyncTask argument here is a String; doInBackground
		// compares index 5 against "1".
		String lHasDependenciesField = "0";
		if (pShadowParameters.HasExternalDependencies) {
			lHasDependenciesField = "1";
		}

		_postDataWorker = new PostDataWorker(_postDataResultHandler);
		// The dependency map is set on the worker directly, as it cannot travel in the string
		// array.
		if (pShadowParameters.HasExternalDependencies) {
			_postDataWorker.setExternaldependencies(pShadowParameters.ExternalDependencies);
		}
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool is chosen
		// explicitly to let posts run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_postDataWorker.executeOnExecutor(
					PostDataWorker.THREAD_POOL_EXECUTOR,
					new String[] { lServerUrl, lPostData, lRetry, lVisible,
							lDisplayLabel, lHasDependenciesField,
							pShadowParameters.PostExecutionJSRunnable });
		} else {
			_postDataWorker.execute(new String[] { lServerUrl, lPostData,
					lRetry, lVisible, lDisplayLabel, lHasDependenciesField,
					pShadowParameters.PostExecutionJSRunnable });
		}
		// Returns at once; the outcome arrives later through the handler and the post-action
		// script.
		return "";
	}

	/**
	 * Callbacks the worker invokes from onPostExecute, plus access to the VM for UI-thread
	 * messages.
	 */
	private interface PostDataEventHandler {
		
		public void onDataSentSuccesfully(String pSuccessMsg);

		public void onDataSendError(PostDataError pError, String pErrorMsg);
		
		public VirtualMachineExecutionContext getVmContext();
		
		public enum PostDataError {
			CommunicationError, ApplicationError
		}
	}

	private class PostDataResultHandler implements PostDataEventHandler {

		private VirtualMachineExecutionContext _vm;

		public PostDataResultHandler(VirtualMachineExecutionContext pVM) {
			_vm = pVM;
		}

		/**
		 * A null or empty message only stops the progress bar, which is how the plain-success
		 * paths call it.
		 */
		@Override
		public void onDataSentSuccesfully(String pSuccessMsg) {

			_vm.stopProgressBar();
			if (pSuccessMsg != null && pSuccessMsg.length() > 0) {
				Toast.makeText(_vm.getContext(), pSuccessMsg, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onDataSendError(PostDataError pError, String pErrorMsg) {

			_vm.stopProgressBar();
			if (pErrorMsg != null && pErrorMsg.length() > 0) {
				Toast.makeText(_vm.getContext(), pErrorMsg, Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		public VirtualMachineExecutionContext getVmContext() {
			return _vm;
		}

	}

	/**
	 * doInBackground queues and possibly sends the request on a worker thread; onPostExecute then
	 * runs on the UI thread, where toasts and progress bar calls happen.
	 */
	private class PostDataWorker extends AsyncTask<String, Integer, String> {

		private PostDataEventHandler _handler;
		private String _postActionJSRunnable;
		private boolean _hasActualDependencies;
		private HashMap<String, ActionDependency> _externalDependencies;
		private OutgoingRequestItemInfo _requestInfo;
		/**
		 * Set when every entry in the dependency map was an upload job that addJob reported as not
		 * added; suppresses the upload message in onPostExecute.
		 */
		private boolean _allDependenciesAreAlreadyCompleted;
		
		public PostDataWorker(PostDataEventHandler pHandler) {
			_handler = pHandler;
		}

		@Override
		protected String doInBackground(String... pParams) {

			String lServerUrl = pParams[0];

			String lPostData = pParams[1];

			// Only "1" or "true", ignoring case, turn retry on; e.g. "yes" leaves it false. The
			// visible flag below follows the same rule.
			boolean lIsRetryable = false;
			if ((StringUtils.equalsIgnoreCase(pParams[2], "1"))
					|| (StringUtils.equalsIgnoreCase(pParams[2], "true"))) {
				lIsRetryable = true;
			}

			boolean lIsVisible = false;
			if ((StringUtils.equalsIgnoreCase(pParams[3], "1"))
					|| (StringUtils.equalsIgnoreCase(pParams[3], "true"))) {
				lIsVisible = true;
			}

			String lDisplayLabel = pParams[4];

			boolean lPostHasExternalDependencies = StringUtils
					.equalsIgnoreCase(pParams[5], "1");

			_postActionJSRunnable = pParams[6];

			// A random UUID is appended as cgo.ts, so each body differs; e.g. "a=1" becomes
			// "a=1&cgo.ts=" followed by the UUID.
			String lRequestPostData = lPostData + String.format("&cgo.ts=%s",
					UUID.randomUUID().toString());

			// --------------------------------------------------------
			// Prepare item for the outgoing queue
			_requestInfo = new OutgoingRequestItemInfo();
			_requestInfo.setTargetURL(lServerUrl);
			_requestInfo.setData(lRequestPostData);
			// Records whether the device had network connectivity when the item was queued.
			_requestInfo.setConnectivity(ConnectivityInfo
					.hasNetworkConnectivity());
			_requestInfo.setDisplayLabel(lDisplayLabel);
			_requestInfo.setRetryFlag(lIsRetryable);
			_requestInfo.setVisible(lIsVisible);
			_requestInfo.setPostActionJSRunnable(_postActionJSRunnable);

			// ----------------------------------------------------------------
			// check whether the post has external dependencies
			_hasActualDependencies = false;
			_allDependenciesAreAlreadyCompleted = false;
			List<ActionDependency> finishedDependencies = null;
			// Only UploadFileJob entries are started; other ActionDependency types in the map are
			// skipped and do not set _hasActualDependencies.
			if (lPostHasExternalDependencies) {
				Timber.d("cgo:postData() the request was just queued ...");
				if (_externalDependencies != null) {
					Timber.d("cgo:postData() post has external dependencies...starting them now...");
					for (String currentKey : _externalDependencies.keySet()) {

						ActionDependency currentDependency = _externalDependencies
								.get(currentKey);

						if (currentDependency instanceof UploadFileJob) {
							UploadFileJob currentJob = (UploadFileJob) currentDependency;
							
							// start the job
							Timber.d("cgo:postData() adding job [" + currentJob.getJobId()+ "]for file " + currentJob.getFilePath());
							// Ties the job to this request's UUID and to its map key, and
							// registers the job id under that UUID with
							// PendingItemDependencyManager.
							currentJob.setDependentItemId(_requestInfo
									.getUUID());
							currentJob.setDataSourceId(currentKey);
							PendingItemDependencyManager.getInstance()
									.addDependency(_requestInfo.getUUID(),
											currentJob.getJobId());

							boolean jobAdded = UploadFileManager.getInstance()
									.addJob(currentJob);
							
							// check whether the job finished quickly...
							if (jobAdded == false){
								if (finishedDependencies == null){
									finishedDependencies = new ArrayList<ActionDependency>();
								}
								finishedDependencies.add(currentJob);
							}

							_hasActualDependencies = true;
						}
					}
				}
			}

			
			// ----------------------------------------------------------------
			String lResponse = null;
			// With dependencies the request is queued as WaitingForDependencies and not sent here,
			// so lResponse stays null and onPostExecute takes the dependency branch.
			if (_hasActualDependencies) {

				_requestInfo
						.setStatus(OutgoingRequestItemInfo.Status.WaitingForDependencies);
				OutgoingRequestsQueue.getInstance().add(_requestInfo);
				
				if ((finishedDependencies != null) && (finishedDependencies.size() > 0)){
					// Compared with the whole map size, so non-upload entries prevent the flag;
					// e.g. two finished jobs in a map of two set it, in a map of three they do
					// not.
					if (finishedDependencies.size() == _externalDependencies.size()){
						// all dependencies are already completed
						_allDependenciesAreAlreadyCompleted = true;
					}
					// allow some time
					try {
						// Waits three seconds on the worker thread before reporting the finished
						// jobs; an interrupt only cuts the wait short.
						Thread.sleep(3000);
					} catch (Exception e) {

					}
					// mark the already finished dependencies as completed
					for (ActionDependency currentDependency : finishedDependencies){
						if (currentDependency instanceof UploadFileJob) {
							UploadFileJob currentJob = (UploadFileJob) currentDependency;
							Timber.d("cgo:postData() - manually handling external dependency :"+ currentJob.getFilePath());
							// Done after the request was added to the queue above, so each
							// finished job is reported while its dependent item is queued.
							PendingItemDependencyManager.getInstance().dependencyFinished(currentJob);
						}
					}
				}
			} else {
				// Queued first, then posted synchronously on this background thread; the response
				// string goes to onPostExecute.
				OutgoingRequestsQueue.getInstance().add(_requestInfo);

				// No dependencies, send item to server;
				lResponse = CitronGoServicesProvider.getInstance()
						.postDataToService(lServerUrl, lRequestPostData);
			}
			
			return lResponse;
		}

		@Override
		protected void onPostExecute(String result) {

			Timber.d("postData result string [" + result + "]");

			// A null or empty result means either the request is waiting on dependencies or the
			// post returned nothing.
			if ((result != null) && (result.length() > 0)) {

				try {
					JSONObject lResultSet = new JSONObject(result);

					// check if there was a dmsg to display
					if (lResultSet.has("dmsg")) {
						// A "dmsg" key is checked before any error key; its text is toasted as a
						// success message.
						OutgoingRequestsQueue.getInstance().markSuccessful(
								_requestInfo);
						_handler.onDataSentSuccesfully(lResultSet
								.getString("dmsg"));

						executePostActionJSRunnable(result, true, "", 0, 0, 0);
					} else {
						// Check if server responded with an error condition
						if (lResultSet.has("error")) {

							OutgoingRequestsQueue.getInstance().markFailed(
									_requestInfo, lResultSet.getString("error"));

							_handler.onDataSendError(
									PostDataEventHandler.PostDataError.ApplicationError,
									lResultSet.getString("error"));

							executePostActionJSRunnable(result, false, lResultSet.getString("error"), 0, 0, 0);

						} else if (lResultSet.has("ERROR")) {

							OutgoingRequestsQueue.getInstance().markFailed(
									_requestInfo, lResultSet.getString("ERROR"));

							_handler.onDataSendError(
									PostDataEventHandler.PostDataError.ApplicationError,
									lResultSet.getString("ERROR"));

							executePostActionJSRunnable(result, false, lResultSet.getString("ERROR"), 0, 0, 0);

						}						
						else {
							// OK Response from server, inform caller of
							// success...
							OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);
							_handler.onDataSentSuccesfully(null);
							executePostActionJSRunnable(result, true, "", 0, 0, 0);
						}
					}
				} catch (JSONException e) {
					// Response from server is not JSON, inform caller of
					// success...

					OutgoingRequestsQueue.getInstance().markSuccessful(_requestInfo);
					_handler.onDataSentSuccesfully(null);
					executePostActionJSRunnable(result, true, "", 0, 0, 0);
				}
			} else {

				// ----------------------------------------------------------------
				if (_hasActualDependencies) {
					// no issues currently indicated, but the request will not be executed until all dependencies are available 
					_handler.onDataSentSuccesfully(null);

					// The upload message goes to the VM's UI handler only when at least one job is
					// still pending, after the success callback has stopped the progress bar.
					if (_allDependenciesAreAlreadyCompleted == false){
						// signal the VM's UI thread handler
						VirtualMachineExecutionContext lvm = _handler.getVmContext();
						if (lvm != null){
							Handler _handlerForUiThreadEvents = lvm.getHandlerForUiThreadEvents();
							if (_handlerForUiThreadEvents != null) {
								_handlerForUiThreadEvents.sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.ShowUploadFileMessage);
							}
						}
					}
				} else {

					// Without dependencies an empty response is recorded as a failure with no
					// message, so no toast appears.
					OutgoingRequestsQueue.getInstance().markFailed(_requestInfo,
							null);

					_handler.onDataSendError(
							PostDataEventHandler.PostDataError.ApplicationError,
							null);

					// The script still runs, with an empty response and the failure flag.
					executePostActionJSRunnable("", false, "", 0, 0, 0);
				}
			}

		}
		
		public void setExternaldependencies(HashMap<String, ActionDependency> pDependencies){
			_externalDependencies = pDependencies;
		}
		
		/**
		 * Forwards to HttpServer only when the runnable string is longer than one character; every
		 * call in this file passes zero for all three SQL counts.
		 */
		private void executePostActionJSRunnable(String lServerResponse, boolean lIsOK, String lErrorMessage,
				int localSQLChanges, int localSQLDeletions, int localSQLAdditions) {

			if ((_postActionJSRunnable != null)
					&& (_postActionJSRunnable.length() > 1)) {
				HttpServer.executePostActionJSRunnable(_postActionJSRunnable,
						lServerResponse, lIsOK, lErrorMessage, localSQLChanges,
						localSQLDeletions, localSQLAdditions);
			}
		}
	}
}
