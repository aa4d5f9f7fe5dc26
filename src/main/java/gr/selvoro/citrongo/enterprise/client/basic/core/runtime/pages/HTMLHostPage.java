/*
 * Hosts one page of an application as HTML inside a VideoWebView. createView builds and configures
 * the web view and installs a client that filters navigation and serves resource requests from
 * local files. It then parses the JSON page description into flags, content and includes, and
 * starts the application's script context. refresh and loadPage fill an HTML template's
 * placeholders with those values and load the result, either through the embedded local server or
 * as data with a base URL. Native listeners registered by the page are kept in two maps and
 * released on removal, on replacement or in cleanUpIfPossible, which also posts the delayed web
 * view teardown.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.AudioPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ApplicationPauseResumeManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ApplicationStateManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.RegisterEventHolder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.V2ApplcationInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.ProgressDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.BackEventManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.LocationUpdaterV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.NonCachedResourcesHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceEventsManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.HtmlVideoAudioParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.LanguageParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.V2Utils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;
import gr.selvoro.citrongo.enterprise.client.basic.ui.views.webview.video.VideoWebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class HTMLHostPage extends NormalPage implements RegisterEventHolder {

    // Static, and overwritten from the build configuration by every constructor call, so every
    // page and the static accessor see the value written by the most recently built page.
    private static boolean _useHTTPS;

    public static boolean shouldUseHTTPS() {
        return _useHTTPS;
    }

    // Private and never assigned after initialisation, so shouldUseHTTPChannel returns true and
    // the host configuration always gets USE_HTTP: true.
    private static boolean _useHTTPChannel = true;
    // True between the client's onPageStarted and onPageFinished. setPageTitle defers title
    // changes while it is set, and ProgressDialogTimer only shows its dialog while it is set.
    boolean                _isLoading;
    /* collection of local audio player instances on the html page */
    public HashMap<String, AudioPlayer> audioPlayerInstances = new HashMap<String, AudioPlayer>();

    /**
     * Remove already existing local audio player instances on this html page
     * 
     */
    public void clearAudioPlayerInstances() {
        // The size check only skips clearing an already empty map; the map is public and
        // non-final, so the null check guards against it having been replaced with null.
        if (audioPlayerInstances != null && audioPlayerInstances.size() > 0) {
            audioPlayerInstances.clear();
        }
    }

    /*
     * This is to remove from the array, any added reference to local audio tag
     * instances
     */
    public void clearAudioPlayerInstance(String audioTagId) {
        // Removing an id that is not present leaves the map unchanged.
        if (audioPlayerInstances != null && audioPlayerInstances.size() > 0) {
            audioPlayerInstances.remove(audioTagId);
        }
    }

    public static final String SCHEME_HOLDER_FOR_FILE_SELECTION = "GOSRCID://";
    // API 11 is the threshold: at or above it the content base URIs point at the local server and
    // shouldInterceptRequest maps files; below it they use the content URI from getBaseContextUri
    // and nothing is intercepted.
    private static final int    SDK_VERSION_TO_BYPASS_CONTENT_PROVIDER = Build.VERSION_CODES.HONEYCOMB;

    public static String getBaseContextUri(Context pContext) {
        StringBuilder lValue = new StringBuilder();
        lValue.append("content://");
        lValue.append(pContext.getPackageName());
        lValue.append(".resourceloader");
        lValue.append("/");
        return lValue.toString();
    }

    /* URL schemes for files served locally to the webview */
    public static final String SCHEME_LOCAL_GO_FILE      = "golocalfiles://";
    public static final String SCHEME_RESOURCE_GO_FILE   = "goresourcefiles://";
    // Served from the app's drawables; shouldInterceptRequest strips this scheme and .png/.jpg to
    // form the resource name.
    public static final String SCHEME_LOCAL_DRAWABLE     = "godrawablefiles://";

    // The activity passed to createView; it is cast back to Activity for UI-thread posts, window
    // flags, the action bar and the progress dialog.
    Context              _context;
    // _width and _height cache the last non-zero measured size of _pageView; createView and
    // onOrientationChanged reset them to 0, and refresh, getWidth and getHeight refresh them.
    private int          _width                     = 0;
    private int          _height                    = 0;
    // Created anew by each createView call; package-visible so CleanUpWebViewRunnable can disable
    // it and set it to null, after which any call through it throws.
    VideoWebView         mWebView;

    // Event name to native listener, one listener per name; when a name is registered again, a
    // different old listener is unregistered first.
    private HashMap<String, Object> _registeredEvents = null;
    // Same shape as _registeredEvents, but backPressed and the pause/resume handlers look
    // listeners up here by the keys backEvent, ApplicationPaused and ApplicationResumed.
    private HashMap<String, Object> _registeredEventsUnique = null;

    // Hosts allowed for remote resources when external content is off. They are compared with
    // Uri.getHost through List.contains, so the match is exact and case-sensitive, and a listed
    // host does not cover its subdomains.
    protected List<String> _whiteListedURLs;

    // Defaults to true; an allowext value other than 1 turns it off, which blocks network images
    // and makes shouldInterceptRequest refuse remote resources from hosts that are not
    // white-listed.
    private boolean         _allowExternalContent;
    // Chooses between the styled and unstyled template families in loadHtmlTemplate.
    private boolean         _loadDefaultStyles;
    // Applied to the hosting activity by updateStatusAndActionBar: the navigation flag hides the
    // action bar, and the status flag sets FLAG_FULLSCREEN.
    private boolean         _shouldHideNavigationBar;
    private boolean         _shouldHideStatusBar;

    // Title waiting to be applied; setPageTitle consumes it on the UI thread, or keeps it while
    // loading so that onPageFinished can apply it later.
    private String          _newPageName;

    /* this is the html data received directly from V2 Server */
    private String          _pageContent;

    // Raw JSON page description from createView; each extract method parses it again from scratch.
    private String          _pageDescription;

    /*
     * these are additional resources required to be included in the html
     * wrapper
     */
    private String          _userIncludes;
    // Encrypted, URL-encoded auth value, stored by setHostConfigurationSegment only in SSL builds
    // and appended to the first-page URL in loadPage; insertHostConfiguration runs earlier in
    // loadPage, so the value is set before that URL is built.
    private String          _server_cookie;

    // Static, and overwritten from the build configuration by every constructor call; it enables
    // network loads in createView and makes loadPage write the built HTML to external storage.
    private static boolean  _isJSDebugEnabled          = true;

    private String          _ssl_request_url;
    // Null until extractPageAttributes runs, then the appid value, or an empty string when the
    // description has none.
    public String           _applicationId;

    // Seeded from the clock; each host configuration mixes a fresh random long from it into the
    // auth key, so every generated key differs.
    private Random _randomizer = new Random(System.currentTimeMillis());

    // Reads the SSL and debug switches from the build configuration into static fields, builds the
    // local server base URL and marks the page as V2, not visible and not loading. The view itself
    // is only built by createView.
    public HTMLHostPage(String pageId) {
        super(pageId, true);

        _useHTTPS = CompilationConfiguration.shouldUseSSLrequestsOnV2();
        _isJSDebugEnabled = CompilationConfiguration.isJSDebugModeEnabledOnV2();
        _ssl_request_url = "${SERVER_SCHEME}://127.0.0.1:${SERVER_PORT}";
        _ssl_request_url = _ssl_request_url.replace("${SERVER_SCHEME}", _useHTTPS ? "https" : "http");
        _ssl_request_url = _ssl_request_url.replace("${SERVER_PORT}", String.valueOf(ConnectivitySelector.getHTTPListeningPort()));
        _whiteListedURLs = new ArrayList<String>();

        setIsV2Page(true);

        _isVisible = false;
        _isLoading = false;
    }

    public static boolean shouldUseHTTPChannel() {
        return _useHTTPChannel;
    }

    public static boolean isJSDebugEnabled() {
        return _isJSDebugEnabled;
    }

    // JS function name; while it is set, shouldOverrideUrlLoading passes every URL outside the
    // local server to it instead of navigating.
    private String                   _redirectCallback;

    // Set from bounce=1; loadPage uses it to choose between always and never overscrolling.
    private boolean                  _allowBounce;
    // Set from omitiob=1; while it is false, loadHtmlTemplate picks the _iob variant of each
    // template.
    private boolean                  _omit_iob_render           = false;
    // Only a UseHardwareAcceleration value of 1 keeps it true, so a present value such as 0 or
    // true makes loadPage switch the web view to a software layer.
    private boolean                  _use_hardware_acceleration = true;
    // Event name to JS callback, created lazily by addEventInfoWithCallback.
    private HashMap<String, String>  _eventInfoWithCallbacks;
    // Method name to its upload field names, built only when functions.hasbinaryfld is 1;
    // otherwise it keeps its previous value, which is null on a fresh page.
    private HashMap<String, ArrayList<String>> _functionsMapping;

    // Both prefixes are set by prepareWhiteListingSettings during loadPage; until then they are
    // null, and onLoadResource skips its checks and only logs the resource as not allowed.
    private String                   _whiteListCheckBaseUrl;
    private String                   _whiteListCheckServerSegment;

    // Keys of the JSON page description; flag values count as set only when they equal 1, ignoring
    // case.
    private static final String APPLICATION_ID                   = "appid";
    private static final String OMIT_IOB                         = "omitiob";
    private static final String USE_HARDWARE_ACCELERATION        = "UseHardwareAcceleration";
    private static final String BOUNCE                           = "bounce";
    private static final String FUNCTIONS                        = "functions";
    private static final String FUNCTION_LIST                    = "function";
    private static final String FUNCTIONS_METHOD_NAME            = "name";
    private static final String FUNCTIONS_UPLOAD_FIELDS          = "uploadfields";
    private static final String FUNCTIONS_HASBINARY_FIELD        = "hasbinaryfld";
    private static final String FUNCTIONS_ORDER                  = "cgo.order";
    private static final String HIDE_NAVIGATION_BAR              = "hidenavbar";
    private static final String HIDE_STATUS_BAR                  = "hidestatusbar";
    private static final String ORIENTATION                      = "orientation";
    private static final String LOAD_DEFAULT_STYLES              = "usecss";
    private static final String ALLOW_EXTERNAL_CONTENT           = "allowext";

    // Both the content entry and includes.android hold their text under a #cdata-section key.
    private static final String CONTENT                          = "content";
    private static final String CONTENT_DATA                     = "#cdata-section";

    private static final String INCLUDES                         = "includes";
    private static final String INCLUDES_DATA                    = "#cdata-section";

    private static final String INCLUDES_BLACKBERRY              = "blackberry";
    private static final String INCLUDES_ANDROID                 = "android";

    // Set to null by CleanUpWebViewRunnable during teardown.
    public  String mVideoIdHolder;

    // Passing null restores the default navigation branches in shouldOverrideUrlLoading.
    public void setRedirectCallback(String pRedirectCallback) {
        _redirectCallback = pRedirectCallback;
    }

    // Set by go.registerEvent("PageLoaded"); run with a success status each time the page has
    // finished loading.
    private String _pageLoadedCallback;

    // Passing null stops the page-loaded callback from running.
    public void setPageLoadedCallback(String pPageLoadedCallback) {
        _pageLoadedCallback = pPageLoadedCallback;
    }

    // The progress dialog of ProgressDialogTimer, while shown.
    ProgressDialogFragment progress;

    // go.reloadPage: rebuilds and reloads the page in place; with pKeepVisible the page counts as
    // shown, so the finished load does not flip it in again.
    public void pageEventRefresh(boolean pKeepVisible) {
        // With false, the finished reload runs showThisPageIfNotVisible and switches the page in
        // again.
        isVisible(pKeepVisible);
        refresh();
    }

    // Language name from GlobalApplicationContext plus .res, rebuilt on every loadPage; an empty
    // value means no localisation.
    private String _languageFileName;

    @SuppressLint("NewApi")
    public void setPageName(String pageName) {
        // The name is stored first, so a call made while the page is loading is not lost:
        // onPageFinished calls setPageTitle again.
        _newPageName = pageName;
        setPageTitle();
    }

    private void setPageTitle() {
        // Skipped while loading or when no name is pending. The title is set on the UI thread and
        // the pending name is cleared there, so a later call without a new name does nothing.
        if (!_isLoading && _newPageName != null) {
            Activity lActivity = (Activity) this._context;
            lActivity.runOnUiThread(new Runnable() {
                public void run() {
                    VirtualMachine.getVMExecutionContext().setTitle(_newPageName);
                    _newPageName = null;
                }
            });
        }
    }

    @Override
    protected void processPageParameters() throws Exception {
        // Does nothing once the page is dying; otherwise copies the caller's values into this
        // page's parameters.
        if (!this._pageIsDying) {
            processParameters(_parametersFromCallerForProcessing);
        }
    }

    private void processParameters(ArrayList<NamedVariable> lValuesList) throws Exception {
        // When either list is null or empty nothing is cleared, so the existing parameters stay as
        // they are.
        if (null == _parameterList || null == lValuesList || 0 == _parameterList.size() || 0 == lValuesList.size()) {
            // no parameters declared or no parameters passed.. skip processing
            // this step
            return;
        }

        // The old parameters are dropped before copying, and every passed value is added, whether
        // or not its name was declared.
        _parameters.clear();
        for (NamedVariable lValueVariable : lValuesList) {
            // A copy is taken so the caller's variable is not shared; the copy's own listeners are
            // removed and this page listens to the pool instead.
            NamedVariable lCopyVar = lValueVariable.createCopy();
            lCopyVar.setOwnerPool(_parameters);
            lCopyVar.removeListeners();
            _parameters.add(lCopyVar);

            // The owner pool was just set to _parameters, so this page is added as a pool listener
            // once for every copied value.
            if (null != lCopyVar.getOwnerPool()) {
                lCopyVar.getOwnerPool().addPoolListener(this);
            }
        }
    }

    @Override
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public void createView(Activity pActivity, String pPageDescription, VirtualMachineExecutionContext pVMContextInstance) throws Exception {
        // Everything is skipped for a dying page.
        if (!this._pageIsDying) {
            // The parent runs first; the fields below then reset the size cache and the
            // orientation, which extractPageAttributes may override.
            super.createView(pActivity, pPageDescription, pVMContextInstance);

            _context = pActivity;
            _vm = pVMContextInstance;
            _pageDescription = pPageDescription;

            _requiredOrientation = ApplicationPage.RequiredOrientation.Unspecified;
            _width = 0;
            _height = 0;

            // A new VideoWebView is made on each call; the settings, the JS interface and the
            // client below are all attached to this instance.
            mWebView = new VideoWebView(_context);
            // The pages' script calls native actions through JSBridge (JSToNativeInterface) as well as through the local server.
            mWebView.addJavascriptInterface(new gr.selvoro.citrongo.enterprise.client.basic.core.application.JSBridge(), "JSBridge");

            WebSettings _settings = mWebView.getSettings();

            // Passwords and form data are not saved and zoom is off; file access is on so local
            // file URLs can load.
            _settings.setSavePassword(false);
            _settings.setSaveFormData(false);
            _settings.setJavaScriptEnabled(true);
            _settings.setSupportZoom(false);
            _settings.setBuiltInZoomControls(false);
            _settings.setAllowFileAccess(true);
            _settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            _settings.setUseWideViewPort(true);

            // The application cache and the HTTP cache are both off, so every load fetches current
            // content.
            _settings.setAppCacheEnabled(false);
            _settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            _settings.setDefaultTextEncodingName("utf-8");

            // Debug builds allow network loads and images; the inner block runs only when
            // jsDebugClientEnabled is set and turns on DOM storage, the app cache and a private
            // database directory.
            if (_isJSDebugEnabled) {
                _settings.setBlockNetworkLoads(false);
                _settings.setBlockNetworkImage(false);

                if (jsDebugClientEnabled) {
                    _settings.setJavaScriptEnabled(true);
                    _settings.setAllowFileAccess(true);
                    _settings.setAppCacheEnabled(true);
                    _settings.setDomStorageEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        _settings.setAllowContentAccess(true);
                    }
                    _settings.setDatabaseEnabled(true);
                    // getDir creates an app-private directory under the app's data dir, and the
                    // WebView database is kept there.
                    String databasePath = pActivity.getDir("database", Context.MODE_PRIVATE).getPath();
                    _settings.setDatabasePath(databasePath);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // zoom controls are only shown on devices without multitouch
                {
                    boolean lacksMultiTouch = !_context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
                    _settings.setDisplayZoomControls(lacksMultiTouch);
                }
            }

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Timber.d("onReceivedSslError:" + error.toString());
                    // only the embedded local server is trusted despite certificate errors
                    String lErrorUrl = error.getUrl();
                    if (isLocalServerUrl(lErrorUrl)) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    Timber.d("onLoadResource [" + url + "]");

                    if (!_allowExternalContent) {
                        // With the white-list prefixes not yet set, before loadPage, the checks
                        // are skipped and the resource is logged as not allowed.
                        if (null != _whiteListCheckBaseUrl && null != _whiteListCheckServerSegment) {
                            boolean isLocalRequest = StringUtils.startsWith(url, _whiteListCheckBaseUrl);
                            boolean isLocalV2ServerRequest = StringUtils.startsWith(url, _whiteListCheckServerSegment);
                            // Neither under the local base URL nor on the local server: only a
                            // white-listed host returns early, and anything else falls through to
                            // the not-allowed log.
                            if (!isLocalRequest && !isLocalV2ServerRequest) {
                                if (null != _whiteListedURLs) {
                                    try {
                                        Uri lUri = Uri.parse(url);
                                        if (_whiteListedURLs.contains(lUri.getHost())) {
                                            super.onLoadResource(view, url);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Timber.d("cannot get target host: [" + url + "] :" + e.getMessage());
                                    }
                                }
                            } else {
                                super.onLoadResource(view, url);
                            }
                        }
                        Timber.d("onLoadResource [" + url + "] not allowed due to security settings");
                    } else {
                        super.onLoadResource(view, url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (!_pageIsDying) {
                        Timber.d("onPageFinished [" + url + "]");
                        _vm.stopProgressBar();
                        // the page is switched in only when it is fully loaded
                        showThisPageIfNotVisible();
                        Timber.d("Time: " + ((System.currentTimeMillis() - _webview_start_load)) + " ms");
                        mWebView.requestFocus(View.FOCUS_DOWN);
                        // The flag must be cleared before setPageTitle, which refuses to act while
                        // loading; a title set during the load is applied at this point.
                        _isLoading = false;

                        setPageTitle();
                        if (_pageLoadedCallback != null) {
                            // The registered callback gets a success response composed by
                            // ActionManager.
                            executeJavascipt(ActionManager.createCallback(_pageLoadedCallback, ActionManager.composeResponse(true, null)));
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Marks the load as started, so titles are deferred and ProgressDialogTimer
                    // may show its dialog.
                    _isLoading = true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On a load error the page is still switched in and a toast reports the
                    // failure; a dying page does neither.
                    if (!_pageIsDying) {
                        _vm.stopProgressBar();
                        showThisPageIfNotVisible();
                        Toast.makeText(_context, "Cannot load page", Toast.LENGTH_LONG).show();
                    }
                }

                // Always returns true, so the WebView never follows a link by itself. With a
                // redirect callback set, URLs outside the local server go to the page's JavaScript
                // as a JSON object. Other remote http(s) URLs open outside the page. Everything
                // else is loaded here with the progress bar started.
                @Override
                public boolean shouldOverrideUrlLoading(WebView aWebView, String aUrl) {
                    if (!_pageIsDying) {
                        try {
                            Timber.d("shouldOverrideUrlLoading [" + aUrl + "]");

                            if (HTMLHostPage.this._redirectCallback!=null && aUrl != null && !aUrl.startsWith(_ssl_request_url)) {
                                String jsCallback = V2Utils.composePostActionJSRunnable(HTMLHostPage.this._redirectCallback, 
                                    V2Utils.composeRedirectJSONObject(aUrl, true, null));
                                Timber.d("Redirect event -> Executing callback " + jsCallback);
                                // The callback runs inside the page by loading a javascript: URL.
                                aWebView.loadUrl("javascript:" + jsCallback);
                            } else if (isRemoteUrl(aUrl)) {
                                Timber.d("Redirect event -> opening outside the page");
                                // External http(s) links open in another app through ACTION_VIEW;
                                // if no app handles them, the ActivityNotFoundException is caught
                                // below and only logged.
                                _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
                            } else {
                                Timber.d("Redirect event -> default behaviour");
                                // Anything else, such as local server pages, URLs under the base
                                // URL or other schemes, loads in this web view with the progress
                                // bar started; onPageFinished or onReceivedError stops it.
                                _vm.startProgressBar();
                                aWebView.loadUrl(aUrl);
                            }
                        } catch(Exception e) {
                            // Any failure is only logged; true is still returned, so the link then
                            // does nothing.
                            Timber.d(e, "Could not override url loading");
                        }
                    }
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String aUrl) {

                    InputStream lContentStream = null;
                    File        lFile          = null;

                    // A blocked remote resource gets an empty text/plain body instead of a network
                    // fetch.
                    if (isBlockedExternalResource(aUrl)) {
                        Timber.d("shouldInterceptRequest [" + aUrl + "] not allowed due to security settings");
                        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                    }

                    try {
                        // decode
                        String targetUrl = URLDecoder.decode(aUrl, "UTF-8").trim();
                        
                        // URLs that ResourceHelper.isMediaFile accepts are only recorded on the
                        // VideoWebView and left to normal loading.
                        if (ResourceHelper.isMediaFile(targetUrl)) {
                            mWebView.setSelectedFile(targetUrl);
                            return null;
                        } else if (targetUrl.startsWith(HTMLHostPage.SCHEME_LOCAL_GO_FILE)) {
                            /* clear the webview cache so locally downloaded files are not served stale */
                            Activity lNativeActivity = (Activity) _context;
                            // Posted to the UI thread because this callback is not on it; it runs
                            // asynchronously, so the file below is served without waiting for the
                            // clear.
                            lNativeActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    view.clearCache(true);
                                }
                            });

                            /* access file content management */
                            lFile = ResourceHelper.getFileContentsFromLocalSystem(targetUrl);
                            // A missing file falls through to the final null, so the WebView then
                            // tries the golocalfiles URL itself.
                            if (null != lFile && lFile.exists()) {
                                lContentStream = FileSystemOperations.readFile(lFile);
                                return new WebResourceResponse(null, "UTF-8", lContentStream);
                            }
                        } else if (targetUrl.startsWith(HTMLHostPage.SCHEME_LOCAL_DRAWABLE)) {
                            /* access the locally stored drawable embedded in the units */
                            String imageResourceName = targetUrl.replace(_ssl_request_url, "").replace(HTMLHostPage.SCHEME_LOCAL_DRAWABLE, "").replace(".png", "").replace(".jpg", "");
                            lContentStream = ResourceHelper.getInputStreamFromDrawable(_context, imageResourceName);
                            return new WebResourceResponse(null, "UTF-8", lContentStream);
                        } else {
                            // Below API 11 nothing is served here, and the URL is left to the
                            // WebView.
                            if (android.os.Build.VERSION.SDK_INT < HTMLHostPage.SDK_VERSION_TO_BYPASS_CONTENT_PROVIDER) {
                                Timber.d("shouldInterceptRequest API < 11 [" + aUrl + "]");
                            } else if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
                                Timber.d("shouldInterceptRequest API >= 11 [" + targetUrl + "]");
                                if (((targetUrl.startsWith(_ssl_request_url)) && !(targetUrl.replace(_ssl_request_url+"/", "").trim().equalsIgnoreCase("")) && !(targetUrl.startsWith(_ssl_request_url+"/?"))) || 
                                        (targetUrl.startsWith(HTMLHostPage.SCHEME_RESOURCE_GO_FILE))) {
                                    
                                    // retrieve the local file path
                                    String local_url = "";
                                    if (targetUrl.startsWith(HTMLHostPage.SCHEME_RESOURCE_GO_FILE)) {
                                        // A goresourcefiles URL maps under <resources
                                        // dir>/<application id>/; a local-server URL swaps the
                                        // base for the resources dir, so .../app1/a.js becomes
                                        // <resources dir>/app1/a.js.
                                        local_url = targetUrl.replace(HTMLHostPage.SCHEME_RESOURCE_GO_FILE, FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + HTMLHostPage.this.getApplicationId() + "/");
                                    } else {
                                        local_url = targetUrl.replace(_ssl_request_url, FileSystemLocations.getApplicationResourcesDirAbsolutePath());
                                    }
                                    
                                    // is file ?
                                    lFile = new File(local_url);
                                    // A candidate must exist, be a regular file and resolve inside
                                    // the resources dir; otherwise two fallbacks are tried.
                                    if (!lFile.exists() || !lFile.isFile() || !isWithinResourcesDir(lFile)) {
                                        // retry with the application id segment removed from the path,
                                        // then with the raw relative path
                                        String appRelativePath = "";
                                        if (targetUrl.startsWith(HTMLHostPage.SCHEME_RESOURCE_GO_FILE)) {
                                            appRelativePath = targetUrl.replace(HTMLHostPage.SCHEME_RESOURCE_GO_FILE, "");
                                        } else {
                                            appRelativePath = targetUrl.replace(_ssl_request_url, "");
                                        }
                                        // local_url now keeps the raw relative path for the last
                                        // fallback.
                                        local_url = appRelativePath;
                                        
                                        // Second try: the first path segment is dropped, e.g.
                                        // /app1/img/a.png becomes /img/a.png, and looked up under
                                        // the resources dir.
                                        appRelativePath = getPathWithoutAppID(appRelativePath);
                                        // When stripping leaves nothing, lFile still holds the
                                        // first candidate, which fails the check below again.
                                        if(appRelativePath !=null) {
                                               lFile = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + appRelativePath);
                                        }
                                        
                                        if (!lFile.exists() || !lFile.isFile() || !isWithinResourcesDir(lFile)){
                                            // Last try: the raw relative path as a File, resolved
                                            // against the process working directory; it too must
                                            // lie inside the resources dir.
                                            lFile = new File(local_url);
                                            if (!lFile.exists() || !lFile.isFile() || !isWithinResourcesDir(lFile)){
                                                return null;
                                            }
                                        }
                                    }
                                    // It should be a file to provide the stream for rendering
                                    try {
                                        // The WebView reads the stream; it is only closed here
                                        // when building the response fails.
                                        lContentStream = new FileInputStream(lFile);
                                        return new WebResourceResponse(null, "UTF-8", lContentStream);
                                    } catch (Exception e) {
                                        Timber.d(e.getMessage());
                                        if (lContentStream != null) {
                                            try {
                                                lContentStream.close();
                                            } catch (Exception ex) {
                                                Timber.d(ex.getMessage());
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Decoding or lookup failures are logged, and the WebView then handles the
                        // URL itself.
                        Timber.d(e.getMessage());
                    }
                    return null;
                }
            });

            // The web view's root view fills its parent frame and becomes the page view that
            // getView returns.
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            View lFrame = mWebView.getRootView();
            lFrame.setLayoutParams(lParams);
            _pageView = lFrame;

            // extract page attributes
            extractPageAttributes();

            // extract page contents data
            extractPageContent();

            // extract user includes
            extractUserIncludes();

            // Runs last because it needs the _applicationId set by extractPageAttributes.
            startApplicationContext();
        }
    }

    // The application's JavaScript context (its event scripts) runs while pages of the
    // application are shown: entering another application's page exits the previous one.
    private void startApplicationContext() {
        // A page without an application id leaves the current application context running.
        if (TextUtils.isEmpty(_applicationId)) {
            return;
        }
        ApplicationV2Context lContext = ApplicationV2Context.getInstance();
        V2ApplcationInfo lInfo = lContext.getV2ApplcationInfo();
        // Another page of the same application keeps the running context.
        if (lInfo != null && StringUtils.equals(lInfo.getApplicationId(), _applicationId)) {
            return;
        }
        if (lInfo != null) {
            // The previous application gets its exit event and is terminated before the new
            // context is set up.
            lContext.onApplicationExit();
            lContext.terminate();
        }
        // Events are registered on the new context before onApplicationStart is raised.
        lContext.initApplicationJSContext(_applicationId);
        lContext.registerAppEvents();
        lContext.onApplicationStart();
    }

    // Compares canonical paths, so .. segments and symbolic links are resolved first; e.g.
    // <res>/app/../../x resolves outside the dir and is refused. The separator suffix stops a
    // sibling such as <res>2/x from matching the prefix <res>. A path that cannot be made
    // canonical counts as outside.
    private static boolean isWithinResourcesDir(File pFile) {
        try {
            String lBase = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath()).getCanonicalPath();
            String lPath = pFile.getCanonicalPath();
            String lPrefix = lBase.endsWith(File.separator) ? lBase : lBase + File.separator;
            return lPath.equals(lBase) || lPath.startsWith(lPrefix);
        } catch (IOException e) {
            Timber.d(e.getMessage());
            return false;
        }
    }

    // True only for URLs on the embedded local server: same prefix, no user info, local host and
    // the same port.
    private boolean isLocalServerUrl(String pUrl) {
        if (pUrl == null || !pUrl.startsWith(_ssl_request_url)) {
            return false;
        }
        Uri lUri = Uri.parse(pUrl);
        return lUri.getUserInfo() == null && "127.0.0.1".equals(lUri.getHost()) && lUri.getPort() == Uri.parse(_ssl_request_url).getPort();
    }

    // http(s) URLs that are neither on the local server nor under the local base URL.
    private boolean isRemoteUrl(String pUrl) {
        if (pUrl == null) {
            return false;
        }
        // Only http and https count, so file:, data:, content: and the go* schemes are never
        // remote; a URL under getBaseUrlForHTMLPages is local even if it uses http(s).
        String lScheme = Uri.parse(pUrl).getScheme();
        String lBase = FileSystemLocations.getBaseUrlForHTMLPages();
        return ("http".equalsIgnoreCase(lScheme) || "https".equalsIgnoreCase(lScheme)) && !isLocalServerUrl(pUrl) && !(lBase != null && pUrl.startsWith(lBase));
    }

    // Remote resources are refused when external content is not allowed, unless their host is
    // white-listed.
    private boolean isBlockedExternalResource(String pUrl) {
        // Nothing is blocked while external content is allowed, and non-remote URLs are never
        // blocked.
        if (_allowExternalContent || !isRemoteUrl(pUrl)) {
            return false;
        }
        // A null list blocks every remote URL; otherwise the URL's host must be listed exactly.
        return _whiteListedURLs == null || !_whiteListedURLs.contains(Uri.parse(pUrl).getHost());
    }

    // Drops the first path segment and rebuilds the rest with leading slashes; e.g.
    // /app1/img/a.png and app1/img/a.png both give /img/a.png. Spaces are removed and runs of
    // slashes collapse because the split pattern is /+. Returns null for null input or when no
    // segment remains, e.g. for /app1.
    private String getPathWithoutAppID(String pathWithAppID) {
        String result = null;
        if(pathWithAppID != null){
            try {
                String [] segments = pathWithAppID.replace(" ", "").split("/+");
                if(segments != null){
                    StringBuilder sb = new StringBuilder();
                    //TODO: should refactor this implementation to remove the chance of missing the case when when a requested file path contains empty segments.
                    //e.g. /<appID>//<file_path>, the segments will be <""><appID><""><file_path>
                    //the problem is if we just care about ignoring leading empty segments and after we join the rest of segments with a "/", the path will be the same, but we just lost the app id from the path.
                    int startIndex = 1;
                    // A leading slash yields an empty first segment, so the application id sits at
                    // index 1 and copying starts at 2.
                    if(segments.length >0 && segments[0].equalsIgnoreCase("")) {
                        startIndex = 2; 
                    }
                    for(int i = startIndex; i<segments.length; i++){//skip the appID and buid back without it
                        sb.append("/").append(segments[i]);
                    }
                    if(sb.length() != 0) {
                        result = sb.toString();
                    }
                }
            }catch(Exception e){
                Timber.d("Error while trying to remove the application id from the relative path: "+pathWithAppID+ "Error: "+e.getMessage());
            }
        }
        return result;
        
    }
    
    // Each value is reset to its default before reading, so a description without the key restores
    // the default. Any JSON error ends the method silently, and the fields after the failing key
    // keep their earlier values. A dying page is skipped.
    private void extractPageAttributes() {
        if (!this._pageIsDying) {
            try {
                JSONObject rootObject = new JSONObject(_pageDescription);

                // extract app id
                _applicationId = "";
                // A present, non-null appid also becomes the web view's folder id; otherwise the
                // id stays empty.
                if (rootObject.has(APPLICATION_ID) && !rootObject.isNull(APPLICATION_ID)) {
                    _applicationId = rootObject.getString(APPLICATION_ID);
                    /* set the application id as folder of the webview */
                    mWebView.setFolderId(_applicationId);
                }

                /*
                 * extract if rendering of an image inside webview should be
                 * avoided Boolean -> default false
                 */
                _omit_iob_render = false;
                if (rootObject.has(OMIT_IOB) && !rootObject.isNull(OMIT_IOB)) {
                    String omitIobValue = rootObject.getString(OMIT_IOB).trim();
                    // Only 1, after trimming and ignoring case, sets the flag; 0, true or yes
                    // leave it false.
                    _omit_iob_render = (omitIobValue.equalsIgnoreCase("1")) ? true : false;
                }

                /*
                 * extract if hardware acceleration should be used
                 * Boolean -> default true
                 */
                _use_hardware_acceleration = true;
                if (rootObject.has(USE_HARDWARE_ACCELERATION) && !rootObject.isNull(USE_HARDWARE_ACCELERATION)) {
                    String hardwareAccelerationValue = rootObject.getString(USE_HARDWARE_ACCELERATION);
                    _use_hardware_acceleration = StringUtils.equalsIgnoreCase(hardwareAccelerationValue, "1");
                }

                /*
                 * extract the bounce / bounce reload information
                 * Boolean -> default false
                 */
                _allowBounce = false;
                if (rootObject.has(BOUNCE) && !rootObject.isNull(BOUNCE)) {
                    _allowBounce = StringUtils.equalsIgnoreCase(rootObject.getString(BOUNCE), "1");
                }

                // The mapping is built only when hasbinaryfld is 1; org.json's getInt also accepts
                // a numeric string such as "1".
                if (rootObject.has(FUNCTIONS) && !rootObject.isNull(FUNCTIONS)) {
                    JSONObject rootObjectFunction = rootObject.getJSONObject(FUNCTIONS);
                    Timber.d("page functions:" + rootObjectFunction.toString());
                    if (rootObjectFunction.has(FUNCTIONS_HASBINARY_FIELD) && !rootObjectFunction.isNull(FUNCTIONS_HASBINARY_FIELD)) {
                        int hasBinaryField = rootObjectFunction.getInt(FUNCTIONS_HASBINARY_FIELD);
                        if (hasBinaryField == 1) {
                            _functionsMapping = new HashMap<String, ArrayList<String>>();
                            // the function list may come either as an array or as a single object
                            if (rootObjectFunction.optJSONArray(FUNCTION_LIST) != null) {
                                JSONArray functionObjectArray = rootObjectFunction.getJSONArray(FUNCTION_LIST);

                                for (int lIndex = 0; lIndex < functionObjectArray.length(); lIndex++) {
                                    JSONObject functionObject = functionObjectArray.getJSONObject(lIndex);
                                    // getString throws for an entry without name or uploadfields,
                                    // which ends the whole attribute extraction at this point.
                                    String methodName = functionObject.getString(FUNCTIONS_METHOD_NAME);
                                    String uploadFieldsStr = functionObject.getString(FUNCTIONS_UPLOAD_FIELDS);
                                    String uploadFieldsArray[] = StringUtils.split(uploadFieldsStr, ",");
                                    ArrayList<String> uploadFieldsList = new ArrayList<String>();
                                    for (String uploadField : uploadFieldsArray) {
                                        uploadFieldsList.add(uploadField);
                                    }
                                    // Each name maps to its uploadfields split on commas; a
                                    // repeated name keeps the last entry.
                                    _functionsMapping.put(methodName, uploadFieldsList);
                                }
                            } else if ( rootObjectFunction.optJSONObject(FUNCTION_LIST)!= null ) {
                                JSONObject functionObject = rootObjectFunction.optJSONObject(FUNCTION_LIST);
                                String methodName = functionObject.getString(FUNCTIONS_METHOD_NAME);
                                String uploadFieldsStr = functionObject.getString(FUNCTIONS_UPLOAD_FIELDS);
                                String uploadFieldsArray[] = StringUtils.split(uploadFieldsStr, ",");
                                ArrayList<String> uploadFieldsList = new ArrayList<String>();
                                for (String uploadField : uploadFieldsArray) {
                                    uploadFieldsList.add(uploadField);
                                }
                                _functionsMapping.put(methodName, uploadFieldsList);
                            }
                            Timber.d("page functions mapping:" + _functionsMapping.toString());
                        }
                    }
                }

                /*
                 * extract the preference to hide navigation bar for the hosting
                 * activity Boolean -> default false
                 */
                _shouldHideNavigationBar = false;
                if (rootObject.has(HIDE_NAVIGATION_BAR) && !rootObject.isNull(HIDE_NAVIGATION_BAR)) {
                    _shouldHideNavigationBar = StringUtils.equalsIgnoreCase(rootObject.getString(HIDE_NAVIGATION_BAR), "1");
                }

                /*
                 * extract the preference to hide status bar for the hosting
                 * activity Boolean -> default false
                 */
                _shouldHideStatusBar = false;
                if (rootObject.has(HIDE_STATUS_BAR) && !rootObject.isNull(HIDE_STATUS_BAR)) {
                    _shouldHideStatusBar = StringUtils.equalsIgnoreCase(rootObject.getString(HIDE_STATUS_BAR), "1");
                }

                /*
                 * extract the orientation enum ( from String, to
                 * RequiredOrientation )
                 */
                if (rootObject.has(ORIENTATION) && !rootObject.isNull(ORIENTATION)) {
                    // d, p and l, ignoring case, select unspecified, portrait or landscape; any
                    // other value keeps the orientation that createView reset.
                    String orientationValue = rootObject.getString(ORIENTATION);
                    if (StringUtils.equalsIgnoreCase(orientationValue, "d")) {
                        _requiredOrientation = ApplicationPage.RequiredOrientation.Unspecified;
                    } else if (StringUtils.equalsIgnoreCase(orientationValue, "p")) {
                        _requiredOrientation = ApplicationPage.RequiredOrientation.Portrait;
                    } else if (StringUtils.equalsIgnoreCase(orientationValue, "l")) {
                        _requiredOrientation = ApplicationPage.RequiredOrientation.Landscape;
                    }
                }

                /*
                 * extract if the default styles for platform controls
                 * rendering should be loaded Boolean -> default true
                 */
                _loadDefaultStyles = true;
                // Present with any value other than 1, it selects the unstyled templates.
                if (rootObject.has(LOAD_DEFAULT_STYLES) && !rootObject.isNull(LOAD_DEFAULT_STYLES)) {
                    String loadDefaultStyles = rootObject.getString(LOAD_DEFAULT_STYLES);
                    _loadDefaultStyles = StringUtils.equalsIgnoreCase(loadDefaultStyles, "1");
                }

                /*
                 * extract if external content may be loaded
                 * Boolean -> default true
                 */
                _allowExternalContent = true;
                if (rootObject.has(ALLOW_EXTERNAL_CONTENT) && !rootObject.isNull(ALLOW_EXTERNAL_CONTENT)) {
                    String lAllowExternalContent = rootObject.getString(ALLOW_EXTERNAL_CONTENT);
                    _allowExternalContent = StringUtils.equalsIgnoreCase(lAllowExternalContent, "1");
                }

                Timber.d("Page:" + getId());
                Timber.d("Application ID:" + _applicationId);
                Timber.d("Bounce reload:" + _allowBounce);
                Timber.d("Use harware acceleration:" + _use_hardware_acceleration);
                Timber.d("Hide Navigation bar:" + _shouldHideNavigationBar);
                Timber.d("Hide Status bar:" + _shouldHideStatusBar);
                Timber.d("Load default styles:" + _loadDefaultStyles);
                Timber.d("Allow external content:" + _allowExternalContent);
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onOrientationChanged() {
        // Only the cached size is reset, and only once a view exists; the next getWidth, getHeight
        // or refresh re-reads the measured size.
        if (_pageView != null) {
            _width = 0;
            _height = 0;
            Timber.d("DimensionManager: onOrientationChanged. Reseting width and height");
        }
    }

    // Reads content.#cdata-section into _pageContent; a missing key or a parse error leaves the
    // previous value, null on a new page, in which case replace throws inside insertPageContent
    // and the placeholder stays in the HTML.
    private void extractPageContent() {
        if (!this._pageIsDying) {
            try {
                JSONObject rootObject = new JSONObject(_pageDescription);
                if (rootObject.has(CONTENT) && !rootObject.isNull(CONTENT)) {
                    JSONObject objectContent = rootObject.getJSONObject(CONTENT);
                    if (objectContent.has(CONTENT_DATA) && !objectContent.isNull(CONTENT_DATA)) {
                        _pageContent = objectContent.getString(CONTENT_DATA);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // Starts from an empty string, so a description without includes.android gives no user
    // includes; only the android entry is read.
    private void extractUserIncludes() {
        if (!this._pageIsDying) {
            _userIncludes = "";

            if (jsDebugClientEnabled) {
            }

            try {
                JSONObject rootObject = new JSONObject(_pageDescription);
                if (rootObject.has(INCLUDES) && !rootObject.isNull(INCLUDES)) {
                    JSONObject objectName = rootObject.getJSONObject(INCLUDES);
                    if (objectName.has(INCLUDES_ANDROID) && !objectName.isNull(INCLUDES_ANDROID)) {
                        JSONObject objectNameValue = objectName.getJSONObject(INCLUDES_ANDROID);
                        if (objectNameValue.has(INCLUDES_DATA) && !objectNameValue.isNull(INCLUDES_DATA)) {
                            Timber.d("user includes found [" + objectNameValue.getString(INCLUDES_DATA) + "]");
                            _userIncludes += objectNameValue.getString(INCLUDES_DATA);
                            Timber.d("user includes found [" + objectNameValue.getString(INCLUDES_DATA) + "], ==>" + _userIncludes);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View getView() {
        return _pageView;
    }

    // Picks one of eight raw templates from three switches, later choices overriding earlier ones:
    // unstyled over styled, SSL over plain, and each has an _iob variant used unless omitiob was
    // 1. E.g. styles off, SSL on and no omitiob give htmlhostwrapnostyle_ssl_iob.
    private String loadHtmlTemplate() {
        String templateContents = null;
        try {

            Resources resources = _context.getResources();
            int pageResourceID = R.raw.htmlhostwrap;
            if (!_omit_iob_render) {
                pageResourceID = R.raw.htmlhostwrap_iob;
            }

            if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
                pageResourceID = R.raw.htmlhostwrap_ssl;
                if (!_omit_iob_render) {
                    pageResourceID = R.raw.htmlhostwrap_ssl_iob;
                }
                Timber.d("Loading the SSL html template (with css style)...");
            }

            /*
             * if no default styles should be loaded.. just use a template with
             * no style
             */
            if (!_loadDefaultStyles) {
                pageResourceID = R.raw.htmlhostwrapnostyle;
                if (!_omit_iob_render) {
                    pageResourceID = R.raw.htmlhostwrapnostyle_iob;
                }

                if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
                    pageResourceID = R.raw.htmlhostwrapnostyle_ssl;
                    if (!_omit_iob_render) {
                        pageResourceID = R.raw.htmlhostwrapnostyle_ssl_iob;
                    }
                    Timber.d("Loading the SSL html template (no css style)...");
                }
            }

            InputStream inputStream = resources.openRawResource(pageResourceID);

            // Lines are read as UTF-8 and joined with their line breaks dropped, so the template
            // content must not rely on newlines.
            BufferedReader docReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer contents = new StringBuffer();
            String line;
            while ((line = docReader.readLine()) != null) {
                contents.append(line);
            }
            docReader.close();
            templateContents = contents.toString();
        } catch (Exception e) {
            // On any failure null is returned, and every insert step passes null through
            // unchanged.
            e.printStackTrace();
        }

        return templateContents;
    }

    // Reads a template the same way as loadHtmlTemplate but only chooses between the styled and
    // unstyled base templates, ignoring the SSL and omitiob switches.
    private String loadHtmlTemplateFordebug() {
        String templateContents = null;
        try {
            Resources resources = _context.getResources();
            int pageResourceID = R.raw.htmlhostwrap;
            /*
             * if no default styles should be loaded.. just use a template with
             * no style
             */
            if (!_loadDefaultStyles) {
                pageResourceID = R.raw.htmlhostwrapnostyle;
            }
            InputStream inputStream = resources.openRawResource(pageResourceID);
            BufferedReader docReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer contents = new StringBuffer();
            String line;
            while ((line = docReader.readLine()) != null) {
                contents.append(line);
            }
            docReader.close();
            templateContents = contents.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateContents;
    }

    // Builds the page HTML by filling the template's placeholders in a fixed order, applies
    // localisation plus window and web view settings, then loads it. The order matters:
    // insertJSHyBuggerDebugInclude replaces the base URI placeholders before the standard steps,
    // so its URIs win when enabled, and insertHostConfiguration must run before the SSL load
    // because it sets _server_cookie.
    private void loadPage() {
        if (!this._pageIsDying) {

            String htmlData = loadHtmlTemplate();

            htmlData = insertCustomIncludes(htmlData);
            htmlData = insertHostConfiguration(htmlData);
            htmlData = insertPageContent(htmlData);
            htmlData = insertJSHyBuggerDebugInclude(htmlData,false);
            htmlData = insertStandartContentBaseURI(htmlData);
            htmlData = insertDynamicContentBaseURI(htmlData);
            htmlData = insertWeinreDebugInclude(htmlData,false);
            // The video and audio tag pass runs last, on the finished HTML.
            htmlData = HtmlVideoAudioParser.checkVideoAudioTag(insertAdditionalScriptOnBlackBerry(htmlData));

            /* page variant for chrome debug support */
            String htmlDataForDebug = "";
            // With shouldUseChromeDebugOnV2, a second variant is built from the debug template; it
            // gets no base URI substitution or localisation and is handed to the VM only in SSL
            // builds.
            if(CompilationConfiguration.shouldUseChromeDebugOnV2()){
               htmlDataForDebug = loadHtmlTemplateFordebug();
                htmlDataForDebug = insertCustomIncludes(htmlDataForDebug);
                htmlDataForDebug = insertHostConfiguration(htmlDataForDebug);
                htmlDataForDebug = insertPageContent(htmlDataForDebug);
                htmlDataForDebug = insertWeinreDebugInclude(htmlDataForDebug,true);
                htmlDataForDebug = insertJSHyBuggerDebugInclude(htmlDataForDebug,true);
                htmlDataForDebug = HtmlVideoAudioParser.checkVideoAudioTag(insertAdditionalScriptOnBlackBerry(htmlDataForDebug));


            }

            // Localisation applies only to the main HTML; the language file is <resources
            // dir>/<application id>/<language>.res, e.g. en gives .../app1/en.res.
            _languageFileName = GlobalApplicationContext.getLanguage(_applicationId);
            if (!TextUtils.isEmpty(_languageFileName)) {
                _languageFileName += ".res";
                String filepath = FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + _applicationId + "/" + _languageFileName;
                LanguageParser.parseLanguages(filepath, _applicationId, this.getId());
                htmlData = LanguageParser.returnLocalizedHtmlData(htmlData);
            }

            // The window flags and action bar follow this page's description on every load.
            updateStatusAndActionBar();

            WebSettings _settings = mWebView.getSettings();
            // Network images are blocked whenever external content is not allowed.
            _settings.setBlockNetworkImage(!_allowExternalContent);

            // Sets the prefixes that onLoadResource compares against.
            if (!_allowExternalContent) {
                prepareWhiteListingSettings();
            }

            // Overscroll follows the bounce flag on API 9 and above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (_allowBounce) {
                    mWebView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                } else {
                    mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }

            // Only the software case is applied; otherwise the layer type is left as it is.
            if (!_use_hardware_acceleration) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Stopped by onPageFinished or onReceivedError.
            _vm.startProgressBar();

            // Start time for the load duration that onPageFinished logs.
            _webview_start_load = System.currentTimeMillis();
            // SSL builds store the HTML on the VM and request the local server root with the auth
            // key in the query; other builds load the HTML directly with the local base URL, so
            // relative links resolve against it.
            if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
                _vm.setFirstHtmlPageContents(htmlData);
                if(CompilationConfiguration.shouldUseChromeDebugOnV2()){
                    _vm.setFirstHtmlPageContentsForDebug(htmlDataForDebug);
                }
                mWebView.loadUrl(this._ssl_request_url + "?AUTH_KEY=" + this._server_cookie + "&FF01startpageBADFOOD654w=true");
                // The logged URL masks the auth key.
                Timber.d("using HTTPS for server communication. Make a get request for the first page using URL: [" + this._ssl_request_url + "?AUTH_KEY=***&startPage=true" + "]");
            } else {
                String url = FileSystemLocations.getBaseUrlForHTMLPages();
                mWebView.loadDataWithBaseURL(url, htmlData, "text/html", "utf-8", null);
                Timber.d("using HTTP for server communication. baseUrl[" + url + "]");
            }

            // Debug builds write the main HTML to <external app data dir>/<page id>.html, encoded
            // in the platform default charset; any failure is only printed.
            if (_isJSDebugEnabled) {
                try {
                    // write the page content to external storage for later inspection
                    File lReport = new File(FileSystemLocations.getExternalAppDataDirPath(), getId() + ".html");
                    OutputStream lOutputFile = FileSystemOperations.getOutputStream(lReport, FileSystemOperations.MODE_AS_IS);
                    lOutputFile.write(htmlData.getBytes());
                    lOutputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void refresh() {
        // Captures the measured size, then rebuilds and reloads the page; _pageView must exist, so
        // createView has to have run. pageEventRefresh and onLoadFinished call it.
        if (!this._pageIsDying) {
            _width = _pageView.getMeasuredWidth();
            _height = _pageView.getMeasuredHeight();
            Timber.d("DimensionManager width: " + _width + " height: " + _height);
            loadPage();
        }
    }

    private void prepareWhiteListingSettings() {
        _whiteListCheckBaseUrl = FileSystemLocations.getBaseUrlForHTMLPages();
        _whiteListCheckServerSegment = "${SERVER_SCHEME}://127.0.0.1:${SERVER_PORT}";
        _whiteListCheckServerSegment = _whiteListCheckServerSegment.replace("${SERVER_SCHEME}", _useHTTPS ? "https" : "http");
        _whiteListCheckServerSegment = _whiteListCheckServerSegment.replace("${SERVER_PORT}", String.valueOf(ConnectivitySelector.getHTTPListeningPort()));
    }

    private String insertCustomIncludes(String htmlData) {
        if (htmlData != null) {
            try {
                // replace substitutes every occurrence of the placeholder; a null template is
                // passed through unchanged.
                htmlData = htmlData.replace("${^^|PUTHERETHEINCLUDES|^^}", _userIncludes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return htmlData;
    }

    private String insertHostConfiguration(String htmlData) {
        if (htmlData != null) {
            try {
                htmlData = htmlData.replace("${^^|PUTHERETHEHOSTCONFIG|^^}", setHostConfigurationSegment());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return htmlData;
    }

    private String insertPageContent(String htmlData) {
        if (htmlData != null) {
            try {
                htmlData = htmlData.replace("${^^|PUTHERETHEPAGECONTENT|^^}", setHostContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return htmlData;
    }

    // Produces a JS statement that defines __GO_HOST_CONFIG with the HTTP flag, the server URL,
    // the auth key and the debug switch. The key is the VM cookie, URL-decoded, decrypted,
    // extended, re-encrypted and URL-encoded, so each call gives a different key. Exceptions other
    // than UnsupportedEncodingException reach insertHostConfiguration, which logs them and leaves
    // the placeholder unfilled.
    private String setHostConfigurationSegment() {
        String hostConfig = " var __GO_HOST_CONFIG = {USE_HTTP: ${USE_HTTP_CHANNEL} , HOST : \"${SERVER_SCHEME}://127.0.0.1:${SERVER_PORT}\", AUTH_KEY : \"${SERVER_AUTH}\", DEBUG : ${DEBUG_SWITCH} } ";
        String httpRequestCookie = _vm.getHttpRequestCookie();
        try {
            // decode it first
            httpRequestCookie = URLDecoder.decode(httpRequestCookie, "UTF-8");
            // now turn it into secure cookie
            String decoded = FileProtector.decryptStringValue(httpRequestCookie);
            // E.g. a decrypted cookie abc for page p1 in process 1234 becomes "abc 1234 p1 <random
            // long>" before encryption.
            String encrypted = FileProtector.encryptStringValue(String.format("%s %d %s %d", decoded, android.os.Process.myPid(), this.getId(), _randomizer.nextLong()));
            httpRequestCookie = URLEncoder.encode(encrypted, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        hostConfig = hostConfig.replace("${USE_HTTP_CHANNEL}", _useHTTPChannel ? "true" : "false");
        hostConfig = hostConfig.replace("${SERVER_SCHEME}", _useHTTPS ? "https" : "http");
        hostConfig = hostConfig.replace("${SERVER_PORT}", String.valueOf(ConnectivitySelector.getHTTPListeningPort())).replace("${SERVER_AUTH}", httpRequestCookie);
        hostConfig = hostConfig.replace("${DEBUG_SWITCH}", _isJSDebugEnabled ? "true" : "false");

        // Stored for the first-page URL in loadPage, and only in SSL builds.
        if (CompilationConfiguration.shouldUseSSLrequestsOnV2()) {
            _server_cookie = httpRequestCookie;
        }

        return hostConfig;
    }

    private String setHostContent() {
        return _pageContent;
    }

    @Override
    public void onLoadFinished() {
        // Rebuilds and reloads the page unless it is dying.
        if (!this._pageIsDying) {
            refresh();
        }
    }

    @Override
    public void onReturnToPage() {
        // Reapplies this page's window and action bar settings, since each loaded page sets its
        // own, and refocuses the web view.
        if (!this._pageIsDying) {
            updateStatusAndActionBar();
            mWebView.requestFocus(View.FOCUS_DOWN);
        }
    }

    public WebView getWebViewInstance() {
        return mWebView;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    // Null unless the description declared binary functions.
    public HashMap<String, ArrayList<String>> getFunctionMapping() {
        return this._functionsMapping;
    }
    
    /*
     * The case where we register callback for some special events raised by a component
     * e.g. "ApplicationPaused" events, when registered, the page before being unloaded
     * should unregister the listener.
     * @return return true in case the previous listener unregistered with the given event
     */
    
    public boolean addRegisteredListenerUnique(String eventName, Object listener) {
        // Returns unregisterListener's result for the previous entry, which is false when there
        // was none; a dying page stores nothing and returns true. The previous listener is
        // unregistered even when it is the same object as the new one, which is then stored again.
        boolean lResult = true;
        if (!this._pageIsDying) {
            if (_registeredEventsUnique == null) {
                _registeredEventsUnique = new HashMap<String, Object>();
            }
            // a listener already registered under the same event is unregistered first
            Object lPreviousObject = _registeredEventsUnique.get(eventName);
            lResult = unregisterListener(lPreviousObject);
            Timber.d("page " + this.getId() + " has now registered a listener...");
            _registeredEventsUnique.put(eventName, listener);
        }
        return lResult;
    }
    
    
    /*
     * The case where we register callback for some special events raised by a component
     * e.g. "onScreenRotation" events,  the events is transfered from native to JS on top of 
     * _registeredEvents collection.
     */
    public void addRegisteredListener(String eventName, Object listener) {
        // Overwrites an entry with the same name; a different old listener is unregistered first.
        if (!this._pageIsDying) {
            if (_registeredEvents == null) {
                _registeredEvents = new HashMap<String, Object>();
            }
            Object lPrevious = _registeredEvents.get(eventName);
            if (lPrevious != null && lPrevious != listener) {
                unregisterListener(lPrevious);
            }
            Timber.d("page " + this.getId() + " has now registered a listener...");
            _registeredEvents.put(eventName, listener);
        }
    }
    
    // Unregisters by type: receivers from the VM's context, and location, device and
    // application-state managers through their own methods. A BackEventManager is only logged but
    // still reported as true; null or any other type gives false.
    public boolean unregisterListener(Object pListener) {
        boolean lResult = false;
        if (pListener != null) {
            if (pListener instanceof BroadcastReceiver) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered with that context, and nothing here catches it.
                VirtualMachine.getVMExecutionContext().getContext().unregisterReceiver((BroadcastReceiver) pListener);
                Timber.d("page " + this.getId() + ", removing registered BroadcastReceiver...");
                lResult = true;
            } else if (pListener instanceof LocationUpdaterV2) {
                ((LocationUpdaterV2) pListener).unregisterLocationUpdates();
                Timber.d("page " + this.getId() + ", removing registered LocationUpdaterV2...");
                lResult = true;
            } else if (pListener instanceof DeviceEventsManager) {
                ((DeviceEventsManager) pListener).unregister();
                Timber.d("page " + this.getId() + ", removing registered DeviceEventsManager...");
                lResult = true;
            } else if (pListener instanceof ApplicationStateManager) {
                ((ApplicationStateManager) pListener).unregister();
                Timber.d("page " + this.getId() + ", removing registered ApplicationStateManager...");
                lResult = true;
            } else if (pListener instanceof BackEventManager) {
                Timber.d("page " + this.getId() + ", removing registered BackEventManager...");
                lResult = true;
            } 
        }
        return lResult;
    }
    
    @Override
    public void cleanUpIfPossible() {
        // The parent clean-up runs first. The web view teardown is posted 800 ms later on a
        // handler for the calling thread, which must have a Looper.
        super.cleanUpIfPossible();
        // the webview clean up is delayed so the webview is not torn down while still in use
        Handler lHandler = new Handler();
        lHandler.postDelayed(new CleanUpWebViewRunnable(this), 800L);

        // clean up non cached temporarily copied files
        Timber.d("Deleting temp cache file: " + FileSystemLocations.getImageTempCacheFolderPath() + this.getId() + " ...");
        // Deletes this page's temporary copied files, keyed by page id.
        NonCachedResourcesHelper lNonCachedHelperDelete = new NonCachedResourcesHelper();
        lNonCachedHelperDelete.deleteTempCachedDir(this.getId());

        // Unique listeners are released by type, as in unregisterListener, and the map is then
        // dropped, so later backPressed and pause/resume lookups find nothing.
        if (null != _registeredEventsUnique) {
            Iterator<Object> lIterForUnique = _registeredEventsUnique.values().iterator();
            while(lIterForUnique.hasNext() ){
                Object lObj = lIterForUnique.next();
                if (lObj instanceof BroadcastReceiver) {
                    VirtualMachine.getVMExecutionContext().getContext().unregisterReceiver((BroadcastReceiver) lObj);
                    Timber.d("page " + this.getId() + " is closing, removing registered BroadcastReceiver...");
                } else if (lObj instanceof LocationUpdaterV2) {
                    ((LocationUpdaterV2) lObj).unregisterLocationUpdates();
                    Timber.d("page " + this.getId() + " is closing, removing registered LocationUpdaterV2...");
                } else if (lObj instanceof DeviceEventsManager) {
                    ((DeviceEventsManager) lObj).unregister();
                    Timber.d("page " + this.getId() + " is closing, removing registered DeviceEventsManager...");
                } else if (lObj instanceof ApplicationStateManager) {
                    ((ApplicationStateManager) lObj).unregister();
                    Timber.d("page " + this.getId() + " is closing, removing registered ApplicationStateManager...");
                } else if (lObj instanceof BackEventManager) {
                    Timber.d("page " + this.getId() + " is closing, removing registered BackEventManager...");
                }
            }
            _registeredEventsUnique.clear();
            _registeredEventsUnique = null;
        }

        // The second map is released the same way; it has no BackEventManager branch, and the map
        // is set to null afterwards.
        if (null != _registeredEvents) {
            Iterator<Object> lIter = _registeredEvents.values().iterator();

            while (lIter.hasNext()) {
                Object lObj = lIter.next();
                if (lObj instanceof BroadcastReceiver) {
                    VirtualMachine.getVMExecutionContext().getContext().unregisterReceiver((BroadcastReceiver) lObj);
                    Timber.d("page " + this.getId() + " is closing, removing registered BroadcastReceiver...");
                } else if (lObj instanceof LocationUpdaterV2) {
                    ((LocationUpdaterV2) lObj).unregisterLocationUpdates();
                    Timber.d("page " + this.getId() + " is closing, removing registered LocationUpdaterV2...");
                } else if (lObj instanceof DeviceEventsManager) {
                    ((DeviceEventsManager) lObj).unregister();
                    Timber.d("page " + this.getId() + " is closing, removing registered DeviceEventsManager...");
                } else if (lObj instanceof ApplicationStateManager) {
                    ((ApplicationStateManager) lObj).unregister();
                    Timber.d("page " + this.getId() + " is closing, removing registered ApplicationStateManager...");
                }
            }

            _registeredEvents.clear();
            _registeredEvents = null;
        }
    }

    @Override
    public CompiledAction resolveAction(String pNativeMethodName) {

        // Names starting with cgo:, in any case, resolve through the parent; any other name runs
        // in the page as window.<name> and null is returned, e.g. onSaved(1) loads
        // javascript:window.onSaved(1). A dying page does neither and returns null.
        CompiledAction lCompiledAction = null;
        if (!this._pageIsDying) {
            if (StringUtils.startsWithIgnoreCase(pNativeMethodName, "cgo:")) {
                lCompiledAction = super.resolveAction(pNativeMethodName);
            } else {
                // execute page command
                Timber.d(String.format("executing page command as callback[javascript:window.%s]", pNativeMethodName));
                mWebView.loadUrl("javascript:window." + pNativeMethodName);

            }
        }

        return lCompiledAction;
    }

    /*
     * Allow user to hide status bar and navigation bar ( to provide more
     * viewing area for webview )
     */
    private void updateStatusAndActionBar() {
        // FLAG_FULLSCREEN is set or cleared and the action bar shown or hidden on every call, so
        // the window matches this page. If the activity has no action bar, the resulting
        // NullPointerException is logged and the size refresh below is skipped.
        try {
            if (!(this._context instanceof Activity)) {
                Timber.d("Cannot cast available context instance (_context) to SherlockFragmentActivity. Actual type of _context: %s.", this._context.getClass());
            } else {
                Activity activity = (Activity) this._context;

                if (_shouldHideStatusBar) {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    activity.getWindow().setAttributes(attrs);
                } else {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    activity.getWindow().setAttributes(attrs);
                }

                if (_shouldHideNavigationBar) {
                    ActionBar lActionbar = activity.getActionBar();
                    lActionbar.hide();
                    activity.invalidateOptionsMenu();
                } else {
                    ActionBar lActionbar = activity.getActionBar();
                    lActionbar.show();
                    activity.invalidateOptionsMenu();
                }

                // Refreshes the cached page size after the bars change.
                getHeight();
                getWidth();
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
    }

    private String insertStandartContentBaseURI(String htmlData) {
        if (htmlData != null) {
            try {
                htmlData = htmlData.replace("${^^|STANDARTCONTENTSBASEURI|^^}", getStandartContentBaseURI());
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
        return htmlData;
    }

    private String getStandartContentBaseURI() {
        String baseURI = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= HTMLHostPage.SDK_VERSION_TO_BYPASS_CONTENT_PROVIDER) {
                baseURI = this._ssl_request_url + "/";
            } else {
                baseURI = getBaseContextUri(GlobalApplicationContext.getGlobalApplicationContext());
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
        return baseURI;
    }

    private String insertDynamicContentBaseURI(String htmlData) {
        if (htmlData != null) {
            try {
                htmlData = htmlData.replace("${^^|DYNAMICCONTENTSBASEURI|^^}", getDynamicContentBaseURI());
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
        return htmlData;
    }

    private String getDynamicContentBaseURI() {
        String baseURI = "";
        try {
            if (android.os.Build.VERSION.SDK_INT >= HTMLHostPage.SDK_VERSION_TO_BYPASS_CONTENT_PROVIDER) {
                baseURI = "<base href=\"" + this._ssl_request_url + "/" + this._applicationId + "/\" target=\"_blank\">";
            } else {
                baseURI = "<base href=\"" + getBaseContextUri(GlobalApplicationContext.getGlobalApplicationContext()) + this._applicationId + "/\" target=\"_blank\">";
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
        return baseURI;
    }

    // The remote debug script is inserted only into the main page when the build enables it;
    // otherwise the placeholder is removed.
    private String insertWeinreDebugInclude(String htmlData,boolean lDebugPage) {
        if (htmlData != null) {
            try {
                if (CompilationConfiguration.shouldUseWeinreDebugOnV2() && !lDebugPage) {
                    htmlData = htmlData.replace("${^^|WEINREDEBUGINCLUDE|^^}", "<script src=\"http://10.0.2.2:8081/target/target-script-min.js#anonymous\"></script>");
                } else {
                    htmlData = htmlData.replace("${^^|WEINREDEBUGINCLUDE|^^}", "");
                }
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
        return htmlData;
    }

    // When enabled, it points both base URI placeholders of the main page at a content URI for the
    // app's resources before the standard base URI steps run, so those steps find nothing to
    // replace; otherwise it only clears its own placeholders.
    private String insertJSHyBuggerDebugInclude(String htmlData,boolean lDebugPage) {
        if (htmlData != null) {
            try {
                if (CompilationConfiguration.shouldUseJSHyBuggerDebugOnV2() && !lDebugPage) {
                    htmlData = htmlData.replace("${^^|JSHYBUGGERDEBUGINCLUDE|^^}", "");
                    htmlData = htmlData.replace("${^^|JSHYBUGGERBASEURI|^^}", "content://jsHybugger.org/");
                    htmlData = htmlData.replace("${^^|DYNAMICCONTENTSBASEURI|^^}", "content://jsHybugger.org/file:///data/data/gr.selvoro.citrongo.enterprise.client/files/resources/");
                    htmlData = htmlData.replace("${^^|STANDARTCONTENTSBASEURI|^^}", "content://jsHybugger.org/file:///data/data/gr.selvoro.citrongo.enterprise.client/files/resources/");
                } else {
                    htmlData = htmlData.replace("${^^|JSHYBUGGERDEBUGINCLUDE|^^}", "");
                    htmlData = htmlData.replace("${^^|JSHYBUGGERBASEURI|^^}", "");
                }
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
        return htmlData;
    }

    private String insertAdditionalScriptOnBlackBerry(String htmlData) {
        if (htmlData != null) {
            try {
                String includedBlackBerryPlatformCorrectionScript = "";

                // The correction placeholder is always replaced with an empty string.
                htmlData = htmlData.replace("${^^|BLACKBERRYPLATFORMCORRECTIONSCRIPT|^^}", includedBlackBerryPlatformCorrectionScript);
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
        return htmlData;
    }

    // Once the view has been measured, returns its height and refreshes both cached dimensions;
    // while the measured height is still 0 it returns the last cached height; with no view it
    // resets the height and returns 0.
    public int getHeight() {
        int lViewHeight = 0;

        if (null == _pageView) {
            _height = 0;
            lViewHeight = _height;
        } else if (_pageView.getMeasuredHeight() == 0) {
            lViewHeight = _height;
        } else {
            _height = _pageView.getMeasuredHeight();
            _width = _pageView.getMeasuredWidth();
            Timber.d("DimensionManager width: " + _width + " height: " + _height);
            lViewHeight = _height;
        }

        return lViewHeight;
    }

    // Mirror of getHeight for the width; both refresh the cached pair together.
    public int getWidth() {
        int lViewWidth = 0;

        if (null == _pageView) {
            _width = 0;
            lViewWidth = _width;
        } else if (_pageView.getMeasuredWidth() == 0) {
            lViewWidth = _width;
        } else {
            _width = _pageView.getMeasuredWidth();
            _height = _pageView.getMeasuredHeight();
            Timber.d("DimensionManager width: " + _width + " height: " + _height);
            lViewWidth = _width;
        }
        return lViewWidth;
    }

    /*
     * returns true in case a back event manager received hence the back event
     * in not propagated to the page which will be switched back too... this
     * implementation will receive a literal Javascript and will execute it.
     */

    @Override
    public boolean backPressed() {
        // Only the current page reacts. When a BackEventManager stored under "backEvent"
        // has a callback, the callback runs and true reports the event as consumed.
        boolean lResult = false;

        // The current page's id must be non-null. Anything other than a BackEventManager stored
        // under backEvent throws ClassCastException; a missing entry or a null callback returns
        // false, so normal back handling continues.
        if (VirtualMachine.getVMExecutionContext().getCurrentPage().getId().equals(this.getId())) {
            if (_registeredEventsUnique != null) {
                Object lObjInstance = _registeredEventsUnique.get("backEvent");
                if (lObjInstance != null) {
                    BackEventManager lManager = (BackEventManager) lObjInstance;
                    if (lManager != null && lManager.getJSCallback() != null) {
                        Timber.d("backPressed was called");
                        executeJavascipt(lManager.getJSCallback());
                        lResult = true;
                    }
                }
            }
        }

        return lResult;
    }

    // Same lookup and callback as backPressed(), but the result is pHardwareBack: with false the
    // callback still runs, yet the event is reported as not consumed.
    public boolean backPressed(boolean pHardwareBack) {
        boolean lResult = false;

        if (VirtualMachine.getVMExecutionContext().getCurrentPage().getId().equals(this.getId())) {
            if (_registeredEventsUnique != null) {
                Object lObjInstance = _registeredEventsUnique.get("backEvent");
                if (lObjInstance != null) {
                    BackEventManager lManager = (BackEventManager) lObjInstance;
                    if (lManager != null && lManager.getJSCallback() != null) {
                        Timber.d("backPressed was called");
                        executeJavascipt(lManager.getJSCallback());
                        lResult = pHardwareBack;
                    }
                }
            }
        }

        return lResult;
    }

    /* Activate on Pause javacript callback scenario */
    public void onApplicationPause() {
        // Runs only for the current page, when ApplicationPauseResumeManager allows the event and
        // an ApplicationStateManager is stored under "ApplicationPaused". The callback is wrapped as an immediately
        // called expression, so it must evaluate to a function.
        if (!this._pageIsDying) {
            if (VirtualMachine.getVMExecutionContext().getCurrentPage().getId().equals(this.getId())) {
                // allow call onPause in case there is a receiver registered on top of the page
                if (ApplicationPauseResumeManager._isValidPauseResumeEvent && _registeredEventsUnique != null) {
                    Object lObjInstance = _registeredEventsUnique.get("ApplicationPaused");
                    if (lObjInstance != null) {
                        ApplicationStateManager lManager = (ApplicationStateManager) lObjInstance;
                        if (lManager != null && lManager.getApplicationPauseCallback() != null) {
                            Timber.d("OnPause was called");
                            // something like: e.g. ("window.foo")();
                            String jsRunnable = String.format("(%s)();", lManager.getApplicationPauseCallback());
                            executeJavascipt(jsRunnable);
                        }
                    }
                }
            }
        }
    }

    /* Activate on Resume javacript callback scenario */
    public void onApplicationResume() {
        // Mirror of onApplicationPause for the ApplicationResumed entry and its resume callback,
        // with the same dying, current-page and validity checks.
        if (!this._pageIsDying) {
            if (VirtualMachine.getVMExecutionContext().getCurrentPage().getId().equals(this.getId())) {
                // allow call onResume in case there is a receiver registered on top of the page
                if (ApplicationPauseResumeManager._isValidPauseResumeEvent && _registeredEventsUnique != null) {
                    Object lObjInstance = _registeredEventsUnique.get("ApplicationResumed");
                    if (lObjInstance != null) {
                        ApplicationStateManager lManager = (ApplicationStateManager) lObjInstance;
                        if (lManager != null && lManager.getApplicationResumeCallback() != null) {
                            Timber.d("OnResume was called");
                            // something like: e.g. ("window.foo")();
                            String jsRunnable = String.format("(%s)();", lManager.getApplicationResumeCallback());
                            executeJavascipt(jsRunnable);
                        }
                    }
                }
            }
        }
    }

    /* used to execute javascript when registered receivers are listening to system events */
    private void executeJavascipt(String pCallback) {
        // Runs the script by loading a javascript: URL; mWebView must still exist, so this only
        // works before CleanUpWebViewRunnable has run.
        Timber.d(String.format("executing page command as callback[javascript:%s]", pCallback));
        mWebView.loadUrl("javascript:" + pCallback);
    }

    // Gates the extra storage settings in createView.
    private boolean         jsDebugClientEnabled       = false;
    private long            _webview_start_load        = 0L;

    // Read and written only through the synchronized accessors, so it is guarded by this object's
    // lock.
    private boolean         _isVisible                 = false;

     
    // The check and the set happen under one lock, so the page is switched in at most once until
    // the flag is cleared; that needs a VM with a current page and a build that switches pages
    // after loading.
    private synchronized void showThisPageIfNotVisible() {
        if (!this._pageIsDying) {
            // show this page in the view flipper if it was not shown already
            if (_vm != null && _vm.getCurrentPage() != null && CompilationConfiguration.shouldPerformPageSwichingAfterPageLoaded() && !isVisible()) {
                isVisible(true);
                _vm.showNextPageInViewFlipper(this);
            }
        }
    }

    public synchronized boolean isVisible() {
        return _isVisible;
    }

    public synchronized void isVisible(boolean pIsVisible) {
        _isVisible = pIsVisible;
    }

    // Application events registered from a page are kept and released with the page's listeners.
    public void addRegisteredAppEvent(String eventName, Object listener) {
        addRegisteredListener(eventName, listener);
    }

    // One callback per event name; a later call replaces it.
    public void addEventInfoWithCallback(String pEventInfo, String pJSCallback) {
        if (null == this._eventInfoWithCallbacks) {
            this._eventInfoWithCallbacks = new HashMap<String, String>();
        }
        this._eventInfoWithCallbacks.put(pEventInfo, pJSCallback);
    }

    public String getCallbackForEventInfo(String pEventInfoName) {
        String lCallback = null;
        if (null != this._eventInfoWithCallbacks) {
            lCallback = this._eventInfoWithCallbacks.get(pEventInfoName);
        }
        return lCallback;
    }

    // Removes the callback and releases any listener stored under the same name in both maps;
    // unregisterListener ignores a null lookup.
    public void removeEventInfo(String pEventInfoName) {
        if (null != this._eventInfoWithCallbacks) {
            this._eventInfoWithCallbacks.remove(pEventInfoName);
        }
        /* make sure all event collectors are removed */
        if (null != this._registeredEvents) {
            Object lObj = this._registeredEvents.get(pEventInfoName);
            this.unregisterListener(lObj);
            this._registeredEvents.remove(pEventInfoName);
        }
        
        if (null != this._registeredEventsUnique) {
            Object lObj = this._registeredEventsUnique.get(pEventInfoName);
            this.unregisterListener(lObj);
            this._registeredEventsUnique.remove(pEventInfoName);
        }
        
    }
}
