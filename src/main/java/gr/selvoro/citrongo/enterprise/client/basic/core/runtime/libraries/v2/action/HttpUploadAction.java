package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

import org.json.JSONObject;

    /**
     * Uploads a local file to a URL with POST or PUT.
     */
    public class HttpUploadAction extends HttpDownloadAction
    {
        /*
         * Instantiates http Upload Action
         */
        public HttpUploadAction(String actionName)
        {
            super(actionName);
        }

        /*
         * Executes upload
         */
        @Override
        protected Response execute(Properties input, String pageScope, Properties optionalArgs) throws Exception
        {
            // fetch request options
            JSONObject options = new JSONObject(input.getProperty("options"));
            // getString and getJSONObject throw JSONException when a key is missing. So options
            // must hold destinationUrl, file and method, and for POST or PUT also parameters and
            // headers. The exception propagates out of execute.
            final String destinationUrl = options.getString("destinationUrl");
            final String file = options.getString("file");
            final String requestType = options.getString("method");
            
            Response response;
            // The method is matched ignoring case but passed on unchanged, so "put" reaches the
            // worker as "put".
            if (requestType.equalsIgnoreCase("POST") || requestType.equalsIgnoreCase("PUT"))
            {
                // execute systemHttpUpload on HttpUploadAction
                String executionCallback = input.getProperty("callback");
                // getProperty yields null when callback or progress is absent, and these nulls are
                // forwarded as they are.
                String progressCallback = input.getProperty("progress");
                JSONObject params = options.getJSONObject("parameters");
                JSONObject headers = options.getJSONObject("headers");
                
                response =
                    systemHttpUpload(
                                        destinationUrl,
                                        file,
                                        requestType,
                                        pageScope,
                                        executionCallback,
                                        progressCallback,
                                        params,
                                        headers);
            }
            else
            {
                // Any other method fails here without reading the callbacks, parameters or
                // headers.
                response = composeResponse(false, "Incorrect method type");
            }
            
            
            return response;
        }


        /**
         * Instantiates an HttpFileWorker and executes it as an upload
         * 
         * @param mDestinationUrl target URL to upload to
         * @param mFileSourcenPath local path of file to upload
         * @param mRequestType method type to execute
         * @param mPageScope page to execute callback
         * @param mExecutionCallback callback invoked when the upload finishes
         * @param mProgressCallback callback invoked on upload progress
         * @param mParams request parameters
         * @param mHeaders request headers
         * @return successful response once the upload has been started
         */
        private Response systemHttpUpload(
            String mDestinationUrl,
            String mFileSourcenPath,
            String mRequestType,
            String mPageScope,
            String mExecutionCallback,
            String mProgressCallback,
            JSONObject mParams,
            JSONObject mHeaders)
        {
            HttpFileWorker uploadTask =
                new HttpFileWorker(mDestinationUrl, mFileSourcenPath, mRequestType, mPageScope, mExecutionCallback, mProgressCallback, mParams, mHeaders);
            uploadTask.execute("Upload");
            
            // Success is returned no matter how the upload later ends; its outcome reaches the
            // page only through the callbacks.
            return composeResponse(true, null);
        }

    
    }
