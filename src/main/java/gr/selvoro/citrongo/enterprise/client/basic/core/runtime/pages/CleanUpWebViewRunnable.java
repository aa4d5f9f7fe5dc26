/*
 * Tears down a host page's web view when run. In order, it turns off scripting, navigates to a
 * blank page, stops loading, clears the cache and temp files, drops the page's video id and audio
 * player map, and sets the web view to null. If any step throws, the exception is logged and the
 * remaining steps are skipped.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import timber.log.Timber;

class CleanUpWebViewRunnable implements Runnable {

    final HTMLHostPage page;

    CleanUpWebViewRunnable(final HTMLHostPage htmlHostPage) {
        page = htmlHostPage;
    }

    @Override
    public void run() {
        try {
            Timber.d("Cleaning webview state...");
            page.mWebView.getSettings().setJavaScriptEnabled(false);
            page.mWebView.loadUrl("about:blank");
            page.mWebView.stopLoading();
            page.mWebView.clearCache(true);
            page.mWebView.clearTempFiles();
            page.mVideoIdHolder = null;
            page.clearAudioPlayerInstances();
            page.mWebView = null;
            Timber.d("Cleaning webview state... Success");
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            Timber.d("Cleaning webview state... Error: " + e.getLocalizedMessage());
        }
    }
}
