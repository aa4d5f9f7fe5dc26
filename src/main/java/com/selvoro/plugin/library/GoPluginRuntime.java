package com.selvoro.plugin.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvoro.plugin.library.model.ActivityResultProcessor;
import com.selvoro.plugin.library.util.GoPluginLinker;
import com.selvoro.plugin.library.util.LifecycleState;

import java.util.HashMap;

/**
 * Main activity to present Go framework events and webview to the screen.
 * <p/>
 * This will load the HTMLContent.html file from the assets to the web engine, display log messages of the
 * WebView and alert messages.
 */
@SuppressLint("Registered")
public final class GoPluginRuntime extends Activity {

    // Logging tag
    private static final String TAG = "GoActivity";

    // URL to the initial page of the application
    private static final String REQUEST_URL = "file:///android_asset/HTMLContent.html";

    /**
     * Updated with data related with the requestCode of the startActivityForResult request
     * and the ActivityResultProcessor that should be called to process the result.
     */
    private HashMap<String, ActivityResultProcessor> mRegisteredItemsForActivityResultProcessing =
            new HashMap<String, ActivityResultProcessor>();

    /**
     * WebView control that is the container for HTML Content of the app.
     */
    private WebView mWebView;

    // Prevent aggressive lint warnings from this
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(16)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set this activity at the GoPluginLinker instance the getActivity calls will point to this activity
        GoPluginLinker.getInstance().setActivity(this);

        // init plugins
        GoPluginLinker.getInstance().initPlugins(getApplicationContext());

        GoPluginLinker.getInstance().onStateChange(LifecycleState.CREATE, this);

        // set the content view of the application to be onely the WebView control
        mWebView = new WebView(this);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setContentView(mWebView);

        WebSettings webSettings = mWebView.getSettings();

        // Disables password saving
        webSettings.setSavePassword(false);
        // Disables form data saving
        webSettings.setSaveFormData(false);
        // Enables JS running in the page
        webSettings.setJavaScriptEnabled(true);
        // Disables zooming
        webSettings.setSupportZoom(false);
        // Disables zoom controls
        webSettings.setBuiltInZoomControls(false);
        // Gives WebView the ability to access the device file system
        webSettings.setAllowFileAccess(true);
        // Gives rendering a high priority
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Sets support for viewports
        webSettings.setUseWideViewPort(true);
        // Never load content from the cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Ensures that the text in the page is encode with utf-8 encoding.
        webSettings.setDefaultTextEncodingName("utf-8");
        // Enables Web content in WebView to load data from Content Providers(Content Provider is an app's data)
        webSettings.setAllowContentAccess(true);

        if (Build.VERSION.SDK_INT >= 16) {
            // Enables loading of "file://" URLs from within file-loaded JavaScript and XMLHttpRequest instances
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            final boolean supportsMultiTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            // Shows on-screen zoom controls only on devices without multitouch
            webSettings.setDisplayZoomControls(!supportsMultiTouch);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            // Logging the WebView's console messages
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "JS console:" + cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }

            // If app gets an alert message, use AlertDialog for displaying the message
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                (new AlertDialog.Builder(GoPluginRuntime.this))
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                Log.d(TAG, "JSAlert [" + message + "]");
                return true;
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize,
                                                long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {

            // Notify the host application that a SSL error occurred while loading a resource.
            // Resources with invalid certificates are not loaded.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                Log.d(TAG, "onReceivedSslError:" + error.toString());
                handler.cancel();
            }

            // Notify the host application that the WebView will load the resource specified by the given url.
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(TAG, "onLoadResource [" + url + "]");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished [" + url + "]");
                mWebView.requestFocus(View.FOCUS_DOWN);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d(TAG, "Cannot load page");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // returning true keeps the webview from navigating away from the initial page
                return true;
            }

        });

        // disable long click
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        if (Build.VERSION.SDK_INT > 9) {
            mWebView.setLongClickable(false);
        }

        // Expose the plugin bridge to JavaScript as "go"
        mWebView.addJavascriptInterface(new GoInterface(this), "go");

        loadPage();
    }

    private void loadPage() {
        mWebView.loadUrl(REQUEST_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoPluginLinker.getInstance().onStateChange(LifecycleState.RESUME, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GoPluginLinker.getInstance().onStateChange(LifecycleState.PAUSE, this);
    }

    @Override
    protected void onDestroy() {
        GoPluginLinker.getInstance().onStateChange(LifecycleState.DESTROY, this);
        super.onDestroy();
    }

    public void registerActivityResultProcessor(int requestCode, ActivityResultProcessor processor) {
        Log.d(TAG, "register Activity with requestCode: " + requestCode);
        mRegisteredItemsForActivityResultProcessing.put(String.valueOf(requestCode), processor);
    }

    /**
     * Is called when startActivityForResult  have to process the result.
     *
     * @param requestCode code passed at the startActivityForResult call
     * @param resultCode  resultCode returned via activity result
     * @param data        the intent data
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        String requestCodeStringValue = String.valueOf(requestCode);
        if (mRegisteredItemsForActivityResultProcessing != null && mRegisteredItemsForActivityResultProcessing.containsKey(requestCodeStringValue)) {
            mRegisteredItemsForActivityResultProcessing.get(requestCodeStringValue).processActivityResult(requestCode, resultCode, data);
            // remove from map
            mRegisteredItemsForActivityResultProcessing.remove(requestCodeStringValue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        processActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method to execute a callback from java in a webpage.
     *
     * @param pageId           id of the page where action is called from
     * @param callbackWithData callback to be executed with data attached
     */
    public void executePostActionCallBack(String pageId, final String callbackWithData) {
        Log.d(TAG, "Executing javascript callback: " + callbackWithData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + callbackWithData);
            }
        });
    }

    class GoInterface {
        // instance of activity
        Activity mActivity;

        GoInterface(Activity activity) {
            mActivity = activity;
        }

        /**
         * Interface method for the JavaScript call to execute method in some plugin.
         * <p/>
         * It's annotateed with WebView annotation for showing that is available from javascript.
         *
         * @param pluginClassName Name of the plugin class.
         * @param methodName      Name of the method to execute from that class.
         * @param parameters      JSON formatted parameters array.
         * @param callback        JS callback to be executed or object with success and error callbacks.
         */
        @JavascriptInterface
        public void executePlugin(String pluginClassName, String methodName,
                                  String parameters, String callback) {

            Log.d(TAG, "Executing plugin with [name: " + pluginClassName
                    + "] [method: " + methodName
                    + "] [params: " + parameters
                    + "] [callback: " + callback + "]");

            // page id will be set to "0", because we will have a single webview in this application
            // that will display html content
            GoPluginLinker.getInstance().executePlugin(pluginClassName, methodName, parameters, new Accessor(mActivity, "0"), callback, "0");

        }
    }
}
