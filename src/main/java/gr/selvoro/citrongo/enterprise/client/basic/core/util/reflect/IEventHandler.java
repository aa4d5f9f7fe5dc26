/*
 * Base type for the handler that ExternalLibraryLinker forwards lifecycle events to and passes
 * into reflected module methods; executeCallback lets a module send a JavaScript callback to a
 * page.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;

public abstract class IEventHandler {
    public abstract void onCreateActivity(Context context);

    public abstract void onResumeActivity(Context context);

    public abstract void onPauseActivity(Context context);

    public abstract void onDestroyActivity(Context context);

    /**
     * HttpServer takes the page id first and the callback second, the reverse of this method's
     * parameter order.
     */
    public void executeCallback(String jsCallback, String page_id) {
        HttpServer.executePostActionCallBackFunctionOnWebView(page_id,
                jsCallback);
    }
}
