/*
 * Clears the cache of the web view it was built with, disk files included, whenever it is run.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.webkit.WebView;

class ClearCacheRunnable implements Runnable {

    final WebView view;

    ClearCacheRunnable(final WebView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.clearCache(true);
    }

}
