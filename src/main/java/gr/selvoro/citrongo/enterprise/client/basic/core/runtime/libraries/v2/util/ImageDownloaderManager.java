/*
 * Downloads images in the background for script callers and reports a local path back through a
 * named callback. initiateImageDownloaderTask creates an ImageDownloaderAsyncTask, starts it on
 * the shared thread pool and records it in a list guarded by mBgTasksLock. Each task fetches the
 * bytes through a server endpoint or a plain URL connection and stores them in the image cache or
 * a per-caller non-cached location. It then calls sendImageToCaller, which turns the stored path
 * into a local URL and fires the callback. clearRetrieveImageBgTask cancels the tracked tasks
 * whose images are not being cached.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.util;

import android.os.AsyncTask;
import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ImageCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.NonCachedResourcesHelper;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImageDownloaderManager {

    /**
     * Method names accepted by the task; comparison ignores case, and any other value makes the
     * task finish without a callback.
     */
    public static final String PROPRIETARY_POST_METHOD = "custom_post";
    public static final String GET_METHOD = "normal_get";

    private static ImageDownloaderManager sInstance = null;
    /**
     * Guards mBgTasks; both methods that touch the list synchronize on it.
     */
    public Object  mBgTasksLock = new Object();
    /**
     * Null until the first task is started, and reset to null by clearRetrieveImageBgTask.
     */
    public ArrayList<AsyncTask> mBgTasks = null;
    
    private ImageDownloaderManager() {
    }

    /**
     * Returns the single instantiable object of this class
     * 
     * @return
     */
    public static ImageDownloaderManager getInstance() {
        // Created lazily on the first call and reused afterwards.
        if (sInstance == null) {
        	sInstance = new ImageDownloaderManager();
        }
        return sInstance;
    }

    public void clearRetrieveImageBgTask() {

        synchronized (mBgTasksLock) {
            if (mBgTasks != null) {
                for (int i = 0; i < mBgTasks.size(); i++) {
                    AsyncTask task = mBgTasks.get(i);
                    // Only tasks that do not cache are cancelled; caching tasks keep running but
                    // are dropped from tracking when the list is cleared below, so a later clear
                    // will not reach them.
                    if(task instanceof ImageDownloaderAsyncTask && !(((ImageDownloaderAsyncTask)task).shouldCacheImage()))
                        task.cancel(true);
                }
                mBgTasks = null;
            }
        }
    }
    
    public void initiateImageDownloaderTask(boolean shouldCacheImage, String callback, String callerScope, String imageWidth,
                                            String imageUrl, String method) {

        synchronized (mBgTasksLock) {
            ImageDownloaderAsyncTask imgDowloader = new ImageDownloaderAsyncTask(imageUrl, method, callerScope,
                    callback, shouldCacheImage, imageWidth);
            // Starting and recording happen under the same lock, so a clear cannot run between
            // them and miss a started task.
            imgDowloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (mBgTasks == null)
                mBgTasks = new ArrayList<AsyncTask>();
            mBgTasks.add(imgDowloader);
        }
    }

    /**
     * Builds {"localpath": ...} from the stored path and triggers the callback in the caller's
     * scope; it is called from doInBackground, so this runs on the task's background thread.
     */
    public void sendImageToCaller(String callerScope, String callback, String imagePath) {
        String resultData = "";
        try {
            JSONObject dataObj = new JSONObject();
            if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
                String baseURL = HTMLHostPage.getBaseContextUri(GlobalApplicationContext.getGlobalApplicationContext());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    baseURL = "${SERVER_SCHEME}://127.0.0.1:${SERVER_PORT}"
                                    .replace("${SERVER_SCHEME}",
                                    (CompilationConfiguration.shouldUseSSLrequestsOnV2() ? "https" : "http"))
                                    .replace("${SERVER_PORT}",
                                            String.valueOf(ConnectivitySelector.getHTTPListeningPort()));

                dataObj.put("localpath", baseURL + imagePath);

                Timber.d("Creating callback for image caching (go.getFile) for file: " + baseURL
                        + imagePath);
            } else {
                dataObj.put("localpath", "file://" + imagePath);

                Timber.d("Creating callback for image caching (go.getFile) for file: " + "file://"
                        + imagePath);
            }
            resultData = dataObj.toString();

        } catch (JSONException e) {
        	// On a JSON failure resultData stays empty, and the callback below still fires with
        	// that empty string.
        	Timber.d(e.getMessage());
        }

        ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, resultData));
    }

    /**
     * One download per instance, holding the request parameters for doInBackground and getImage;
     * it reports back only if it was not cancelled.
     */
    public class ImageDownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

        private String callerScope;
        private String callBack;
        private boolean shouldCacheImage;
        private String url;
        private String method;
        private String imageWidth;

        public ImageDownloaderAsyncTask(String url, String method, String callerScope, String callBack,
                boolean shouldCacheImage, String imageWidth) {
            this.callerScope = callerScope;
            this.callBack = callBack;
            this.shouldCacheImage = shouldCacheImage;
            this.url = url;
            this.method = method;
            this.imageWidth = imageWidth;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of a result once the task is cancelled; it only logs the URL and its
            // cache file name.
            Timber.d("Canceling downloading for URL: " + this.url + ". Filename: "
                    + ImageCache.hashKeyForDisk(this.url));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A task cancelled before it starts work skips everything and sends no callback.
            if (!isCancelled()) {

                Timber.d("Dowloading file from URL: " + this.url + ". Filename: "
                        + ImageCache.hashKeyForDisk(this.url));

                // A null URL or an unknown method ends the task with no callback at all.
                if (this.url != null
                        && (this.method.equalsIgnoreCase(GET_METHOD) || this.method
                                .equalsIgnoreCase(PROPRIETARY_POST_METHOD))) {
                    String image_path = null;
                    try {
                        image_path = getImage(this.url, this.method, this.imageWidth);
                    } catch (Exception e) {
                    	Timber.d("There was an error while retrieving image for action go.getFile. Error message: " + e.getMessage());
                    }

                    // check if task is canceled, if so does not send callback to caller, this can happen when image retrieve work
                    // takes too long and user has already left page.
                    if(!isCancelled()) {
                        // A failed download still answers the caller, with an empty local path.
                        if (image_path == null)
                            image_path = "";

                        sendImageToCaller(this.callerScope, this.callBack, image_path);
                    }
                }
            }
            return null;
        }

        /**
         * Opens a stream for the chosen method, hands it to the cache or the non-cached helper,
         * which return the stored path, and then closes it; returns null on URL or I/O errors.
         */
        private String getImage(String imageUrl, String method, String imageWidthIn) {
            InputStream rawDataInputStream;
            String path = null;
            final String imageWidth;

            // A missing width is sent as the literal text "null" in cgo.size rather than omitted.
            if (imageWidthIn == null) {
                imageWidth = "null";

            } else {
                imageWidth = imageWidthIn;
            }

            try {
                if (method.equalsIgnoreCase(PROPRIETARY_POST_METHOD)) {

                    StringBuilder urlForServer = new StringBuilder();
                    urlForServer.append(SessionData.getInstance().getURLScheme());
                    if (!SessionData.getInstance().getURLScheme().endsWith("://"))
                        urlForServer.append("://");
                    urlForServer.append(SessionData.getInstance().getUserNodeServerURL());
                    urlForServer.append("/ws/?cgo.m=getimage&cgo.imgurl=");
                    // Both query values are URL-encoded as UTF-8, so an image URL containing its
                    // own ? and & stays inside one parameter.
                    urlForServer.append(URLEncoder.encode(imageUrl, "utf-8"));
                    urlForServer.append("&cgo.size=");
                    urlForServer.append(URLEncoder.encode(imageWidth, "utf-8"));

                    rawDataInputStream = CitronGoServicesProvider.getInstance().retrieveBinaryData(
                            urlForServer.toString());

                } else if (method.equalsIgnoreCase(GET_METHOD)) {
                    URL url;
                    url = new URL(imageUrl);

                    rawDataInputStream = url.openConnection().getInputStream();

                } else {
                    return null;
                }

                try {
                    // Caching tasks store by image URL in the shared cache; other tasks go through
                    // a helper tied to this task and the caller scope, and only these can be
                    // cancelled by clearRetrieveImageBgTask.
                    if (this.shouldCacheImage) {
                        ImageCache imageCache = ImageCache.getInstance();
                        path = imageCache.addFileToCache(imageUrl, rawDataInputStream);

                    } else {
                        NonCachedResourcesHelper helper = new NonCachedResourcesHelper(this);
                        path = helper.saveFile(this.callerScope, rawDataInputStream, imageUrl);
                    }
                } finally {
                    // The stream is closed whether or not saving succeeded; a close failure is
                    // only logged and does not change the returned path.
                    try {
                        rawDataInputStream.close();

                    } catch (IOException e) {
                        Timber.d("Exception while closing rawDataInputStream. Message: " + e.getMessage());
                    }
                }

            } catch (MalformedURLException e) {
                // MalformedURLException is a subtype of IOException and so must be caught first;
                // in both cases path stays null unless saving had already finished.
                Timber.d(e, e.getMessage());

            } catch (IOException e) {
                Timber.d(e, e.getMessage());
            }

            return path;
        }

        /**
         * Read by clearRetrieveImageBgTask to decide which tasks to cancel.
         */
        public boolean shouldCacheImage() {
            return shouldCacheImage;
        }
    }
}
