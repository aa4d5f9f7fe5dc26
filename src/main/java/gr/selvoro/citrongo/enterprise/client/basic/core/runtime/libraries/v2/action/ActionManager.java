/*
 * Builds and delivers JavaScript callbacks for actions that native code finishes on behalf of web
 * pages and the V2 application context. Callers pass a caller id, either a page scope or a
 * prefixed application id, and triggerCallback routes it to ApplicationV2Context or to the page's
 * WebView on the UI thread. When no target is found, the post-action methods run the script in an
 * off-screen WebView loaded from a raw HTML template. That template's host configuration carries a
 * freshly re-encrypted session key. The NoWait path keeps one shared WebView plus a queue of
 * scripts waiting for its first page load, and clearState tears that shared state down.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.RegisterEventHolder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneConnector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Action Manager class for JS calls
 */
public class ActionManager {

    /**
     * Read once, when the class loads, from the build configuration.
     */
    protected static final boolean FLAG_ENABLE_LOGS = CompilationConfiguration.isHTTPServerLogsEnabled();

    /**
     * Shared off-screen WebView used only by executePostActionCallBackFunctionOnWebViewNoWait; it
     * is created lazily on the UI thread and destroyed by clearState.
     */
    private static volatile WebView mWebView = null;
    /**
     * Set in the shared WebView's onPageFinished. Until then, scripts meant for it go to
     * mPendingCallbacks instead of being loaded.
     */
    private static volatile boolean mWebViewLoaded = false;
    /**
     * Scripts that arrived while the shared WebView was still loading its template. They are
     * flushed in arrival order after the first script, then emptied.
     */
    private static final List<String> mPendingCallbacks = new ArrayList<String>();

    /**
     * Clear the whole state that the Action manager has been maintaining for various actions.
     */
    public static synchronized void clearState() {
        // Teardown disables JavaScript, blanks and destroys the WebView. Any exception is logged
        // and swallowed so the finally block still runs.
        try {
            if (mWebView != null) {
                mWebView.getSettings().setJavaScriptEnabled(false);
                mWebView.loadUrl("about:blank");
                mWebView.stopLoading();
                mWebView.clearCache(true);
                mWebView.destroy();
            }
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        } finally {
            // Reset even when teardown failed, so the next NoWait call builds a new WebView and
            // waits for its load again. Without this it would load into a destroyed view or replay
            // stale queued scripts.
            mWebView = null;
            mWebViewLoaded = false;
            mPendingCallbacks.clear();
        }
    }

    /**
     * create call back data for the getContacts action
     */
    public static JSONObject createCallbackDataContact(JSONArray contacts, boolean status, String error) {
        // The result has the shape {status:{complete, error}, contacts}. On success the error is
        // put as null, which JSONObject.put treats as removing the key, so only failures carry an
        // error field.
        final JSONObject sts = new JSONObject();
        final JSONObject val = new JSONObject();

        try {
            if (status) {
                sts.put("complete", "success");
                sts.put("error", null);
            } else {
                sts.put("complete", "error");
                sts.put("error", error);
            }
            val.put("status", sts);
            val.put("contacts", contacts);
        } catch (Exception e) {
            // A JSONException only skips the remaining puts; the caller still gets val, possibly
            // missing keys.
            e.printStackTrace();
        }

        return val;
    }

    /**
     * create call back data for the value return
     */
    public static JSONObject createCallbackValueReturn(boolean status, String data, String error) {

        // Same status convention as createCallbackDataContact, with the result string under value;
        // a null data likewise leaves value out.
        final JSONObject finalValue = new JSONObject();
        final JSONObject sts = new JSONObject();

        try {
            if (status) {
                sts.put("complete", "success");
                sts.put("error", null);
            } else {
                sts.put("complete", "error");
                sts.put("error", error);
            }
            finalValue.put("value", data);
            finalValue.put("status", sts);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return finalValue;
    }

    /**
     * Marker that separates application callers from page scopes in every caller id handled below.
     */
    public static final String APPLICATION_ID_PREFIX = "appid::";

    /**
     * Marks an id as an application caller, e.g. "42" becomes "appid::42", and the routing methods
     * below strip the prefix again. A null id stays null so it can never match the prefix.
     */
    public static String generateCallerApplicationId(String appID) {
        if (appID == null) {
            return null;
        }

        return APPLICATION_ID_PREFIX + appID;
    }

    // Escapes a JSON text for a single-quoted JavaScript string: escapeJava leaves ' as it is.
    private static String escapeForSingleQuotes(String json) {
        return StringUtils.replace(StringUtils.escapeJava(json), "'", "\\'");
    }

    /**
     * Builds the script text for one callback, in one of two forms: a template containing
     * #result#, or a function expression that is wrapped and called.
     */
    public static String createCallback(String callback, String data) {
        String callbackScript = null;
        // Template form: every #result# becomes parseJSON(data) with data inserted unescaped, so
        // here data must already be a JavaScript expression such as a quoted string literal.
        if (StringUtils.contains(callback, "#result#")) {
            callbackScript = StringUtils.replace(callback, "#result#", "parseJSON(" + data + ")");
        } else {
            // create call back string that parses the given json string
            StringBuilder sb = new StringBuilder();
            // Function form: callback function(r){...} with data {"a":1} gives
            // (function(r){...})(parseJSON('{escaped data}')). The surrounding parentheses let an
            // anonymous function expression be called directly.
            sb.append('(');
            sb.append(callback);
            sb.append(')');
            sb.append("(parseJSON('");
            sb.append(escapeForSingleQuotes(data));
            sb.append("'));");

            Timber.d(sb.toString());

            callbackScript = sb.toString();
        }

        return callbackScript;
    }

    /**
     * Like the function form of createCallback, but passes two parsed arguments, data then extras,
     * each escaped into its own single-quoted literal.
     */
    public static String createCallback(String callback, String data, String extras) {
        StringBuilder sb = new StringBuilder();

        sb.append('(');
        sb.append(callback);
        sb.append(')');
        sb.append("(parseJSON('");
        sb.append(escapeForSingleQuotes(data));
        sb.append("')");
        sb.append(",");
        sb.append("(parseJSON('");
        sb.append(escapeForSingleQuotes(extras));
        sb.append("')));");

        Timber.d(sb.toString());

        return sb.toString();
    }

    /**
     * Resolves the object that registers events for a caller. An appid:: caller whose id matches
     * the running V2 application gets the V2 application context; any other caller gets the HTML
     * host page for that scope, or null.
     */
    public static RegisterEventHolder getRegisterEventHolder(String appCaller) {
        RegisterEventHolder holder = null;

        // check for the application id format
        if (appCaller != null && StringUtils.startsWith(appCaller, APPLICATION_ID_PREFIX)) {
            appCaller = StringUtils.removeStart(appCaller, APPLICATION_ID_PREFIX);

            // An appid:: caller naming any other application gets null rather than falling back to
            // a page lookup.
            if (StringUtils.equals(ApplicationV2Context.getInstance().getV2ApplcationInfo().getApplicationId(), appCaller)) {
                holder = ApplicationV2Context.getInstance();
            }
        } else {
            holder = getCallerPage(appCaller);
        }

        return holder;
    }

    /**
     * For appid::X this returns X. For a page scope it returns the application id stored on its
     * HTML host page, or null when the scope has no HTML host page.
     */
    public static String getApplicationID(String appCaller) {
        String appID = null;

        if (appCaller != null && StringUtils.startsWith(appCaller, APPLICATION_ID_PREFIX)) {
            appID = StringUtils.removeStart(appCaller, APPLICATION_ID_PREFIX);
        } else {
            HTMLHostPage hostPage = getCallerPage(appCaller);

            if (hostPage != null) {
                appID = hostPage._applicationId;
            }
        }

        return appID;
    }

    /**
     * Application callers are mapped to the scope the VM is currently executing; page callers are
     * their own scope.
     */
    public static String getCallerScope(String appCaller) {
        if (StringUtils.startsWith(appCaller, APPLICATION_ID_PREFIX)) {
            return VirtualMachine.getVMExecutionContext().getCurrentScope();
        }

        return appCaller;
    }

    /**
     * Returns whether the script was handed to a target, not whether it ran. The appid:: branch
     * reports true unconditionally, and the page branch reports true once the script is posted to
     * the UI thread.
     */
    public static boolean triggerCallback(String appCaller, final String callback) {
        boolean success = false;
        if (appCaller != null && StringUtils.startsWith(appCaller, APPLICATION_ID_PREFIX)) {
            appCaller = StringUtils.removeStart(appCaller, APPLICATION_ID_PREFIX);

            Timber.d("V2Engine: Triggering callback on application context with id: " + appCaller);

            // The id passed on is the bare application id, with the prefix already removed.
            ApplicationV2Context.getInstance().triggerCallback(appCaller, callback);

            success = true;
        } else {
            HTMLHostPage hostPage = getCallerPage(appCaller);

            if (hostPage != null) {
                final WebView pageWebView = hostPage.getWebViewInstance();

                if (pageWebView != null) {
                    // The VM's context is cast to Activity so that loadUrl can be posted to its UI
                    // thread.
                    final Activity hostActivity = (Activity) (VirtualMachine.getVMExecutionContext().getContext());

                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Timber.d(String.format("V2Engine: executing callback[javascript:%s]", callback));
                            // Loading a javascript: URL evaluates the script in the page's current
                            // document.
                            pageWebView.loadUrl("javascript:" + callback);
                        }
                    });

                    success = true;
                }
            }
        }
        // False means neither an application target nor a page WebView was found, and the
        // post-action methods then fall back to an off-screen WebView.
        return success;
    }

    /**
     * call back the JS function on webview
     */
    public static boolean callBackFunctionOnWebViewForHTMLHostPage(HTMLHostPage hostPage, final String jsMethodName) {
        // hostPage must be non-null. The extra thread only posts to the UI thread, so true is
        // returned before the script has run.
        boolean success = false;

        final WebView pageWebView = hostPage.getWebViewInstance();

        if (pageWebView != null) {
            final Activity hostActivity = (Activity) (VirtualMachine.getVMExecutionContext().getContext());
            new Thread() {
                @Override
                public void run() {
                    Timber.d(String.format("On thread %s will execute the callback", Thread.currentThread().getName()));
                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Timber.d(String.format("executing callback[javascript:%s]", jsMethodName));
                            pageWebView.loadUrl("javascript:" + jsMethodName);
                        }
                    });
                }
            }.start();
            success = true;
        }
        return success;
    }

    /**
     * postActionJS is plain JSON holding pageScope and a Base64-encoded callback. The download
     * outcome is wrapped as {value, status:{complete, error}} and passed to that callback.
     */
    public static void executePostDownloadJSRunnable(String postActionJS, String result, boolean success, String errorMsg) {

        if (postActionJS != null) {
            int length = postActionJS.length();

            // A null or one-character string means there is no post action, and nothing runs.
            if (length > 1) {
                // we have post download action
                // first we need to parse the current post action.
                try {
                    JSONObject postActionJSon = new JSONObject(postActionJS);

                    String pageScope = postActionJSon.getString("pageScope");
                    // The callback is stored Base64-encoded and decodes to the JavaScript function
                    // source.
                    String callback = new String(Base64.decode(postActionJSon.getString("callback"), 3));

                    JSONObject jvalues = new JSONObject();
                    JSONObject jstatus = new JSONObject();


                    // A null result leaves value out of the object instead of sending an empty
                    // string.
                    if (result != null) {
                        jvalues.put("value", result);

                    }

                    if (success) {
                        jstatus.put("complete", "success");

                    } else {
                        jstatus.put("complete", "error");
                        // Only the error branch adds an error field.
                        jstatus.put("error", errorMsg);
                    }

                    jvalues.put("status", jstatus);

                    // JSONObject.quote turns the JSON text into a double-quoted string literal.
                    // The script therefore reads like (cb)(parseJSON("{\"value\":\"ok\",...}")),
                    // and parseJSON receives a string.
                    String jStr = String.format("(%s)(parseJSON(%s))", callback, JSONObject.quote(jvalues.toString()));

                    //now I can execute the callback
                    executePostActionCallBackFunctionOnWebView(pageScope, jStr);
                } catch (Exception e) {
                    // Malformed JSON, a missing key or bad Base64 ends here: the error is logged
                    // and the callback never runs.
                    Timber.e(e, e.getMessage());
                }
            }
        }
    }

    /**
     * Call back a post action on a WebView.
     */
    public static void executePostActionCallBackFunctionOnWebView(String pageScope, final String jsMethodName) {

        // The caller's own target is tried first through triggerCallback; only when that fails is
        // an off-screen page built.
        boolean callSuccess = triggerCallback(pageScope, jsMethodName);

        if (!callSuccess) {
            // this is the case of running a js on a new WebView.
            Timber.d("executePostActionCallBackFunctionOnWebView executing callback failed");

            // Without a host Activity there is no UI thread to post to, and the callback is
            // dropped.
            final Activity hostActivity = (Activity) (VirtualMachine.getVMExecutionContext().getContext());

            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        Timber.d(String.format("On thread %s will execute the callback", Thread.currentThread().getName()));


                        Timber.d(String.format("executing callback[javascript:%s]", jsMethodName));

                        final WebView pageWebView;

                        // A new WebView is made for every failed call. It is created from the
                        // application context and never attached to a layout, so it serves only to
                        // run the script.
                        pageWebView = new WebView(GlobalApplicationContext.getGlobalApplicationContext());
                        pageWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                        // webview setting
                        WebSettings webviewSettings = pageWebView.getSettings();

                        webviewSettings.setSavePassword(false);
                        webviewSettings.setSaveFormData(false);
                        // JavaScript must be enabled or the javascript: URL in onPageFinished
                        // would do nothing.
                        webviewSettings.setJavaScriptEnabled(true);
                        webviewSettings.setSupportZoom(true);
                        webviewSettings.setBuiltInZoomControls(true);
                        webviewSettings.setAllowFileAccess(true);

                        webviewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                        webviewSettings.setUseWideViewPort(true);

                        webviewSettings.setAppCacheEnabled(false);

                        // With the cache off, each load reads the template and its resources
                        // afresh.
                        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                        webviewSettings.setSavePassword(false);
                        webviewSettings.setSaveFormData(false);
                        webviewSettings.setBlockNetworkLoads(false);
                        webviewSettings.setBlockNetworkImage(false);

                        pageWebView.setWebChromeClient(new WebChromeClient() {

                            // Returning true marks console messages as handled once they are
                            // copied to the log.
                            public boolean onConsoleMessage(ConsoleMessage cm) {
                                Timber.d("JS console:" + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                                return true;
                            }

                            @Override
                            public boolean onJsAlert(WebView view,
                                                     String url, String message, JsResult result) {
                                Timber.d("JSAlert [" + message + "]");
                                // Alerts are logged and then left to the default handling.
                                return super.onJsAlert(view, url, message, result);
                            }
                        }
                        );

                        // Relative links in the template resolve against the same base URL used
                        // for the regular HTML pages.
                        String htmlData = loadHtmlTemplateForDummyWebView();
                        String baseUrlForHTMLPage = FileSystemLocations.getBaseUrlForHTMLPages();

                        // run the callback once the dummy page has loaded
                        pageWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // The script runs only after the template has finished loading, so
                                // the callback executes in a complete document.
                                view.loadUrl("javascript:" + jsMethodName);
                            }
                        });

                        pageWebView.loadDataWithBaseURL(baseUrlForHTMLPage, htmlData, "text/html", "utf-8", null);

                    }
                });
            }
        }

    }

    /**
     * Runs the callback stored on a queued outgoing item and passes it the connector's JSON
     * response. It uses the NoWait path, so scripts without a target share one off-screen WebView.
     */
    public static void executePostActionJSRunnable(PendingActionItem item) {
        if (item != null) {
            if (item.getCallback() != null) {
                int length = item.getCallback().length();

                // Callbacks of length 0 or 1 are treated as absent.
                if (length > 1) {

                    try {
                        Timber.d("HttpServer - Executing callback for page [" + item.getPageScope()
                                + "] and callback [" + item.getCallback() + "]");

                        // The response text is inserted as is between parseJSON( and ), so it must
                        // already be a JavaScript expression.
                        String postActionJS = String.format("(%s)(parseJSON(%s))", item.getCallback(),
                                StandAloneConnector.createStandAloneJSONWebResponse(item));

                        //now I can execute the callback
                        executePostActionCallBackFunctionOnWebViewNoWait(item.getPageScope(), postActionJS);
                    } catch (Exception e) {
                        Timber.d("HttpServer  - failed to process JS post action :" + e.getMessage());
                    }

                }
            }
        }

    }

    /**
     * Unlike executePostDownloadJSRunnable, the whole post action here is Base64-encoded JSON.
     * Only type execnq, in any case, is handled; other types are ignored without a log.
     */
    public static void executePostActionJSRunnable(String postActionJS, String result, boolean success, String errorMsg,
                                                   int rowsAdded, int rowsDeleted, int rowsChanged) {
        if (postActionJS != null) {
            int length = postActionJS.length();

            try {
                if (length > 1) {
                    // first we need to parse the current post action.
                    JSONObject postActionJSon = new JSONObject(new String(Base64.decode(postActionJS, 3)));
                    // getString throws on a missing key, so every field read below is required.
                    String type = postActionJSon.getString("type");

                    if (StringUtils.equalsIgnoreCase(type, "execnq")) {
                        String method = postActionJSon.getString("method");
                        String table = postActionJSon.getString("table");
                        String pageScope = postActionJSon.getString("pageScope");
                        String visibleQueue = postActionJSon.getString("visibleInQueue");
                        String shouldRetry = postActionJSon.getString("shouldRetry");
                        String log = postActionJSon.getString("log");
                        String params = new String(Base64.decode(postActionJSon.getString("params"), 3));
                        String callback = new String(Base64.decode(postActionJSon.getString("callback"), 3));

                        Timber.d(new StringBuilder()
                                .append("HttpServer - will process JS post action for type execNQ \n")
                                .append("-method:").append(method).append("\n")
                                .append("-table:").append(table).append("\n")
                                .append("-pagescope:").append(pageScope).append("\n")
                                .append("-visibleInQueue:").append(visibleQueue).append("\n")
                                .append("-shouldRetry:").append(shouldRetry).append("\n")
                                .append("-logMsg:").append(log).append("\n")
                                .append("-params:").append(params).append("\n")
                                .append("-callback:").append(callback).toString());


                        //check for the callback and use it
                        JSONObject jvalues = new JSONObject();

                        JSONObject itemJson = new JSONObject();
                        // visibleInQueue "1" maps to "1" and any other value to "0". Likewise,
                        // shouldRetry "1" becomes one retry and anything else zero.
                        itemJson.put("visible", visibleQueue.equalsIgnoreCase("1") ? "1" : "0");
                        String retries = "0";
                        if (shouldRetry.equalsIgnoreCase("1")) {
                            retries = "1";
                        }
                        itemJson.put("retries", retries);
                        // params must be JSON object text, otherwise a JSONException aborts the
                        // whole callback.
                        itemJson.put("params", new JSONObject(params));
                        itemJson.put("method", method);
                        itemJson.put("log", log);

                        JSONObject jresponse = new JSONObject();
                        JSONObject jstatus = new JSONObject();
                        JSONObject jrows = new JSONObject();

                        // Row counts from the executed request are reported under status.rows.
                        jrows.put("added", rowsAdded);
                        jrows.put("deleted", rowsDeleted);
                        jrows.put("changed", rowsChanged);

                        jstatus.put("rows", jrows);

                        // A null result is sent as an empty string, so status.value is present in
                        // every response built here.
                        if (result != null) {
                            jstatus.put("value", result);
                        } else {
                            jstatus.put("value", "");
                        }

                        if (success) {
                            jstatus.put("complete", "success");

                        } else {
                            jstatus.put("complete", "error");
                            jstatus.put("error", errorMsg);
                        }

                        jresponse.put("status", jstatus);

                        jvalues.put("response", jresponse);
                        jvalues.put("action", itemJson);
                        Timber.d("HttpServer - callback parameters for post action (execNQ) \n" + JSONObject.quote(jvalues.toString()));

                        // Final shape: {response:{status:{rows, value, complete, error?}},
                        // action:{visible, retries, params, method, log}}, quoted into a string
                        // literal for parseJSON.
                        String jStr = String.format("(%s)(parseJSON(%s))", callback, JSONObject.quote(jvalues.toString()));

                        //now I can execute the callback
                        executePostActionCallBackFunctionOnWebView(pageScope, jStr);
                    }
                }
            } catch (Exception e) {
                // Any decode, parse or missing-key failure is logged and the callback dropped.
                Timber.d("HttpServer  - failed to process JS post action :" + e.getMessage());
            }
        }
    }

    /**
     * Call back a post action on a WebView.
     */
    public static synchronized void executePostActionCallBackFunctionOnWebViewNoWait(String pageScope,
                                                                                     final String jsMethodName) {
        // synchronized serializes callers of this method and clearState. The Runnable below,
        // however, runs later on the UI thread, outside the lock.
        if (!triggerCallback(pageScope, jsMethodName)) {
            Timber.d("executePostActionCallBackFunctionOnWebView executing callback failed");

            final Activity hostActivity = (Activity) (VirtualMachine.getVMExecutionContext().getContext());
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Timber.d(String.format("executing callback[javascript:%s]", jsMethodName));

                        // Three cases. If the shared WebView is loaded, the script runs now. If it
                        // is created but still loading, the script is queued. If it does not exist
                        // yet, it is built and this script runs after the load.
                        if (mWebView != null) {
                            if (mWebViewLoaded) {
                                mWebView.loadUrl("javascript:" + jsMethodName);
                            } else {
                                // Queued scripts keep their arrival order and run after the script
                                // of the call that created the WebView.
                                mPendingCallbacks.add(jsMethodName);
                            }
                        } else {
                            mWebView = new WebView(GlobalApplicationContext.getGlobalApplicationContext());
                            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                            // webview setting
                            WebSettings webviewSettings = mWebView.getSettings();

                            webviewSettings.setSavePassword(false);
                            webviewSettings.setSaveFormData(false);
                            webviewSettings.setJavaScriptEnabled(true);
                            webviewSettings.setSupportZoom(true);
                            webviewSettings.setBuiltInZoomControls(true);
                            webviewSettings.setAllowFileAccess(true);

                            webviewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                            webviewSettings.setUseWideViewPort(true);

                            webviewSettings.setAppCacheEnabled(false);

                            webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                            webviewSettings.setSavePassword(false);
                            webviewSettings.setSaveFormData(false);
                            webviewSettings.setBlockNetworkLoads(false);
                            webviewSettings.setBlockNetworkImage(false);

                            mWebView.setWebChromeClient(new WebChromeClient() {

                                public boolean onConsoleMessage(ConsoleMessage cm) {
                                    Timber.d("JS console:" + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                                    return true;
                                }

                                @Override
                                public boolean onJsAlert(WebView view,
                                                         String url, String message, JsResult result) {
                                    Timber.d("JSAlert [" + message + "]");
                                    return super.onJsAlert(view, url, message, result);
                                }
                            }
                            );

                            // run the callback once the dummy page has loaded
                            mWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // The flag is set before flushing so later calls load
                                    // directly, and the queue is emptied afterwards so no queued
                                    // script runs twice.
                                    mWebViewLoaded = true;
                                    // The script captured here belongs to the call that created
                                    // the WebView.
                                    view.loadUrl("javascript:" + jsMethodName);
                                    for (String pending : mPendingCallbacks) {
                                        view.loadUrl("javascript:" + pending);
                                    }
                                    mPendingCallbacks.clear();
                                }
                            });

                            String htmlData = loadHtmlTemplateForDummyWebView();
                            String baseUrlForHTMLPage = FileSystemLocations.getBaseUrlForHTMLPages();
                            // The same dummy template is used as in
                            // executePostActionCallBackFunctionOnWebView, so each creation also
                            // extends a new session key.
                            mWebView.loadDataWithBaseURL(baseUrlForHTMLPage, htmlData, "text/html", "utf-8", null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Plain-JSON variant for executeNQ items. Besides the request fields and row counts, it
     * reports queue metadata under iteminfo: id, dateAdded, dateLastRun and attempts.
     */
    public static void executePostActionJSRunnableV2(String postActionJS, String status, long dateAdded, long dateLastRun,
                                                     int attempts, String result, boolean success, String errorMsg,
                                                     int rowsAdded, int rowsDeleted, int rowsChanged) {
        if (postActionJS != null) {
            int length = postActionJS.length();

            try {
                if (length > 1) {
                    // first we need to parse the current post action.
                    JSONObject postActionJSon = new JSONObject(postActionJS);

                    String type = postActionJSon.getString("type");

                    // Only type executeNQ, in any case, is handled. Keys here are lowercase, such
                    // as pagescope and itemid, unlike the execnq format.
                    if (StringUtils.equalsIgnoreCase(type, "executeNQ")) {
                        String itemID = postActionJSon.getString("itemid");
                        String network = postActionJSon.getString("network");
                        String expireOption = postActionJSon.getString("expireoption");
                        String expireValue = postActionJSon.getString("expirevalue");
                        String interval = postActionJSon.getString("interval");
                        String parameters = postActionJSon.getString("parameters");
                        String method = postActionJSon.getString("method");
                        String description = postActionJSon.getString("description");
                        String pageScope = postActionJSon.getString("pagescope");
                        String headers = postActionJSon.getString("headers");

                        // In this format only the callback is Base64-encoded.
                        String callback = new String(Base64.decode(postActionJSon.getString("callback"), 3));

                        Timber.d(new StringBuilder()
                                .append("HttpServer - will process JS post action for type executeNQ \n ")
                                .append(postActionJS)
                                .append(" decrypted callback: ")
                                .append(callback).toString());


                        //check for the callback and use it
                        JSONObject jvalues = new JSONObject();

                        JSONObject itemActionJson = new JSONObject();
                        itemActionJson.put("network", network);
                        itemActionJson.put("expireoption", expireOption);
                        itemActionJson.put("expirevalue", expireValue);
                        itemActionJson.put("interval", interval);
                        // parameters and headers must both be JSON object text, or the callback is
                        // dropped.
                        itemActionJson.put("parameters", new JSONObject(parameters));
                        itemActionJson.put("headers", new JSONObject(headers));
                        itemActionJson.put("method", method);
                        itemActionJson.put("description", description);

                        JSONObject itemQueueInfoJson = new JSONObject();
                        itemQueueInfoJson.put("id", itemID);
                        // Dates and attempts are put as the given numbers, without conversion.
                        itemQueueInfoJson.put("dateAdded", dateAdded);
                        itemQueueInfoJson.put("dateLastRun", dateLastRun);
                        itemQueueInfoJson.put("attempts", attempts);

                        JSONObject jresponse = new JSONObject();
                        JSONObject jstatus = new JSONObject();
                        JSONObject jrows = new JSONObject();

                        jrows.put("added", rowsAdded);
                        jrows.put("deleted", rowsDeleted);
                        jrows.put("changed", rowsChanged);

                        jstatus.put("rows", jrows);

                        // As in the execnq variant, a null result becomes an empty status.value.
                        if (result != null) {
                            jstatus.put("value", result);
                        } else {
                            jstatus.put("value", "");
                        }

                        if (success) {
                            jstatus.put("complete", "success");

                        } else {
                            jstatus.put("complete", "error");
                            jstatus.put("error", errorMsg);
                        }

                        jresponse.put("status", jstatus);

                        jvalues.put("response", jresponse);
                        jvalues.put("iteminfo", itemQueueInfoJson);
                        jvalues.put("action", itemActionJson);
                        Timber.d("HttpServer - callback parameters for post action (executeNQ) \n" + JSONObject.quote(jvalues.toString()));

                        // Shape: {response:{status:{rows, value, complete, error?}}, iteminfo:{id,
                        // dateAdded, dateLastRun, attempts}, action:{...}}.
                        String jStr = String.format("(%s)(parseJSON(%s))", callback, JSONObject.quote(jvalues.toString()));

                        //now I can execute the callback
                        executePostActionCallBackFunctionOnWebView(pageScope, jStr);
                    }
                }
            } catch (Exception e) {
                Timber.d("HttpServer  - failed to process JS post action :" + e.getMessage());

            }
        }
    }

    /**
     * compose an empty response
     */
    public static String composeResponse(boolean bSuccess, String message) {
        // Delegates to a throwaway BlankAction. If that throws, a fixed error JSON with complete
        // set to error is returned, so the caller gets JSON text either way.
        String jsonResponse = null;
        try {
            BlankAction blank = new BlankAction("blank");
            jsonResponse = blank.composeResponse(bSuccess, message).toJSONStr();
        } catch (Exception e) {
            Timber.d(e, e.getMessage());
            jsonResponse = "{\"status\":{\"complete\":\"error\",\"error\":\"JSON exception when creating response\"}}";
        }

        return jsonResponse;
    }

    /**
     * Return the HTML Host page associated with a given caller page.
     *
     * @param appCaller Caller page identifier.
     * @return Caller HTML Host page instance, or null if the caller is not an HTML host page.
     */
    protected static HTMLHostPage getCallerPage(String appCaller) {
        // Any page type other than HTMLHostPage yields null, which callers treat as having no page
        // target.
        ApplicationPage page = VirtualMachine.getVMExecutionContext().getPageFromScope(appCaller);

        if (page instanceof HTMLHostPage) {
            return (HTMLHostPage) page;
        } else {
            return null;
        }
    }

    /**
     * Returns the dummy host page with its configuration placeholder replaced, or null when the
     * raw resource cannot be read.
     */
    private static String loadHtmlTemplateForDummyWebView() {
        String data = null;
        // read the dummy host page template
        try {
            InputStream inputStream = GlobalApplicationContext.getGlobalApplicationContext().getResources()
                    .openRawResource(R.raw.htmlhostwrapdummy);

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuffer sb = new StringBuffer();
            String line;
            // readLine drops line endings, so the lines are joined with no separator between them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            data = sb.toString();

            // If building the segment throws, data keeps the template text with the placeholder
            // unreplaced, and that text is returned.
            data = data.replace("${^^|PUTHERETHEHOSTCONFIG|^^}", setHostConfigurationSegment());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Set the host JS configuration parameters.
     */
    private static String setHostConfigurationSegment() {
        // Template for one JavaScript statement defining __GO_HOST_CONFIG; the ${...} tokens in it
        // are replaced below.
        final String initHostConfiguration = " var __GO_HOST_CONFIG = {ENV: \"HTTP\", HOST : \"${SERVER_SCHEME}://127.0.0.1:${SERVER_PORT}\""
                + ", AUTH_KEY : \"${SERVER_AUTH}\", DEBUG : ${DEBUG_SWITCH} } ";
        String configSegment = initHostConfiguration;
        // The current HTTP request cookie is the session that is extended into the page's auth
        // key.
        String session = VirtualMachine.getVMExecutionContext().getHttpRequestCookie();

        try {
            // The cookie is URL-decoded and decrypted with a FileProtector keyed by the device's
            // Android ID. It is then extended, encrypted and URL-encoded again.
            session = URLDecoder.decode(session, "UTF-8");
            String decodedSess = FileProtector.getInstance(DeviceProperties.getAndroidId()).decryptStringValue(session);
            // extend the decrypted cookie and encrypt it again
            String extendedSession = String.format("%s %d %s %d", decodedSess,
                    android.os.Process.myPid(), "dummyshitpage", new SecureRandom().nextLong());
            // The appended process id, a fixed marker and a random long make each dummy page's
            // auth key differ from the cookie and from other dummy pages.
            String reEncrypted = URLEncoder.encode(FileProtector.getInstance(DeviceProperties.getAndroidId())
                    .encryptStringValue(extendedSession), "UTF-8");
            session = reEncrypted;
        } catch (UnsupportedEncodingException e) {
            // Only an encoding failure is caught here; session then keeps whatever value it had
            // reached.
            e.printStackTrace();
        }


        configSegment = configSegment.replace("${USE_HTTP_CHANNEL}", HTMLHostPage
                .shouldUseHTTPChannel() ? "true" : "false");
        configSegment = configSegment
                .replace("${SERVER_SCHEME}", HTMLHostPage.shouldUseHTTPS() ? "https" : "http");
        // The port comes from ConnectivitySelector, and AUTH_KEY receives the re-encrypted
        // session.
        configSegment = configSegment.replace("${SERVER_PORT}",
                String.valueOf(ConnectivitySelector.getHTTPListeningPort()))
                .replace("${SERVER_AUTH}", session);
        // DEBUG is written as a bare true or false, so it becomes a JavaScript boolean rather than
        // a string.
        configSegment = configSegment.replace("${DEBUG_SWITCH}", HTMLHostPage.isJSDebugEnabled() ? "true" : "false");

        return configSegment;
    }

}
