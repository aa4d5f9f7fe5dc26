/*
 * Starts an image fetch for a caller and answers at once. execute turns the cache, url, server,
 * callback and width properties into arguments for retrieveImage. retrieveImage picks a request
 * method and consults ImageCache when caching is asked for. It then either hands a cached path
 * straight to the caller through ImageDownloaderManager or starts a download task there; the image
 * reaches the caller through the callback, not through the returned response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.util.ImageDownloaderManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ImageCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import timber.log.Timber;

public class GetFileAction extends Action {

    public GetFileAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        String cacheImageProperty = input.getProperty("cache");
        // The cache flag accepts "1" or "true" through StringUtils.equalsIgnoreCase with no
        // trimming, so " true" leaves caching off, unlike the trimmed server flag below.
        boolean shouldCacheImage = (cacheImageProperty != null &&
                (StringUtils.equalsIgnoreCase(cacheImageProperty, "1") ||
                        StringUtils.equalsIgnoreCase(cacheImageProperty, "true")));
        String url = input.getProperty("url");
        String server = input.getProperty("server");
        String params = input.getProperty("params");
        String callback = input.getProperty("callback");
        String imageWidth = input.getProperty("width");
        return retrieveImage(url, server, params, shouldCacheImage, callback, callerID, imageWidth);
    }

    private Response retrieveImage(String url, String server, String params, boolean shouldCacheImage, String callback, String callerScope, String imageWidth) {
        Timber.d("trying to serve image for ImageCaching (action go.getFile) for url: " + url);

        String imagePath = null;
        String imageUrl,method;

        // A trimmed "1" or "true" in server selects "custom_post"; anything else, including a
        // missing property, selects "normal_get". The url is used unchanged in both cases.
        if (server == null || !(server.trim().equalsIgnoreCase("1") || server.trim().equalsIgnoreCase("true"))) {
            method = "normal_get";
            imageUrl = url;
        } else {
            method = "custom_post";
            imageUrl = url;
        }

        if (shouldCacheImage) {
            ImageCache imageCache = ImageCache.getInstance();
            imagePath = imageCache.getFilePathFromDiskCache(imageUrl);
        }

        // A null path, whether caching was off or the cache had no entry, sends the request to the
        // downloader with the chosen method, width and cache flag.
        if (imagePath != null) {
            Timber.d("image found in cache... Path: " + imagePath);
            ImageDownloaderManager.getInstance().sendImageToCaller(callerScope, callback, imagePath);
        } else {
            ImageDownloaderManager.getInstance().initiateImageDownloaderTask(shouldCacheImage, callback, callerScope, imageWidth, imageUrl, method);
        }
        // Success is reported whether the image was cached or a download was only started, so a
        // download that fails later cannot change this response.
        return composeResponse(true, null);
    }
}
