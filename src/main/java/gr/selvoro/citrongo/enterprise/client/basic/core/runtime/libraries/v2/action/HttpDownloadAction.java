/*
 * Runs HTTP transfers between a URL and a path inside the app's internal storage. execute checks
 * the options and starts an HttpFileWorker AsyncTask, returning success at once. The download's
 * outcome arrives later through HttpProgress, which sends progress values and the final result to
 * the caller's named callbacks via ActionManager. In download mode the worker sends GET or POST
 * parameters and streams the body to a file, staging it in a temporary folder when encrypted
 * storage is on. In upload mode it sends a stored file, decrypted if needed, as multipart form
 * data; checkInsideStorageRoot vets storage paths before use.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.InternalStoragePath;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HttpDownloadAction extends Action {
	
	public HttpDownloadAction(String action) {
		super(action);
	}

	@Override
	protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
		 
		Response response = null;
		// getString and getJSONObject throw if "sourceUrl", "file", "method", "parameters" or
		// "headers" is missing, and that exception leaves execute instead of becoming a failure
		// response.
		JSONObject optionsObject = new JSONObject(input.getProperty("options"));
		String fileSourceUrl = optionsObject.getString("sourceUrl");
		String fileDestinationPath = optionsObject.getString("file");
		String requestType = optionsObject.getString("method");
		
		// The method is matched case-insensitively, so "get" passes; the spelling as given is
		// handed on, and the worker compares it case-insensitively again.
		if(requestType.equalsIgnoreCase("POST")||requestType.equalsIgnoreCase("GET"))
		{
			// These two names are later passed to ActionManager.createCallback, the first for the
			// final result and the second for progress updates.
			String executionCallback = input.getProperty("callback");
			String progressCallback = input.getProperty("progress");
			
			JSONObject paramsJSONObj = optionsObject.getJSONObject("parameters");
			
			JSONObject headersJSONObj = optionsObject.getJSONObject("headers");
			
			response = systemHttpDownload(fileSourceUrl, fileDestinationPath, requestType, callerID, executionCallback, progressCallback, paramsJSONObj, headersJSONObj);
		}
		else
		{
			response = composeResponse(false, "Incorrect method type");
		}
		
		return response;
	}

    private Response systemHttpDownload(String mFileSourceUrl, String mFileDestinationPath, String mRequestType, String mCallerScope, String mExecutionCallback, String mProgressCallback, JSONObject mParams, JSONObject mHeaders){

        // The success returned here only means the task was started; the download's result reaches
        // the execution callback later, from doInBackground on the background thread.
        HttpFileWorker downloadTask = new HttpFileWorker(mFileSourceUrl, mFileDestinationPath, mRequestType, mCallerScope, mExecutionCallback, mProgressCallback, mParams, mHeaders);
		downloadTask.execute("Download");

		return composeResponse(true, null);
    }
	
	/**
	 * Builds a form-encoded string in which keys and their optString values are UTF-8 URL-encoded
	 * and pairs are joined with "&", in the order of the JSON keys iterator; for example {"q":"a
	 * b"} gives "q=a+b", and an empty object gives "".
	 */
	private String getQueryString(JSONObject params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    
	    Iterator<String> iter = params.keys();	       
	    while (iter.hasNext())
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");
	 
	        String key = iter.next();
	        
	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(params.optString(key), "UTF-8"));
	    }
	    
	    return result.toString();
	}
    
    /**
     * Bundles the caller scope and both callback names; each method builds a JSON payload and
     * delivers it through ActionManager.triggerCallback to that scope.
     */
    private class HttpProgress
	{
		private String mCallerScope;
		private String mExecutionCallback;
		private String mpPogressCallback;
		
		public HttpProgress(String callerScope, String executionCallback, String progressCallback)
		{
			this.mCallerScope = callerScope;
			this.mExecutionCallback = executionCallback;
			this.mpPogressCallback = progressCallback;
		}
		
		/**
		 * Progress is sent as a one-decimal fraction string built from the tens digit: 47 pads to
		 * "47", keeps "4" and sends "0.4"; 5 pads to "05" and sends "0.0"; only exactly 100 sends
		 * "1.0".
		 */
		public void publishProgress(final int progress)
		{
			Timber.d("Progress: " + progress);
			
			JSONObject jsonData = new JSONObject();
			
			if (progress == 100)
			{
				try{
					jsonData.put("value", "1.0");
				} catch(JSONException ex){
					ex.printStackTrace();
				}
				
			}		
			else
			{			
				String progressStr = String.format("%02d", progress);			
				String progressPercentage = progressStr.substring(0, 1);
				
				try{
					jsonData.put("value","0."+progressPercentage);
				} catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		
			ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mpPogressCallback, jsonData.toString()));
		}
		
		public void finishedDownload()
		{
			// Completion and failure both go to the execution callback as a serialized Response;
			// only publishProgress uses the progress callback.
			final Response response = composeResponse(null, null, true, null);
			ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mExecutionCallback, response.toJSONStr()));    
		}
		
		public void errorInDownload(String errorMessage)
		{
			final Response response = composeResponse(null, null, false, errorMessage);
			ActionManager.triggerCallback(mCallerScope, ActionManager.createCallback(mExecutionCallback, response.toJSONStr()));   	
		}
	}
	
	/**
	 * @brief Small HTTP Worker to asynchronously download a file and upload a file via POST/GET request.
	 * 
	 */
	protected class HttpFileWorker extends AsyncTask<String, Integer, String> {

		private String mFileUrl;
		private String mFilePath;
		private String mRequestType;
		private String mCallerScope;
		private String mExecutionCallback;
		private String mProgressCallback;
		private JSONObject mParams;
		private JSONObject mHeaders;
		private HttpProgress mProgress;
		/**
		 * mOutputFile stays null until the destination file is chosen, so the download error path
		 * deletes a file only when one may have been created.
		 */
		private File mOutputFile;

        private static final String TWO_HYPHENS = "--";
        private static final String NEW_LINE = "\r\n";
        /**
         * BUFFER_SIZE is the read chunk for downloads and plain uploads, and also the step at
         * which encrypted-upload progress is reported.
         */
        private static final int BUFFER_SIZE = 4096;

		public HttpFileWorker(String mFileUrl, String mFilePath, String mRequestType, String mCallerScope, String mExecutionCallback, String mProgressCallback, JSONObject mParams, JSONObject mHeaders) {

			super();

			this.mFileUrl = mFileUrl;
			this.mFilePath = mFilePath;
			this.mRequestType = mRequestType;
			this.mCallerScope = mCallerScope;
			this.mExecutionCallback = mExecutionCallback;
			this.mProgressCallback = mProgressCallback;
			this.mParams = mParams;
			this.mHeaders = mHeaders;
			
			this.mProgress = new HttpProgress(mCallerScope, mExecutionCallback, mProgressCallback);
		}
			
		@Override
		protected String doInBackground(String... params) {
		
			// The single argument picks the mode: execute passes "Download", and any string other
			// than "Download" or "Upload" (case-insensitive) does nothing and returns "".
			if (params[0].equalsIgnoreCase("Download"))
				return downloadFilebackground();
			else if (params[0].equalsIgnoreCase("Upload"))
				return uploadFilebackground();
			else
				return("");
		}
		
		private String downloadFilebackground()
		{
			int count;
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection conn = null;
			
			try {
				// The path is split at its last "/" so the file name keeps its leading slash:
				// "/docs/a.pdf" gives folder "/docs" and name "/a.pdf", ready to append to any
				// folder. A path without "/" makes substring throw, and the catch below reports
				// that as a failed download.
				String mDestinationFolder = this.mFilePath.substring(0, this.mFilePath.lastIndexOf("/"));
				String mDestinationFilename = this.mFilePath.substring(this.mFilePath.lastIndexOf("/"));
				
				// Both the folder and the full path are checked before any connection is opened,
				// so a path such as "/../x" fails here with an IOException.
				checkInsideStorageRoot(mDestinationFolder);
				checkInsideStorageRoot(this.mFilePath);
				
				String querystring = getQueryString(this.mParams);
				
				// For GET, parameters go in the URL after "?", or after "&" when the URL already has
				// a query. The separator is appended even when the query is empty.
				if(mRequestType.equalsIgnoreCase("GET"))
					this.mFileUrl = this.mFileUrl + (this.mFileUrl.contains("?") ? "&" : "?")+ querystring;
				
				java.net.URL url = new java.net.URL(this.mFileUrl);
				conn = (HttpURLConnection) url.openConnection();
				
				// Caller headers are applied before the method and body are set, and
				// setRequestProperty replaces any earlier value for the same key.
				Iterator<String> iter = mHeaders.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = mHeaders.optString(key);
					           
					conn.setRequestProperty(key, value);
				}
				
				// GET needs no setup because it is HttpURLConnection's default method. For POST
				// the form string becomes the body; the fixed length must be declared before
				// getOutputStream is called, and it is taken from the same default-charset bytes
				// the writer produces.
				if(mRequestType.equalsIgnoreCase("POST"))
				{
					conn.setDoOutput(true);
					conn.setRequestMethod(mRequestType);			
					conn.setFixedLengthStreamingMode(querystring.getBytes().length);
					OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
					out.write(querystring);
					out.flush();
					out.close();
				}

				// Get the length of the file
				int lenghtOfFile = conn.getContentLength();
				conn.getContentType();

				// Open Input Stream
				input = new BufferedInputStream(conn.getInputStream());

				String destinationFolder;
				
				// With encrypted local storage the body is first written to the temporary
				// downloads folder and moved into place only once complete; otherwise it goes
				// straight under the storage root.
				if (CompilationConfiguration.useEncryptedLocalStorage()){
					destinationFolder = FileSystemLocations.getTemporaryDownloadsFolderPath();
				} else {
					destinationFolder = FileSystemLocations.getInternalStoragePath(InternalStoragePath.Root) + mDestinationFolder;
				}
				
				File destFolder = new File(destinationFolder);
				if (!destFolder.exists()){
					destFolder.mkdirs();
				}

				mOutputFile = new File(destinationFolder + mDestinationFilename);
				output = new BufferedOutputStream(new FileOutputStream(mOutputFile));

				byte data[] = new byte[BUFFER_SIZE];
				long totalBytesOfContent = 0;

				// Progress is the share of bytes received so far: after 2500 of 10000 bytes it is
				// 2500*100/10000 = 25. The long total keeps the multiplication from overflowing
				// int on large files. With length -1 or 0, this loop sends no progress.
				while ((count = input.read(data)) != -1) {
					totalBytesOfContent += count;

					if (lenghtOfFile > 0)
					{
						int currentProgress = (int) ((totalBytesOfContent * 100) / lenghtOfFile);
						mProgress.publishProgress(currentProgress);
					}

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// In case of downloads that do not provide content size make sure that the progress callback gets executed at least once before finishing download
				if (lenghtOfFile < 0){
					mProgress.publishProgress(100);
				}
				
				// The final location is the storage root plus the requested path, and its folder
				// is created first so the move has a place to land.
				if (CompilationConfiguration.useEncryptedLocalStorage()) {
					File destFolderEncrypted = new File(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Root) + mDestinationFolder);
					if (!destFolderEncrypted.exists()){
						destFolderEncrypted.mkdirs();
					}
					
					FileSystemOperations.moveFile(mOutputFile, new File(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Root) + mFilePath), FileSystemOperations.MODE_AUTO); 
				}
				
				// Success is reported only after the file is in its final place.
				mProgress.finishedDownload();
				
				return "OK";
			}
			catch (Exception ex)
			{
				// Any exception in the steps above lands here: the caller gets a generic error
				// message on the execution callback, and a partly written output file is deleted.
				if (mProgress != null)
				{
					mProgress.errorInDownload("An error has occured while processing the action.");
				}
				
				if (mOutputFile != null)
				{
					boolean isDeleted = mOutputFile.delete();
					Timber.d("File " + mOutputFile.getPath() + (isDeleted ? " deleted." : " could not be deleted."));
				}
				
				Timber.d("RemoteFileDownloadWorker exception : " + ex.getMessage());
				return "NOK";
			}
			finally
			{
				// The finally block closes both streams and disconnects on every outcome,
				// including the success path, where the streams were already closed above.
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if (conn != null){
					conn.disconnect();
				}
			}
		}
		
		/**
		 * Sends the stored file named by mFilePath as multipart/form-data. Each parameter becomes
		 * its own form field, then the file follows as a part named "FileName", and a trailer
		 * closes the body. Failures are logged, and the method returns "" without calling the
		 * error callback.
		 */
		private String uploadFilebackground()
		{
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in = null;		
			// The file name keeps its leading slash, so "/docs/a.pdf" is sent with filename
			// "/a.pdf".
			final String mDestinationFilename = this.mFilePath.substring(this.mFilePath.lastIndexOf("/"));
			
			try {
				String boundary = getBoundary();
				byte[] boundaryBytes = getBoundaryBytes(boundary);
				
				conn = getMultipartHttpURLConnection(this.mFileUrl, this.mRequestType, boundary);
				
				Iterator<String> headerIter = mHeaders.keys();
				while (headerIter.hasNext()) {
					String key = (String) headerIter.next();
					String value = mHeaders.optString(key);
					           
					conn.setRequestProperty(key, value);
				}

				out = conn.getOutputStream();		
								
				Iterator<String> paramsIter = mParams.keys();
				while (paramsIter.hasNext()) 
				{
			        // Each field is preceded by a boundary line that starts with CRLF, and that
			        // CRLF also ends the previous field's value, which is why the value is written
			        // without a trailing CRLF.
			        out.write(boundaryBytes, 0, boundaryBytes.length);

					String key = (String) paramsIter.next();
					String value = mParams.optString(key);
					           
			        StringBuilder sb = new StringBuilder();
			        sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(NEW_LINE);
			        sb.append(NEW_LINE);
			        sb.append(value);
			        
            		byte[] formItemBytes = sb.toString().getBytes("UTF-8");
            		out.write(formItemBytes, 0, formItemBytes.length);
				}
		        				
				// Send end of Param Data
		        out.write(boundaryBytes, 0, boundaryBytes.length);
		        byte[] headerBytes = getMultipartHeader("FileName", mDestinationFilename, "application/octet-stream");
		        out.write(headerBytes, 0, headerBytes.length);
		        
		        // Send File Data
				checkInsideStorageRoot(File.separator + this.mFilePath);
				// The path is checked with a separator prepended, the same way the file is opened,
				// so "docs/a.pdf" and "/docs/a.pdf" both resolve under the root.
				File fileToUpload = new File(FileSystemLocations.getInternalStoragePath(InternalStoragePath.Root) + File.separator + this.mFilePath);
				
				long totalBytesOfContent, uploadedBytes = 0;
				totalBytesOfContent = fileToUpload.length();					
				
				int blockSize;
				int bytesRead;
				int currentProgress;
				
				InputStream fileIn = new BufferedInputStream(new FileInputStream(fileToUpload));
				
				// Without encrypted storage the file bytes are copied as they are, in BUFFER_SIZE
				// chunks, with progress after each chunk; an empty file never enters the loop, so
				// its zero length is never divided by.
				if (!CompilationConfiguration.useEncryptedLocalStorage())
				{
			        try {
			            byte[] bufferOut = new byte[BUFFER_SIZE];
			            while ((blockSize = fileIn.read(bufferOut, 0, bufferOut.length)) > 0){
							out.write(bufferOut, 0, blockSize);
							uploadedBytes += blockSize;
							currentProgress = (int) ((uploadedBytes * 100) / totalBytesOfContent);
							mProgress.publishProgress(currentProgress);
						}
			        } catch(Exception ex) {
			            Timber.d(ex.getLocalizedMessage());
			        } finally {
			        	  closeInputStream(fileIn);
			        }
				}
				else	        
				{
					// With encrypted storage the stored file is decrypted on the fly in 16-byte
					// reads, using a cipher from FileProtector keyed by the Android ID, and the
					// plaintext goes straight into the request body.
					blockSize = 16;
		 			try
		 			{
						Cipher decCipher = FileProtector.getInstance(DeviceProperties.getAndroidId()).getFileDecryptionCipher();
						byte[] bufferIn = new byte[blockSize];
						byte[] bufferOut = new byte[decCipher.getOutputSize(bufferIn.length)];
						int noBytes = 0;              

			            while ((noBytes = fileIn.read(bufferIn)) != -1) 
			            {
			            	bytesRead = decCipher.update(bufferIn, 0, noBytes, bufferOut);
			            	out.write(bufferOut, 0, bytesRead);
			            	
			            	uploadedBytes += bytesRead;		
			            	// Progress is sent only when the decrypted total lands exactly on a
			            	// multiple of 4096, for example after 4096 or 8192 bytes, and it is
			            	// measured against the stored file's length.
			            	if (uploadedBytes % BUFFER_SIZE == 0)
							{
								currentProgress = (int)((uploadedBytes * 100) / totalBytesOfContent);
								mProgress.publishProgress(currentProgress);
							}
			            }
			            
			            // doFinal emits whatever output the cipher still buffers after the last
			            // update, and that output is written as the end of the file data.
			            bytesRead = decCipher.doFinal(bufferOut, 0);
						out.write(bufferOut, 0, bytesRead);
					}
		 			catch (Exception ex)
		 			{
		 				// An error while decrypting is only logged, and the request goes on to the
		 				// trailer with whatever was already written.
		 				ex.printStackTrace();
		 				Timber.d("decryptFile()" + ex.getMessage());
					}
				}						
								       		 			
				// Send End of File and MultiPart Data
				byte[] trailerBytes = getTrailerBytes(boundary);
	            out.write(trailerBytes, 0, trailerBytes.length);
	                
	            // Response		
				int responseHTTPCode = conn.getResponseCode();
				
				// Any 2xx code counts as success (201 / 100 == 2); other codes are read from
				// getErrorStream, because getInputStream throws an IOException for error statuses.
				if (responseHTTPCode / 100 == 2) {
					in = conn.getInputStream();
				} else {
					in = conn.getErrorStream();
				}
				
				getResponseBodyAsString(in);
				
				mProgress.finishedDownload();
				
				return "";
			}
			catch (Exception ex)
			{
				Timber.e(ex, ex.getMessage());
				return "";
			}
			
			finally {
				closeOutputStream(out);
				closeInputStream(in);
				closeConnection(conn);
			}
		}
		
		private String getResponseBodyAsString(InputStream in) {

			return null;
		}
		
		/**
		 * Resolves both the root and root+relativePath canonically, so ".." and symlinks are
		 * resolved before the comparison: with root "/data/files", "/../x" becomes "/data/x" and
		 * is rejected. The separator added to the prefix stops a sibling such as "/data/files2"
		 * from passing startsWith. The root itself is allowed.
		 */
		private void checkInsideStorageRoot(final String relativePath) throws IOException {
			String root = FileSystemLocations.getInternalStoragePath(InternalStoragePath.Root);
			String basePath = new File(root).getCanonicalPath();
			String targetPath = new File(root + relativePath).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
				throw new IOException("Path is outside of internal storage: " + relativePath);
			}
		}
		
		/**
		 * The boundary is a run of hyphens followed by the current time in milliseconds, so it
		 * differs between requests made at different times.
		 */
		private String getBoundary() {
			final StringBuilder boundary = new StringBuilder();
			boundary.append("---------------------------").append(System.currentTimeMillis());
			return boundary.toString();
		}
		
		/**
		 * This delimiter line (CRLF, "--", boundary, CRLF) is written before every part, and its
		 * leading CRLF ends the preceding part's data.
		 */
		private byte[] getBoundaryBytes(final String boundary) throws UnsupportedEncodingException {
			final StringBuilder boundaryBuffer = new StringBuilder();
			boundaryBuffer.append(NEW_LINE).append(TWO_HYPHENS).append(boundary).append(NEW_LINE);
			return boundaryBuffer.toString().getBytes("US-ASCII");
		}
		
		/**
		 * The closing delimiter adds "--" after the boundary, marking the end of the multipart
		 * body.
		 */
		private byte[] getTrailerBytes(final String boundary) throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder();
			sb.append(NEW_LINE).append(TWO_HYPHENS).append(boundary).append(TWO_HYPHENS).append(NEW_LINE);
			return sb.toString().getBytes("US-ASCII");
		}
		
		/**
		 * Builds a file part's headers: the Content-Disposition with field and file name, a
		 * Content-Type only when contentType is non-null, and the blank line after which the data
		 * begins.
		 */
		public byte[] getMultipartHeader(final String paramName, final String fileName, final String contentType) throws UnsupportedEncodingException 
		{
	        StringBuilder sb = new StringBuilder();
	        sb.append("Content-Disposition: form-data; name=\"").append(paramName).append("\"; filename=\"").append(fileName).append("\"").append(NEW_LINE);

	        if (contentType != null){
	            sb.append("Content-Type: ").append(contentType).append(NEW_LINE);
	        }

			sb.append(NEW_LINE);
			
			return sb.toString().getBytes("UTF-8");
		}
		
		/**
		 * Chunked streaming with 0 uses the default chunk size, so the body can be sent without
		 * knowing its total length. The boundary in the Content-Type header must be the same
		 * string used for every delimiter. Caller headers set afterwards can replace this
		 * Content-Type.
		 */
		private HttpURLConnection getMultipartHttpURLConnection(final String url, final String method, String boundary) throws IOException {
			java.net.URL fileURL = new java.net.URL(url);
		    
			HttpURLConnection connection = (HttpURLConnection) fileURL.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setChunkedStreamingMode(0); // use default
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			return connection;
		}
		
		/**
		 * The close helpers log and swallow their exceptions, so cleanup in finally cannot replace
		 * the method's return value with an exception.
		 */
		private void closeInputStream(final InputStream mis) {
			if (mis != null) {
				try {
					mis.close();
				} catch (Exception e) {
					Timber.e(e, e.getMessage());
				}
			}
		}
		
		private void closeOutputStream(final OutputStream mos)	{
			if (mos != null) {
				try	{
					mos.flush();
					mos.close();
				} catch (Exception e) {
					Timber.e(e, e.getMessage());
				}
			}
		}
		
		private void closeConnection(final HttpURLConnection con){
			if (con != null) {
				try	{
					con.disconnect();
				} catch (Exception e) {
					Timber.e(e, e.getMessage());
				}
			}
		}

		
	}
}
