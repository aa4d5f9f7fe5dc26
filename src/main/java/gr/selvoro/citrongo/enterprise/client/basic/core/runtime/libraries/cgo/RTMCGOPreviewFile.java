/*
 * Opens a remote file for preview. The one argument is fetched in the background by the services
 * provider, and a non-empty result is shown in an embedded web page through a cgo:openPage action.
 * The calling thread starts the progress bar and both outcomes stop it; a failed fetch shows
 * nothing else.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.ArrayList;

public class RTMCGOPreviewFile implements RunTimeMethod {
	
	private RemoteFileDownloadWorker _fileDownloadWorker;
	private RemoteFileDownloadResultHandler _fileHandler;
	private static final boolean _useEmbeddedWebBrowser = true;
	
	public RTMCGOPreviewFile(){
		
	}
	
	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		// Only the first parameter is used; any extra ones are ignored.
		if (params == null || params.size() == 0){
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:previewFile() expects 1 value");
		}
		
		// The handler is rebuilt on every call, so it always reports to the vm of the current
		// call.
		if (_fileHandler != null){
			_fileHandler = null;
		}
		
		if (_fileHandler == null){
			_fileHandler = new RemoteFileDownloadResultHandler(vm);
		}
		
		vm.startProgressBar();
		
		_fileDownloadWorker = new RemoteFileDownloadWorker(_fileHandler);
		// Uses plain execute(), so the download runs on AsyncTask's default executor.
		_fileDownloadWorker.execute(new String[] {(String)params.get(0).getValue(vm)});
		
		return "";
	}
	
	
	private interface RemoteFileDownloadEventHandler
	{
		public enum RemoteFileDownloadError
		{
			CommunicationError,
			ApplicationError
		}
		
		public void onFileDownloadCompleted(String irisResponse);
		public void onFileDownloadError(RemoteFileDownloadEventHandler.RemoteFileDownloadError error);
	}
	
	
	private class RemoteFileDownloadResultHandler implements RemoteFileDownloadEventHandler 
	{
		private VirtualMachineExecutionContext _vm;
		public RemoteFileDownloadResultHandler(VirtualMachineExecutionContext vm) {
			_vm = vm;
		}
		
		@Override
		public void onFileDownloadCompleted(String irisResponse) {
			
			_vm.stopProgressBar();
			
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			// The result is bound to ${FILEURL} and a fixed title to ${TITLE}, the placeholders
			// that appear in the action string below.
			actionReplaceableItems.getStorageForOthers().put("${FILEURL}", irisResponse);
			actionReplaceableItems.getStorageForOthers().put("${TITLE}", "File preview");
			
			_vm.executeAction("", "cgo:openPage(CGO.EmbeddedWebPage.FF00BBCD.1,${FILEURL},${TITLE},0,0,0,'','','')", actionReplaceableItems);
		}
		
		@Override
		public void onFileDownloadError(RemoteFileDownloadError error) {
			
			_vm.stopProgressBar();
		}
	}
	
	
	private class RemoteFileDownloadWorker extends AsyncTask<String, Integer, String> {
		
		RemoteFileDownloadEventHandler _handler;

		public RemoteFileDownloadWorker(RemoteFileDownloadEventHandler handler) {
			_handler = handler;
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns whatever the provider gives; only whether it is empty is checked afterwards.
			return CitronGoServicesProvider.getInstance().retrieveRemoteFile(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Null or empty counts as failure: the progress bar stops and no page opens.
			if (result != null && result.length() > 0)
            {
				_handler.onFileDownloadCompleted(result);
            }
			else
			{
				_handler.onFileDownloadError(RemoteFileDownloadEventHandler.RemoteFileDownloadError.ApplicationError);
			}
			
		}
	}
}
