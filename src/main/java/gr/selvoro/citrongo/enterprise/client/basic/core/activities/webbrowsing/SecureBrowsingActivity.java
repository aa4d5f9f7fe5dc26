package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.splunk.mint.Mint;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate.ClientCertificate;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate.ClientCertificateWebView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.Bookmarks;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.History;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.WebViewProxySettings;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.AuthenticationParameters;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.ClientCertificateWebViewHttpApi;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.SecureData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import timber.log.Timber;

/**
 * Acts as both MyWebView listeners so the toolbar can be hidden and shown from its callbacks.
 * Every other listener is an inner class that reads and writes this activity's fields directly, so
 * the activity and its inner classes share one set of state.
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class SecureBrowsingActivity extends Activity implements MyWebView.OnBottomReachedListener,
        MyWebView.OnTopReachedListener {

    private static final String TAG = "SecureBrowsingActivity";
    // Boxed. It is filled from EmailUrlPolicyHelper in extractStartupSettings and unboxed in
    // onCreate and loadUrl, so those reads rely on extractStartupSettings having run first.
    private Boolean mBlockUrls;

    // Comes from the OPEN_SECURE_BROWSER_WITH_SIG_POLICY extra and is false when that extra is
    // absent. Together with mBlockUrls and sigPolicyEnable it picks the tunnel settings, and it
    // decides whether onCreate only shows the block-URL error dialog.
    private Boolean openSecureBrowserWithSigPolicy;

    // Reassigned by the SSHTunneling constructor and, before Honeycomb, by isClientCertNeeded, so
    // code always reaches the view through this field.
    private MyWebView mWebView;
    private EditText mTypeUrl;
    private ProgressBar mProgressBar;
    // URL the activity last chose to load. It starts empty and is set from extras, the address
    // bar, navigation results and intercepted links, with fixUrl applied on most paths.
    private String mUrl = "";
    private LinearLayout mBrowserToolbar;

    // SSH server port: the SSH_PORT extra (22 when absent) or the sig policy port.
    private int mSshPort;
    private String mSshUsername = null;
    private String mSshPassword = null;
    private String mSshServerAddress;
    // Port on mProxyServerAddress that the local forward reaches. It is 14530 when neither the
    // extra, the sig policy nor SSH_TUNNEL_PORT gives a positive value.
    private int mProxyPort;
    private String mProxyServerAddress;
    private ImageView mGoBack;
    private ImageView mGoForward;
    private ImageView mAddBookmark;

    private boolean mShowAddressBar = false;
    private String mServerBookmarksFile;
    private boolean mServerBookmarksAvailable;
    private boolean mShowHistoryTab;
    private boolean mAllowUserBookmarks;
    // Becomes true in initialiseWebviewToolbar when user bookmarks are allowed or a non-empty
    // server bookmarks file exists. It is passed to NavigationBrowserActivity as bookmarksTab.
    private boolean mBookmarksTab = false;

    private Context mContext = this;
    // The one current tunnel task. An AsyncTask can be executed only once, so each reconnect
    // closes the old one and creates a new instance. It is null before onCreate starts it, when
    // onCreate shows the block dialog instead, and after cleanupSecureBrowser.
    private SSHTunneling mSshTunneling;
    // Set true in onCreate. It gates the proxy reset in cleanupSecureBrowser and the direct-load
    // branch in OptionsClickListener.
    private boolean mShouldUseProxy;

    // Filled by RetrieveData.onPreExecute from the client-certificate API. shouldInterceptRequest
    // uses its socket factory for HTTPS subresources, so it exists only once a certificate page
    // load has started.
    private SSLContext mSslContext;
    private int mLocalPortToForward = 3128;
    // True from SSHTunneling.onPreExecute until its onPostExecute, so link clicks during a
    // connection attempt do not start a second tunnel.
    private boolean mIsConnecting = false;
    // When true, page loading goes through RetrieveData and subresource loading through
    // shouldInterceptRequest. It is set by isClientCertNeeded and updateOutput.
    private boolean mClientCertificateRequired = false;
    private ClientCertificateWebViewHttpApi mClientCertHttpApi;

    private String mCertificatePath;
    private String mCertificatePassword;
    // Credentials string returned by the last download. While it is null, RetrieveData seeds the
    // API with typed or session credentials. shouldInterceptRequest Base64-encodes it into a Basic
    // header when it retries a request.
    private String mUserAndPass;
    // Set from the HTTP auth dialog. These credentials are preferred over SessionData when
    // RetrieveData seeds credentials, but only when both are non-null.
    private String mUsername = null;
    private String mPassword = null;
    private String mAppId;

    // Device type from SessionData, sent as the User-Agent on authenticated subresource retries.
    private String mSessiondata;
    // Request codes for startActivityForResult, matched in onActivityResult.
    private static final int GOTO_NAVIGATION = 0;
    private static final int GOTO_ADDBOOKMARK = 1;
    // Data value a download returns when the page needs no client certificate. updateOutput then
    // loads the URL normally instead of rendering the value as HTML.
    private static final String NO_AUTHENTICATION_REQUIRED = "noAuth";

    // Intent extra keys read by extractStartupSettings. The SHOW_ and ALLOW_ settings arrive as
    // string extras and are parsed as booleans.
    public static final String URL = "securebrowser.mUrl";
    public static final String PROXY_PORT = "securebrowser.proxy.port";
    public static final String SSH_PORT = "securebrowser.ssh.port";
    public static final String SSH_SERVER_OVERRIDE = "securebrowser.ssh.server";
    public static final String CERTIFICATE_PATH = "securebrowser.certificate.path";
    public static final String CERTIFICATE_PWD = "securebrowser.certificate.pwd";

    public static final String ALLOW_USER_BOOKMARKS = "securebrowser.settings.allowuserbookmarks";
    public static final String ALLOW_SERVER_BOOKMARKS = "securebrowser.settings.allowserverbookmarks";

    public static final String SHOW_ADDRESS_BAR = "securebrowser.settings.showaddressbar";
    public static final String SHOW_HISTORY = "securebrowser.settings.showhistory";
    public static final String SERVER_BOOKMARKS_FILE = "securebrowser.settings.defaultbookmarksurl";
    public static final String SECURE_BROWSER_APPID = "securebrowser.application.id";

    public static final String SSH_TUNNEL_HOST = "securebrowser.ssh.tunnel.host";
    public static final String SSH_TUNNEL_PORT = "securebrowser.ssh.tunnel.port";

    // When these two extras are absent or empty, onCreate takes the user name and password from
    // SessionData.
    public static final String SSH_USERNAME_FROM_IRIS = "securebrowser.ssh.username.from.iris";
    public static final String SSH_PASSWORD_FROM_IRIS = "securebrowser.ssh.password.from.iris";

    /**
     * Used to hold SSH public certificate passed in as an intent extra.
     */
    public static final String SSH_PUBLIC_CERTIFICATE = "securebrowser.ssh.public.certificate";
    private String mSshPublicCertificate;

    /**
     * Used to hold SSH private certificate passed in as an intent extra.
     */
    public static final String SSH_PRIVATE_CERTIFICATE = "securebrowser.ssh.private.certificate";
    private String mSshPrivateCertificate;

    // When BLOCK_URL is present, it replaces the URL extra, and OPEN_ADDRESS_BAR is read as a real
    // boolean extra rather than a string.
    public static final String BLOCK_URL = "BlockUrl";
    public static final String OPEN_ADDRESS_BAR = "openAddressBar";
    public static final String OPEN_SECURE_BROWSER_WITH_SIG_POLICY = "openSecureBrowserWithSigPolicy";
    // Whether the sig policy is enabled, read from EmailUrlPolicyHelper. It stays false until
    // extractStartupSettings runs.
    private Boolean sigPolicyEnable = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The intent is read only when resultCode is RESULT_OK. A navigation result loads the
        // picked page and marks the star without checking Bookmarks. A bookmark result marks the
        // star and rebuilds the phone menu.
        switch (requestCode) {
            case GOTO_NAVIGATION:
                if (resultCode == SecureBrowsingActivity.RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    // The navigation screen returns the chosen page under the pagename key. It is
                    // loaded directly, without fixUrl or a tunnel check.
                    mUrl = extras.getString("pagename");
                    mWebView.loadUrl(mUrl);
                    mAddBookmark.setImageResource(R.drawable.rating_important);
                    mProgressBar.setProgress(0);
                    mTypeUrl.setText(mUrl);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        mTypeUrl.setTextColor(Color.BLACK);
                    }
                }
                break;
            case GOTO_ADDBOOKMARK:
                if (resultCode == SecureBrowsingActivity.RESULT_OK) {
                    mAddBookmark.setImageResource(R.drawable.rating_important);
                    menuInvalidation();
                }
                break;
            default:
                break;
        }
    }

    private boolean isLocalhost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ButtonWebviewOnClickListener buttonListener = new ButtonWebviewOnClickListener();
        // Window features must be requested before setContentView, so requestFeature comes first
        // and setFeatureInt follows the layout.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.abs_secure_browser_custom_view);
        // The custom action bar view has a home control that shares the toolbar listener, which
        // cleans up and finishes the activity.
        final View home = getActionBar().getCustomView().findViewById(R.id.home);
        home.setOnClickListener(buttonListener);
        setContentView(R.layout.securebrowsing_main_page);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        // Settings are read before anything uses them: haveServerBookmarks needs
        // mServerBookmarksFile, and the toolbar needs mUrl and mShowAddressBar.
        final Intent startupSettings = getIntent();
        if (startupSettings != null){
            extractStartupSettings(startupSettings);
        }

        mServerBookmarksAvailable = haveServerBookmarks(mServerBookmarksFile);
        mShouldUseProxy = true;
        // Fallbacks apply after extras and sig policy. Empty SSH credentials come from
        // SessionData, and an empty or loopback SSH server becomes the user's node server, so even
        // a sig policy URL of localhost is replaced.
        if (StringUtils.isEmpty(mSshUsername)) {
            mSshUsername = SessionData.getInstance().getUserName();
        }
        if (StringUtils.isEmpty(mSshPassword)) {
            mSshPassword = SessionData.getInstance().getPassword();
        }
        if (StringUtils.isEmpty(mSshServerAddress) || isLocalhost(mSshServerAddress)) {
            mSshServerAddress = SessionData.getInstance().getUserNodeServerURL();
        }
        if (TextUtils.isEmpty(mProxyServerAddress)) {
            mProxyServerAddress = "127.0.0.1";
        }
        // Repeats the extra's default for the case where no intent was read or a zero or negative
        // port was passed. For example, a PROXY_PORT of 0 becomes 14530.
        if (mProxyPort <= 0) {
            mProxyPort = 14530;
        }

        mBrowserToolbar = (LinearLayout) findViewById(R.id.browserToolbar);
        mBrowserToolbar.setVisibility(View.VISIBLE);
        initialiseWebviewToolbar(buttonListener);
        // The WebView must exist before the SSHTunneling constructor below, which casts and stores
        // it.
        initialiseWebView();
        if(!ConnectivityInfo.hasNetworkConnectivity()){
            notifyUser(getString(R.string.NO_CONNECTION_AT_ALL), Toast.LENGTH_SHORT);
        }

        // This branch runs when the sig policy is requested and URL blocking is on but the policy
        // is disabled. Only the error dialog is shown: no proxy, tunnel, download listener or
        // context menu is set up. mSshTunneling stays null, so Go and refresh do nothing.
        if (openSecureBrowserWithSigPolicy && mBlockUrls && !sigPolicyEnable) {
            addDialogMessage();

        } else {
            Timber.d("on create using proxy");
            // The proxy is set before the tunnel exists. The first page is loaded only from
            // SSHTunneling.onPostExecute, once the connection has been attempted.
            WebViewProxySettings.setProxy(mWebView.getContext(), "127.0.0.1", mLocalPortToForward, mWebView);

            if(mSshTunneling!=null){
                Timber.d("on create() _sshTunneling --> " + mSshTunneling.toString());
            }
            mSshTunneling = new SSHTunneling(mWebView, mUrl);
            Timber.d("on create() new _sshTunneling --> " + mSshTunneling.toString());
            // Parameter order matters: doInBackground reads the SSH server as params[0] and the
            // forward target as params[1].
            mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);

            mWebView.setDownloadListener(new SecureDownloadListener());
            mWebView.setOnCreateContextMenuListener(new OnCustomContextMenuListener());
        }
    }

    /**
     * Initialise the browser toolbar
     *
     * @param buttonListener listener attached to the toolbar buttons
     */
    private void initialiseWebviewToolbar(ButtonWebviewOnClickListener buttonListener) {

        // Tablets show back, forward and refresh buttons plus optional bookmark controls. Phones
        // use the options menu instead. The bookmarks button appears when either bookmarks or
        // history are enabled, since both open the same navigation screen.
        mGoBack = (ImageView) findViewById(R.id.go_back);
        mGoForward = (ImageView) findViewById(R.id.go_forward);
        final ImageView refreshPageButton = (ImageView) findViewById(R.id.refresh_page);
        mAddBookmark = (ImageView) findViewById(R.id.add_bookmark);
        final ImageView bookmarksButton = (ImageView) findViewById(R.id.bookmarks);
        final ImageView urlSeparator = (ImageView) findViewById(R.id.url_seperator);
        final ImageView bookmarksSeparator = (ImageView) findViewById(R.id.bookmarks_seperator);

        mTypeUrl = (EditText) findViewById(R.id.type_url);
        final Button goButton = (Button) findViewById(R.id.btn_go);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mTypeUrl.setTextColor(Color.BLACK);
        }


        // mUrl must already hold the startup URL, so extractStartupSettings has to run before this
        // method.
        mTypeUrl.setText(mUrl);

        if (mShowAddressBar) {
            mTypeUrl.setVisibility(View.VISIBLE);
            mTypeUrl.clearFocus();
            goButton.setVisibility(View.VISIBLE);
        }
        if (mAllowUserBookmarks || mServerBookmarksAvailable) {
            mBookmarksTab = true;
        }
        if (isTabletDevice(getResources())) {
            refreshPageButton.setVisibility(View.VISIBLE);
            mGoBack.setVisibility(View.VISIBLE);
            mGoForward.setVisibility(View.VISIBLE);
            if (mShowAddressBar) {
                urlSeparator.setVisibility(View.VISIBLE);
                bookmarksSeparator.setVisibility(View.VISIBLE);
            }
            if (mAllowUserBookmarks) {
                mAddBookmark.setVisibility(View.VISIBLE);
                mAddBookmark.setImageResource(R.drawable.rating_not_important);
            }
            if (mBookmarksTab) {
                bookmarksButton.setVisibility(View.VISIBLE);
            }
            if (mShowHistoryTab) {
                bookmarksButton.setVisibility(View.VISIBLE);
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
        mAddBookmark.setImageResource(R.drawable.rating_not_important);
        goButton.setOnClickListener(buttonListener);
        mGoBack.setOnClickListener(buttonListener);
        mGoForward.setOnClickListener(buttonListener);
        refreshPageButton.setOnClickListener(buttonListener);
        mAddBookmark.setOnClickListener(buttonListener);
        bookmarksButton.setOnClickListener(buttonListener);
        mTypeUrl.setOnEditorActionListener(new TypeUrlOnEditorActionListener());

    }

    /**
     * Basic initialisation of mWebView
     *
     */
    private void initialiseWebView() {
        // Turns off saved passwords, form data and the app cache. Page events go to myWebClient
        // and progress to WebViewWebChromeClient. Zoom buttons are drawn only on devices without
        // multitouch.
        mWebView = (MyWebView) findViewById(R.id.search);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setOnBottomReachedListener(this);
        mWebView.setOnTopReachedListener(this);

        final WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportZoom(true);

        webViewSettings.setUseWideViewPort(true);

        webViewSettings.setBuiltInZoomControls(true);

        webViewSettings.setSavePassword(false);
        webViewSettings.setSaveFormData(false);

        webViewSettings.setAppCacheEnabled(false);

        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new WebViewWebChromeClient());

        final boolean supportMultiTouch = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        webViewSettings.setDisplayZoomControls(!supportMultiTouch);

    }

    /**
     *
     * @param startupSettings passed into the activity via an Intent.
     */
    private void extractStartupSettings(Intent startupSettings) {
        // Boolean settings arrive as strings, so only a case-insensitive "true" enables them;
        // absent or other text gives false. Later steps override earlier ones: BLOCK_URL replaces
        // the URL, the sig policy replaces SSH credentials, certificates and addresses, and a
        // tunnel host finally replaces the forward target and SSH server.
        mUrl = startupSettings.getStringExtra(URL) != null ? startupSettings.getStringExtra(URL) : "";

        mSshPort = startupSettings.getIntExtra(SSH_PORT, 22);
        mProxyPort = startupSettings.getIntExtra(PROXY_PORT, 14530);
        mSshServerAddress = startupSettings.getStringExtra(SSH_SERVER_OVERRIDE);

        mCertificatePath = startupSettings.getStringExtra(CERTIFICATE_PATH);
        mCertificatePassword = startupSettings.getStringExtra(CERTIFICATE_PWD);

        mShowAddressBar = (startupSettings.getStringExtra(SHOW_ADDRESS_BAR) != null)
                && Boolean.parseBoolean(startupSettings.getStringExtra(SHOW_ADDRESS_BAR));
        mShowHistoryTab = (startupSettings.getStringExtra(SHOW_HISTORY) != null)
                && Boolean.parseBoolean(startupSettings.getStringExtra(SHOW_HISTORY));
        mAllowUserBookmarks = (startupSettings.getStringExtra(ALLOW_USER_BOOKMARKS) != null)
                && Boolean.parseBoolean(startupSettings.getStringExtra(ALLOW_USER_BOOKMARKS));

        mServerBookmarksFile = startupSettings.getStringExtra(SERVER_BOOKMARKS_FILE);

        mAppId = startupSettings.getStringExtra(SECURE_BROWSER_APPID);

        mSshUsername = startupSettings.getStringExtra(SSH_USERNAME_FROM_IRIS);
        mSshPassword = startupSettings.getStringExtra(SSH_PASSWORD_FROM_IRIS);

        // Certificates arrive Base64-encoded without line wrapping. They are decoded into Strings
        // with the platform charset and later turned back into bytes for JSch.
        mSshPublicCertificate = startupSettings.getStringExtra(SSH_PUBLIC_CERTIFICATE) == null ? null :
                new String(Base64.decode(startupSettings.getStringExtra(SSH_PUBLIC_CERTIFICATE), Base64.NO_WRAP));

        mSshPrivateCertificate = startupSettings.getStringExtra(SSH_PRIVATE_CERTIFICATE) != null ?
                new String(Base64.decode(startupSettings.getStringExtra(SSH_PRIVATE_CERTIFICATE), Base64.NO_WRAP)) : null;

        String sshTunnelHost = startupSettings.getStringExtra(SSH_TUNNEL_HOST);
        String sshTunnelPort = startupSettings.getStringExtra(SSH_TUNNEL_PORT);

        if (startupSettings.hasExtra(BLOCK_URL)) {
            mUrl = startupSettings.getStringExtra(BLOCK_URL);
            mShowAddressBar  = startupSettings.getBooleanExtra(OPEN_ADDRESS_BAR, false);
        }
        sigPolicyEnable = EmailUrlPolicyHelper.get(this).getSigPolicyEnable();
        mBlockUrls = EmailUrlPolicyHelper.get(this).getBlockExternalURLS();
        openSecureBrowserWithSigPolicy = startupSettings.getBooleanExtra(OPEN_SECURE_BROWSER_WITH_SIG_POLICY, false);

        // All three flags must hold. Under the sig policy, the SSH server, port, credentials,
        // forward target and both Base64 certificates come from EmailUrlPolicyHelper.
        if (openSecureBrowserWithSigPolicy && mBlockUrls && sigPolicyEnable) {
            Timber.d("Secure browser will use SIG Policy");
            mSshPort = EmailUrlPolicyHelper.get(this).getSigPort();
            mSshUsername = EmailUrlPolicyHelper.get(this).getUName();
            mSshPassword = EmailUrlPolicyHelper.get(this).getSigPassword();
            mProxyServerAddress = EmailUrlPolicyHelper.get(this).getSigRemoteHost();
            mProxyPort = EmailUrlPolicyHelper.get(this).getSigRemotePort();
            mSshPublicCertificate = new String(Base64.decode(EmailUrlPolicyHelper.get(this).getPublicCertificate().getBytes(), Base64.NO_WRAP));
            mSshPrivateCertificate = new String(Base64.decode(EmailUrlPolicyHelper.get(this).getPrivateCertificate().getBytes(), Base64.NO_WRAP));
            mSshServerAddress = EmailUrlPolicyHelper.get(this).getSigURL();
            sshTunnelHost = EmailUrlPolicyHelper.get(this).getTunnelLocation();
            sshTunnelPort = EmailUrlPolicyHelper.get(this).getTunnelPort();
        }

        // A tunnel host sends traffic through the user's node server to that host, overriding sig
        // policy addresses. For example, a tunnel port of "8080" forwards local 3128 to that host
        // on 8080. A non-numeric port makes Integer.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(sshTunnelHost)) {

            mProxyServerAddress = sshTunnelHost;
            mSshServerAddress = SessionData.getInstance().getUserNodeServerURL();

            if (!TextUtils.isEmpty(sshTunnelPort)) {
                mProxyPort = Integer.valueOf(sshTunnelPort);
            }
        }

    }

    /**
     * Loads a url in the web view, used when client is setup correctly.
     */
    private void loadUrl() {

        mAddBookmark.setImageResource(R.drawable.rating_not_important);

        mUrl = mTypeUrl.getText().toString();
        mUrl = fixUrl(mUrl);

        if (!mBlockUrls && Bookmarks.isBookmarked(mUrl, mAppId)) {
            mAddBookmark.setImageResource(R.drawable.rating_important);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);

        mProgressBar.setProgress(0);

        // Rebuilds the phone menu so back and forward enablement matches the new history.
        invalidateOptionsMenu();
    }

    /**
     * Checks if a non-empty server bookmarks file exists
     *
     * @param serverBookmarksFile path relative to the application resources directory
     * @return true if the file has content
     */
    private boolean haveServerBookmarks(String serverBookmarksFile) {
        boolean result = false;

        if (serverBookmarksFile != null && serverBookmarksFile.trim().length() != 0) {
            String filePath = FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + serverBookmarksFile;
            File file = new File(filePath);
            // File.length returns 0 for a missing file, so a missing file and an empty file both
            // give false. A blank or null name is rejected before any path is built.
            if (file.length() > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Check if the device is a tablet device
     *
     */
    private boolean isTabletDevice(Resources resources) {
        boolean isTabletDevice = false;
        // Masks out the size bits of screenLayout. Large and xlarge count as tablets; normal and
        // small do not.
        int screenLayout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean xlargeScreen = screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean largeScreen = screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (xlargeScreen || largeScreen) {
            isTabletDevice = true;
        }
        return isTabletDevice;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Phones get the full navigation menu. Tablets already have toolbar buttons, so they get
        // only the info menu.
        if (!isTabletDevice(getResources())) {
            MenuInflater inflater = getMenuInflater();
            menu.clear();

            inflater.inflate(R.menu.secure_navigation, menu);

            // If initialiseWebView has not run yet, items are left as inflated. Back and forward
            // keep the same icon either way; only their enabled state follows the WebView history.
            if (mWebView != null) {
                if (!mAllowUserBookmarks) {
                    menu.findItem(R.id.add_bookmark).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                // The bookmarks/history entry is hidden only when history, user bookmarks and
                // server bookmarks are all unavailable.
                if (!mShowHistoryTab && !mAllowUserBookmarks && !mServerBookmarksAvailable) {
                    menu.findItem(R.id.bookmarks_history).setVisible(false);
                }
                if (mWebView.canGoBack()) {
                    menu.findItem(R.id.go_back).setIcon(R.drawable.ic_action_arrow_back);
                    menu.findItem(R.id.go_back).setEnabled(true);
                } else {
                    menu.findItem(R.id.go_back).setIcon(R.drawable.ic_action_arrow_back);
                    menu.findItem(R.id.go_back).setEnabled(false);

                }
                if (mWebView.canGoForward()) {
                    menu.findItem(R.id.go_forward).setIcon(R.drawable.ic_action_arrow_forward);
                    menu.findItem(R.id.go_forward).setEnabled(true);
                } else {
                    menu.findItem(R.id.go_forward).setIcon(R.drawable.ic_action_arrow_forward);
                    menu.findItem(R.id.go_forward).setEnabled(false);
                }
            }
        } else {
            MenuInflater inflater = getMenuInflater();
            menu.clear();
            inflater.inflate(R.menu.secure_browser_info_tablet, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, matched or not, so none is passed on to default handling.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_go_home) {
            cleanupSecureBrowser();
            finish();

        } else if (itemId == R.id.info_browser) {
            addDialog();

        } else if (itemId == R.id.go_back) {
            mWebView.goBack();

        } else if (itemId == R.id.go_forward) {
            mWebView.goForward();

        } else if (itemId == R.id.add_bookmark) {
            // Unlike the toolbar button, this starts AddBookmark without a request code, so
            // onActivityResult's GOTO_ADDBOOKMARK branch never runs for it.
            Intent intent = new Intent(getApplicationContext(), AddBookmark.class);
            mUrl = mTypeUrl.getText().toString();
            mUrl = fixUrl(mUrl);
            intent.putExtra("address", mUrl);
            intent.putExtra("appid", mAppId);
            final Bitmap bitmap = takeScreenshot(mWebView);
            if (bitmap != null) {
                /*Sends the bitmap in the bundle, converted to to bytes*/
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 50 has no effect. The thumbnail travels as
                // raw bytes under byteArray.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, bs);
                intent.putExtra("byteArray", bs.toByteArray());
            }
            startActivity(intent);

        } else if (itemId == R.id.refresh_page) {
            invalidateOptionsMenu();
            refreshPage();

        } else if (itemId == R.id.bookmarks_history) {
            // Sends the same extras as the toolbar bookmarks button. The chosen page returns
            // through onActivityResult under GOTO_NAVIGATION.
            Intent intent = new Intent(getApplicationContext(), NavigationBrowserActivity.class);
            intent.putExtra("serverBookmarksFile", mServerBookmarksFile); // load
            // server
            // bookmarks
            intent.putExtra("serverBookmarksAvailable", mServerBookmarksAvailable); // check
            // if
            // server
            // provided
            // bookmarks
            // exists

            intent.putExtra("historytab", mShowHistoryTab);
            intent.putExtra("bookmarksTab", mBookmarksTab);
            intent.putExtra("allowUserBookmarks", mAllowUserBookmarks);
            intent.putExtra("appid", mAppId);
            startActivityForResult(intent, GOTO_NAVIGATION);
        }
        return true;
    }

    /**
     * Refreshes the page, reconnecting the ssh tunnel if it is not connected
     */
    private void refreshPage() {
        // Reloads whatever is typed in the address bar, not the WebView's current page. With no
        // tunnel object, nothing loads and only the progress bar is reset.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // If SSH connection is up and exists.
        if (mSshTunneling != null && mSshTunneling.isSessionConnected()) {
            mUrl = fixUrl(mTypeUrl.getText().toString());
            mWebView.loadUrl(mUrl);
        } else if (mSshTunneling != null) {
            mUrl = fixUrl(mTypeUrl.getText().toString());
            // An AsyncTask cannot be restarted, so the old session is disconnected and a new task
            // carries the URL to load after connecting.
            mSshTunneling.close();
            mSshTunneling = new SSHTunneling(mWebView, mUrl);
            mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);
        }
        mProgressBar.setProgress(0);
    }

    /**
     * Sets protocol ahead of url if none is provided.
     *
     */
    private String fixUrl(String url) {

        if (!StringUtils.startsWithIgnoreCase(url, "http://")
                && !StringUtils.startsWithIgnoreCase(url, "https://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Get a 200x200 bitmap of the top left corner of the page
     *
     */
    @SuppressLint("NewApi")
    private Bitmap takeScreenshot(WebView webView) {
        // Draws the whole page at its intrinsic size before cropping, so a 1000 by 5000 page needs
        // about 20 MB at 4 bytes per pixel. A page narrower or shorter than 200 pixels makes the
        // crop throw. That, like any other exception, is caught and gives null, as does an empty
        // picture.
        Bitmap bitmap = null;
        try {
            final Picture picture = webView.capturePicture();
            final PictureDrawable pd = new PictureDrawable(picture);
            if (pd.getIntrinsicWidth() > 0 && pd.getIntrinsicHeight() > 0) {
                final Bitmap pageBitmap = Bitmap.createBitmap(pd.getIntrinsicWidth(), pd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(pageBitmap);
                canvas.drawPicture(pd.getPicture());
                bitmap = Bitmap.createBitmap(pageBitmap, 0, 0, 200, 200);
            }
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()){
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Enable the functionality for the image view which opens the previous
     * page
     */
    private void enableGoBack() {
        // The icon stays the same in both states of these four helpers; only the enabled flag
        // changes.
        mGoBack.setImageResource(R.drawable.ic_action_arrow_back);
        mGoBack.setEnabled(true);
    }

    /**
     * Disable the functionality for the image view which opens the previous
     * page
     */
    private void disableGoBack() {
        mGoBack.setImageResource(R.drawable.ic_action_arrow_back);
        mGoBack.setEnabled(false);
    }

    /**
     * Enable the functionality for the image view which opens the next page
     */
    private void enableGoForward() {
        mGoForward.setImageResource(R.drawable.ic_action_arrow_forward);
        mGoForward.setEnabled(true);
    }

    /**
     * Disable the functionality for the image view which opens the next page
     */
    private void disableGoForward() {
        mGoForward.setImageResource(R.drawable.ic_action_arrow_forward);
        mGoForward.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // onKeyDown consumes the back key while the WebView has history. This method therefore
        // runs only when there is nothing to go back to, and then it tears down the whole browser.
        cleanupSecureBrowser();
        finish();
    }

    /**
     * Closes the tunnel, resets the proxy and clears cache, history and cookies
     */
    private void cleanupSecureBrowser() {
        // cancel(true) interrupts a connect still in progress, and close disconnects a live
        // session. The proxy is reset only when a tunnel object existed.
        if (mSshTunneling != null) {
            mSshTunneling.cancel(true);
            mSshTunneling.close();

            mSshTunneling = null;

            if (mShouldUseProxy) {
                try {
                    WebViewProxySettings.resetProxy(mContext, mWebView);
                    Timber.d("Sucesfully reseted the proxy");
                } catch (Exception e) {
                    Timber.d("Couldnt reset proxy");
                }
            }
        }

        if (mClientCertHttpApi != null) {
            mClientCertHttpApi.terminateThread();
        }
        // clearCache(true) also removes the cache files on disk. Cookies are removed through the
        // process-wide CookieManager, so the cookies of every WebView in the app are removed.
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearSslPreferences();
        // On older platform versions, CookieSyncManager has to be created before CookieManager is
        // used.
        CookieSyncManager.createInstance(this);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Updates webview from the retrieved page content
     *
     */
    @SuppressLint("NewApi")
    private void updateOutput(String outputToSend, String url) {
        // The flag is set before loading, so shouldInterceptRequest already sees it for the page's
        // subresources. HTML is loaded with the page URL as its base, so relative links resolve
        // against it.
        url = fixUrl(url);

        if (outputToSend.equals(NO_AUTHENTICATION_REQUIRED)) {
            mClientCertificateRequired = false;
            mWebView.loadUrl(url);
        } else {
            mClientCertificateRequired = true;
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.loadDataWithBaseURL(url, outputToSend, "text/html", "utf-8", null);
        }
    }

    /**
     * Navigates back in the web view history when the back key is pressed
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // Back with history steps back in the WebView and consumes the key. Every other key, and
        // back without history, goes to default handling, which calls onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            enableGoBack();
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * If Client certificate exists attempts to load it to the webview
     *
     */
    public boolean isClientCertNeeded() throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IllegalArgumentException, IOException, ClassNotFoundException, IllegalAccessException {
        // Any path containing pfx counts, for example /certs/user.pfx. Before Honeycomb, the
        // certificate is attached to a new ClientCertificateWebView and false is returned, so the
        // caller loads directly. From Honeycomb on, the flag is set and true sends the caller to
        // RetrieveData. A non-null path without pfx leaves the flag unchanged.
        boolean result = false;
        if ((mCertificatePath != null) && mCertificatePath.contains("pfx")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mWebView = new ClientCertificateWebView(mContext);
                if (mWebView instanceof ClientCertificateWebView) {
                    mWebView.setWebViewClient(new myWebClient());
                }
                ((ClientCertificateWebView) mWebView).useCertificate(loadCertiFicate());
                mWebView.getSettings().setSavePassword(true);
            } else {
                mClientCertificateRequired = true;
                result = true;
            }
        } else if (mCertificatePath == null) {
            mClientCertificateRequired = false;
        }

        return result;
    }

    /**
     * Returns the client certificate file to be submitted to the wrappers certificate field
     *
     */
    private File getClientCertFile() {
        // The path is appended without a separator, so mCertificatePath must start with /. For
        // example, resources dir /data/res and /c.pfx give /data/res/c.pfx.
        return new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath() + mCertificatePath);
    }

    @Override
    public void onCloseNavigationBar() {
        // Hides the toolbar on MyWebView's callback; onOpenNavigationBar shows it again.
        mBrowserToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onOpenNavigationBar() {
        mBrowserToolbar.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Back and forward are both enabled and disabled here; onPageFinished only enables
            // them.
            if (!mWebView.canGoBack()) {
                disableGoBack();
            } else {
                enableGoBack();
            }
            if (!mWebView.canGoForward()) {
                disableGoForward();
            } else {
                enableGoForward();
            }
            // On tablets, the star is updated from Bookmarks using mUrl, the URL this activity
            // last chose, not the url argument. Phones rebuild the menu instead.
            if (isTabletDevice(getResources())) {
                if (!TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mAppId)) {
                    if (Bookmarks.isBookmarked(mUrl, mAppId)) {
                        mAddBookmark.setImageResource(R.drawable.rating_important);
                    } else {
                        mAddBookmark.setImageResource(R.drawable.rating_not_important);
                    }
                }
            } else {
                menuInvalidation();
            }
            mTypeUrl.setText(url);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Every certificate error cancels the load without asking the user. The toast only
            // adds a hint when the device is offline.
            if (!ConnectivityInfo.hasNetworkConnectivity()) {
                notifyUser(getString(R.string.NO_CONNECTION_AT_ALL), Toast.LENGTH_SHORT);
            }

            Timber.d("onReceivedSslError:" + error.toString());
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Every finished URL is recorded in History under mAppId.
            History.addHistoryLink(url, mAppId);
            mProgressBar.setVisibility(View.GONE);
            mWebView.requestFocus(View.FOCUS_DOWN);
            mTypeUrl.clearFocus();

            if (mWebView.canGoBack()) {
                enableGoBack();
            }
            if (mWebView.canGoForward()) {
                enableGoForward();
            }

            if (isTabletDevice(getResources())) {
                if (!TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mAppId)) {
                    if (Bookmarks.isBookmarked(mUrl, mAppId)) {
                        mAddBookmark.setImageResource(R.drawable.rating_important);
                    } else {
                        mAddBookmark.setImageResource(R.drawable.rating_not_important);
                    }
                }
            } else {
                menuInvalidation();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            if (mContext != null) {
                notifyUser(getString(R.string.SECURE_BROWSING_LOAD_PAGE_ERROR), Toast.LENGTH_LONG);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Always returns true, so the WebView never follows a link by itself. Offline, the
            // link is dropped with a toast. If the tunnel is down and not connecting, a new tunnel
            // is started to load this URL once connected. Otherwise, including when the tunnel is
            // null, the page goes through RetrieveData when a certificate is required, or is
            // loaded directly.
            if (!ConnectivityInfo.hasNetworkConnectivity()) {
                notifyUser(getString(R.string.NO_CONNECTION_AT_ALL), Toast.LENGTH_SHORT);
            } else {

                if ((mSshTunneling != null) && !mSshTunneling.isSessionConnected() && (mIsConnecting == false)) {
                    Timber.d("mSession is not running");
                    // A new task is started only when the old one is no longer running. While it
                    // runs, the click is ignored.
                    if (mSshTunneling.getStatus() != AsyncTask.Status.RUNNING) {
                        Timber.d("mSession is already trying to connect");
                        mSshTunneling = new SSHTunneling(mWebView, url);
                        mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);
                    }

                } else {
                    if (mClientCertificateRequired) {
                        Timber.d("shouldOverrideUrlLoading:client certificate required:" + url);
                        final RetrieveData getData = new RetrieveData(false, null, 0);
                        getData.execute(url);

                    } else {
                        url = fixUrl(url);
                        mUrl = url;
                        mTypeUrl.setText(mUrl);
                        view.loadUrl(url);
                    }
                    Timber.d("shouldOverrideUrlLoading is running");
                }
            }
            return true;
        }

        /**
         * Displays a dialog to allow for entering the username and password
         *
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm) {

            Timber.d("onReceivedHttpAuthRequest() host[" + host + "] realm[" + realm + "]");

            // Saved credentials are reused only when the handler allows it; otherwise a dialog
            // asks for them. Names typed there are also kept in mUsername and mPassword for
            // RetrieveData.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && handler.useHttpAuthUsernamePassword()) {
                Timber.d("onReceivedHttpAuthRequest() have cached creadentials username[" + credentials[0] + "]");
                handler.proceed(credentials[0], credentials[1]);

            } else {
                final Dialog dialog = new Dialog(mContext);
                dialog.setTitle(R.string.AUTHENTICATION_REQUIRED);
                dialog.setContentView(R.layout.login_screen_secure_browser);

                final EditText username = (EditText) dialog.findViewById(R.id.input_username);
                final EditText password = (EditText) dialog.findViewById(R.id.input_password);
                final EditText domain = (EditText) dialog.findViewById(R.id.input_domain);
                // proceed takes only a user name and password, so the domain field is hidden.
                domain.setVisibility(View.GONE);

                final Button ok = (Button) dialog.findViewById(R.id.btn_ok);
                final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);

                dialog.show();

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InputMethodManager imm = (InputMethodManager) SecureBrowsingActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                        mUsername = username.getText().toString();
                        mPassword = password.getText().toString();
                        handler.proceed(mUsername, mPassword);
                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final InputMethodManager imm = (InputMethodManager) SecureBrowsingActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // Runs on a WebView worker thread. While a client certificate is required, each
            // subresource is fetched by hand; if that fetch returns null, the WebView loads the
            // resource itself.
            return mClientCertificateRequired ? getCssWebResourceResponseFromNewConnection(url) : super.shouldInterceptRequest(view, url);
        }

        @SuppressLint("NewApi")
        private WebResourceResponse getCssWebResourceResponseFromNewConnection(String urlToLoad) {

            final String encoding = "utf-8";
            String result = null;
            String contentType = null;
            InputStream inputStream = null;

            try {
                final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", mLocalPortToForward));
                URL url = new URL(urlToLoad);

                HttpURLConnection myConnection = (HttpURLConnection) url.openConnection(proxy);
                if (myConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) myConnection).setSSLSocketFactory(mSslContext.getSocketFactory());
                }

                int code = myConnection.getResponseCode();
                // A 405, 404 or 401 gets one retry on a fresh connection carrying Basic
                // credentials and the device type as User-Agent; the retry's status is not
                // checked. For example, mUserAndPass u:p gives Basic dTpw. A null mUserAndPass
                // makes the header fail, and null is returned.
                if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_FOUND || code == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                    myConnection.disconnect();
                    url = new URL(urlToLoad);
                    myConnection = (HttpURLConnection) url.openConnection(proxy);

                    if (myConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) myConnection).setSSLSocketFactory(mSslContext.getSocketFactory());
                    }

                    final String login = "Basic " + new String(Base64.encode(mUserAndPass.getBytes(), Base64.NO_WRAP));
                    myConnection.setDoInput(true);
                    myConnection.setDoOutput(true);
                    myConnection.setRequestProperty("Authorization", login);
                    myConnection.setRequestProperty("User-Agent", mSessiondata);
                }

                contentType = myConnection.getContentType();
                if (contentType != null) {
                    // Images are streamed to the WebView unread. Any other type is read fully as
                    // UTF-8 and the connection is closed. A null content type leaves both result
                    // and stream null, so a response with no type and no data is returned.
                    if (contentType.contains("image")) {
                        inputStream = myConnection.getInputStream();
                    } else {
                        final StringWriter writer = new StringWriter();
                        final InputStream in = myConnection.getInputStream();
                        try {
                            IOUtils.copy(in, writer, encoding);
                        } finally {
                            IOUtils.closeQuietly(in);
                            myConnection.disconnect();
                        }
                        result = writer.toString();
                    }
                }
            } catch (Exception ex) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    ex.printStackTrace();
                }
                return null;
            }
            return (result != null) ? getUtf8EncodedCssWebResourceResponse(new StringBufferInputStream(result), contentType, encoding)
                    : getUtf8EncodedImageWebResourceResponse(inputStream, contentType, encoding);
        }

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse getUtf8EncodedImageWebResourceResponse(InputStream data, String contentType, String encoding) {
            return new WebResourceResponse(contentType, encoding, data);
        }

        @SuppressLint("NewApi")
        private WebResourceResponse getUtf8EncodedCssWebResourceResponse(InputStream data, String contentType, String encoding) {
            return new WebResourceResponse(contentType, "utf-8", data);
        }

    }

    /**
     * Presents an information text to the user.
     */
    public void addDialog() {

        // The OK button needs no work, because an AlertDialog button closes the dialog by itself.
        new AlertDialog.Builder(this).setTitle("Info")
                .setMessage(getString(R.string.SECURE_BROWSER_INFO))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })

                .show();
    }

    // Fetches one URL through the client-certificate API over the forwarded port, either as a page
    // whose HTML goes to updateOutput or as a file download. A progress dialog covers the whole
    // run. Pages are built with false, null and 0; downloads with true, a file name and an
    // expected length.
    private class RetrieveData extends AsyncTask<String, Integer, Boolean> implements ClientCertificateWebViewHttpApi.DownloadProgress {
        SecureData mResults;
        ProgressDialog mDialog;
        String mUrl;
        boolean mIsDownload = false;
        int mFileLength = 0;
        String mNameOfFile;

        public RetrieveData(boolean isDownload, String nameOfFile, int fileLength) {
            mIsDownload = isDownload;
            mNameOfFile = nameOfFile;
            mFileLength = fileLength;
        }

        @Override
        protected void onPreExecute() {

            mDialog = new ProgressDialog((mContext));
            mDialog.setMessage((mContext).getResources().getString(R.string.LOADING_HTML_PAGE_IN_PROGRESS));

            mDialog.show();

            // Runs on the UI thread before the download, so mSessiondata and mClientCertHttpApi
            // are ready for doInBackground and for later shouldInterceptRequest calls.
            mSessiondata = SessionData.getInstance().getDeviceType();

            // Without the flag, a plain API is built. With it, the certificate file and password
            // are loaded and the SSL context is kept for subresources. If construction fails, a
            // toast is shown and mClientCertHttpApi keeps its earlier value, possibly null, which
            // makes doInBackground return false.
            if (!mClientCertificateRequired) {
                mClientCertHttpApi = new ClientCertificateWebViewHttpApi();
            } else {
                final AuthenticationParameters authParams = new AuthenticationParameters();
                try {
                    authParams.setClientCertificate(getClientCertFile());
                    authParams.setClientCertificatePassword(mCertificatePassword);
                    authParams.setCaCertificate("");
                    mClientCertHttpApi = new ClientCertificateWebViewHttpApi(authParams);
                    mSslContext = mClientCertHttpApi.returnContext();
                } catch (Exception e) {
                    if (CompilationConfiguration.isLoggingEnabled()){
                        e.printStackTrace();
                    }
                    notifyUser(getString(R.string.SECURE_BROWSING_LOAD_PAGE_ERROR), Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            Boolean result = false;
            try {
                // Credentials are seeded only until a download has returned some. Typed dialog
                // credentials win over SessionData when both fields are set.
                if (mUserAndPass == null){
                    if (mUsername != null && mPassword != null){
                        mClientCertHttpApi.setAutoFillCredentials(null, mUsername, mPassword);
                    } else {
                        SessionData sessionData = SessionData.getInstance();
                        String userName = sessionData.getUserName();
                        String password = sessionData.getPassword();
                        mClientCertHttpApi.setAutoFillCredentials(null, userName, password);
                    }

                }


                // Blocks on the network. This task is passed as the progress callback, so the API
                // reports progress through updateProgress.
                mResults = mClientCertHttpApi.download(sUrl[0], "127.0.0.1", mLocalPortToForward, mUserAndPass, mContext, mIsDownload, mNameOfFile, this, mFileLength,
                        mDialog, true);
                mUrl = sUrl[0];

                // Updates mUserAndPass with the credentials returned by the download
                if (mResults != null) {
                    // Every non-null result is handed to LocalFileIndexer with the expected
                    // length, page loads included. The returned credentials replace mUserAndPass,
                    // even when they are null.
                    LocalFileIndexer.getInstance().saveFile(mResults.getData(), mFileLength);
                    mUserAndPass = mResults.getCredentials();
                }

                // Success means data came back. A null result, null data or any exception gives
                // false.
                result = mResults != null && mResults.getData() != null;

            } catch (Exception e) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            // If the dialog was closed, it is shown again, and its message switches to downloading
            // with the reported percentage.
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
            mDialog.setMessage(getString(R.string.DOWNLOADING_PROGRESS));
            mDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Downloads only toast the outcome. Page loads hand the data to updateOutput, which
            // either loads the URL normally or renders the returned HTML.
            if (mIsDownload) {
                notifyUser(mContext.getString(result ? R.string.FILE_DOWNLOADED_NOTIFICATION_TEXT : R.string.FILE_DOWNLOAD_ERROR_NOTIFICATION_TEXT),
                        Toast.LENGTH_LONG);
            } else if (mResults != null && mResults.getData() != null) {
                updateOutput(mResults.getData(), mUrl);
            }
        }

        @Override
        public void updateProgress(final int percentage) {
            // Called by the API on the worker thread; publishProgress moves the value to
            // onProgressUpdate on the UI thread.
            publishProgress(percentage);
        }
    }

    public class OnCustomContextMenuListener implements View.OnCreateContextMenuListener {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Only link and image-link hits get a menu. Item ids 0 (Open) and 1 (Download) are
            // what OptionsClickListener checks, so the two must stay in step.
            final WebView.HitTestResult result = mWebView.getHitTestResult();
            int type = result.getType();
            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                menu.setHeaderTitle("Select action");

                int menuItemIdCounter = 0;
                MenuItem mi = menu.add(0, menuItemIdCounter, 0, "Open ");
                mi.setOnMenuItemClickListener(new OptionsClickListener());
                menuItemIdCounter++;
                mi = menu.add(0, menuItemIdCounter, 1, "Download");
                mi.setOnMenuItemClickListener(new OptionsClickListener());
            }
        }
    }

    public class OptionsClickListener implements MenuItem.OnMenuItemClickListener {

        @Override

        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            // Reads the hit test again at click time rather than keeping the value from when the
            // menu opened.
            final WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
            final int type = hitTestResult.getType();
            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                final String url = hitTestResult.getExtra();
                // Open follows the same checks as a link click in shouldOverrideUrlLoading, except
                // that it loads directly when the proxy is not in use.
                if (item.getItemId() == 0) {
                    if (!ConnectivityInfo.hasNetworkConnectivity()) {
                        notifyUser(getString(R.string.NO_CONNECTION_AT_ALL), Toast.LENGTH_SHORT);
                    } else if (!mShouldUseProxy) {
                        mWebView.loadUrl(url);
                    } else if (!(mSshTunneling.isSessionConnected()) && (mIsConnecting == false)) {
                        Timber.d("mSession is not running");
                        if (mSshTunneling.getStatus() != AsyncTask.Status.RUNNING) {
                            Timber.d("mSession is already trying to connect");
                            mSshTunneling = new SSHTunneling(mWebView, url);
                            mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);
                        }
                    } else {
                        if (mClientCertificateRequired) {
                            final RetrieveData getData = new RetrieveData(false, null, 0);
                            getData.execute(url);
                        } else {
                            mWebView.loadUrl(url);
                        }
                        Timber.d("seesion is running");
                    }
                    // Open returns true to consume the click. Download and unmatched items fall
                    // through to false, leaving the menu's default handling to run.
                    return result;
                } else if (item.getItemId() == 1) {
                    // Context-menu downloads pass an empty file name and zero length, unlike
                    // SecureDownloadListener, which supplies both.
                    final RetrieveData initiateData = new RetrieveData(true, "", 0);
                    initiateData.execute(url);
                }
            }
            return false;
        }
    }

    public class SecureDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // The guessed name is URL-decoded, so my%20file.pdf becomes my file.pdf. A content
            // length above Integer.MAX_VALUE wraps when cast to int.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            try {
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
            }
            final RetrieveData initiateData = new RetrieveData(true, filename, (int) contentLength);
            initiateData.execute(url);
        }
    }

    private class WebViewWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Feeds the 0 to 100 load progress to the toolbar bar; the code that starts a load
            // resets the bar to 0.
            mProgressBar.setProgress(newProgress);
        }

    }

    // Lets the inner WebViewClient rebuild the options menu through one named call.
    private void menuInvalidation() {
        invalidateOptionsMenu();
    }

    // Connects a JSch session on a background thread and opens the local forward to the proxy host
    // and port. Its progress messages drive the error alert on the UI thread, and onPostExecute
    // loads the pending URL once the session is up. Each instance holds its own session and URL.
    class SSHTunneling extends AsyncTask<String, String, Void> {
        private Session mSession = null;
        private String mLastErrorMessage;
        private String mUrl;

        public SSHTunneling(WebView webView, String url) {
        	Timber.d("SSHTunneling() ");
            // Writes the activity's own mWebView field rather than a task field. Every caller
            // passes mWebView, so the same view is kept.
            mWebView = (MyWebView)webView;
            mUrl = url;
        }

        protected void initSession(JSch jsch, final String sshAddress) {
            try {
            	Timber.d("SSHTunneling:connect user[" + mSshUsername + "] host[" + sshAddress + "] port[" + Integer.toString(mSshPort) + "]");
                // A session is made for each connect attempt. If getSession throws, mSession keeps
                // what it held and the error is recorded in mLastErrorMessage.
                mSession = jsch.getSession(mSshUsername, sshAddress, mSshPort);
            } catch(JSchException e) {
            	if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
                mLastErrorMessage = e.getMessage();
            }
            if (mSession != null) {
                mSession.setPassword(mSshPassword);
                /* Client version depends on whether a public certificate is provided */
                if (!TextUtils.isEmpty(mSshPublicCertificate)) {
                    mSession.setClientVersion("SSH-2.0-GLOBO_SSH_CLIENT.0.0.2");
                } else {
                    mSession.setClientVersion("SSH-2.0-GLOBO_SSH_CLIENT.0.0.1");
                }
                // MyUserInfo answers JSch's prompts with the SSH password and decides on host
                // keys.
                final UserInfo ui = new MyUserInfo(mSshPassword);
                mSession.setUserInfo(ui);
            }
        }

        protected JSch newJSchInstance() throws JSchException {
            JSch jsch = new JSch();
            // Host keys are remembered here, so a server that later presents another key is refused
            jsch.setKnownHosts(FileSystemLocations.getStoreDataDirPath() + "/known_hosts");

            String mac_c2s = "hmac-sha1";
            String mac_s2c = "hmac-sha1";
            String kex = "diffie-hellman-group1-sha1";
            String cipher_c2s = "aes256-cbc,aes192-cbc,aes128-cbc,aes128-ctr,aes192-ctr,aes256-ctr";
            String cipher_s2c = "aes256-cbc,aes192-cbc,aes128-cbc,aes128-ctr,aes192-ctr,aes256-ctr";

            // JSch.setConfig is static, so these choices apply to every JSch session in the
            // process. Key names come from string resources, and the cipher lists give the
            // preference order, most preferred first.
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_key_exchange_algorithm_setting), kex);
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_server_host_key_algorithm_setting), "ssh-rsa");
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_cipher_s2c_algorithm_setting), cipher_s2c);
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_cipher_c2s_algorithm_setting), cipher_c2s);
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_mac_c2s_algorithm_setting), mac_c2s);
            JSch.setConfig(mWebView.getContext().getString(R.string.jsch_mac_s2c_algorithm_setting), mac_s2c);

            return jsch;
        }

        @Override
        protected Void doInBackground(String... params) {
        	Timber.d("doInBackground() ");
            // Names the worker thread after the URL, so logs and thread dumps show which load it
            // serves.
            Thread.currentThread().setName("thread:" + mUrl);
            try {
                final JSch jsch = newJSchInstance();
                // This check ignores mBlockUrls. When onCreate let the tunnel start anyway, the
                // error dialog can appear while the connection goes on.
                if (openSecureBrowserWithSigPolicy && !sigPolicyEnable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDialogMessage();
                        }
                    });
                }

                final String sshAddress = params[0];
                final String proxyAddress = params[1];

                // Key authentication is added only when both certificates are non-empty. An
                // encrypted private key is unlocked with the SSH password as ASCII bytes, and an
                // unencrypted one gets an empty passphrase. The identity is named after the SSH
                // user.
                if (!StringUtils.isEmpty(mSshPrivateCertificate) && !StringUtils.isEmpty(mSshPublicCertificate)) {
                    Timber.d("Using IRIS provided certificates");
                    final byte[] prv = mSshPrivateCertificate.getBytes();
                    final byte[] pub = mSshPublicCertificate.getBytes();
                    final KeyPair keyPair = KeyPair.load(jsch, mSshPrivateCertificate.getBytes(), mSshPublicCertificate.getBytes());
                    if (keyPair.isEncrypted()) {
                        jsch.addIdentity(mSshUsername, prv, pub, mSshPassword.getBytes("ASCII"));
                    } else {
                        jsch.addIdentity(mSshUsername, prv, pub, new byte[0]);
                    }

                }

                if (link(jsch, sshAddress)) {
                    int assignedPort = 0;
                    try {
                        Timber.d("SSHTunneling:fwd localport[" + Integer.toString(mLocalPortToForward) + "] host[" + proxyAddress + "] proxyport["
                                + Integer.toString(mProxyPort) + "]");
                        // Binds mLocalPortToForward on the device to proxyAddress:mProxyPort as
                        // seen from the SSH server. If binding fails, the forward is deleted and
                        // tried once more. If that also fails, assignedPort stays 0 and the error
                        // is logged under SSH_ERROR.
                        assignedPort = mSession.setPortForwardingL(mLocalPortToForward, proxyAddress, mProxyPort);
                    } catch (final JSchException e) {
                        if (CompilationConfiguration.isLoggingEnabled()){
                            e.printStackTrace();
                        }
                        try {
                            mSession.delPortForwardingL(mLocalPortToForward);
                            assignedPort = mSession.setPortForwardingL(mLocalPortToForward, proxyAddress, mProxyPort);
                        } catch (final JSchException e2) {
                            if (CompilationConfiguration.isLoggingEnabled()){
                                e2.printStackTrace();
                            }
                            mLastErrorMessage = e.getMessage();
                            Mint.logExceptionMessage("SSH_ERROR", mLastErrorMessage, e2);
                        }
                    }

                    Timber.d("localhost:" + assignedPort + " -> " + proxyAddress + ":" + mProxyPort);
                }
            } catch (final Exception e) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
                mLastErrorMessage = e.getMessage();
                // notifyUser posts to the UI thread, so it can be called from this background
                // method.
                notifyUser(mLastErrorMessage, Toast.LENGTH_SHORT);
            }

            return null;
        }

        void showConnectionTimeoutAlert() {

            try {
                // With a last error, the message reads the connection error text, then " - ", then
                // that error. The dialog cannot be cancelled by back; OK disconnects this session.
                String errorMsg = mContext.getResources().getString(R.string.SSH_SESSION_CONNECTION_ERROR);

                if (mLastErrorMessage != null) {
                    errorMsg += " - " + mLastErrorMessage;
                }

                new AlertDialog.Builder(mContext).setMessage(errorMsg).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                close();
                            }
                        }).show();
            } catch (final Exception e) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
            }
        }

        boolean isSessionConnected() {
            // False both before any session exists and after a disconnect.
            return (mSession != null) && (mSession.isConnected());
        }

        boolean link(JSch jsch, final String sshAddress) {

            // Connecting is skipped when this task's session is already up. Offline, no attempt is
            // made and the error is set.
            if ((mSession == null) || ((mSession != null) && (!mSession.isConnected()))) {
                if (ConnectivityInfo.hasNetworkConnectivity()) {

                    // Up to three attempts, each with a fresh session and a 30000 ms timeout, so a
                    // server that never answers costs about 90 seconds. Each failure toasts its
                    // JSch message, and a success ends the loop.
                    for (int i = 0; i < 3; ++i) {
                        Timber.d("Connect attempt");
                        publishProgress("ShowBar");
                        initSession(jsch, sshAddress);
                        try {
                            final int timeout = 30000;
                            mSession.connect(timeout);
                            Timber.d("Client Version: " + mSession.getClientVersion());
                            // Errors of earlier attempts no longer apply once connected
                            mLastErrorMessage = null;
                            publishProgress("HideBar");
                            break;
                        } catch (final JSchException e) {
                            if (CompilationConfiguration.isLoggingEnabled()){
                                e.printStackTrace();
                            }
                            mLastErrorMessage = e.getMessage();
                            notifyUser(mContext.getString(R.string.SSH_SESSION_CONNECTION_ERROR_RETRYING, mLastErrorMessage), Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    mLastErrorMessage = mContext.getString(R.string.NO_CONNECTION_AT_ALL);
                }
            }

            // Any remaining error or a dead session publishes ShowAlert and returns false. For
            // example, two failures followed by a success return true, because the success cleared
            // the error.
            if ((mLastErrorMessage != null) || !isSessionConnected()) {
                publishProgress("ShowAlert");
                return false;
            }
            return true;
        }

        public void close() {
            // Does nothing when there is no session or it is already down, so cleanup and
            // reconnect paths may call it repeatedly.
            if ((mSession != null) && mSession.isConnected()) {
                mSession.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so the URL is loaded only after the
            // connection was attempted. After a failed connect nothing loads, since link has
            // already requested the alert.
            mIsConnecting = false;
            Timber.d("SSHTunneling:onPostExecute");
            if (!isSessionConnected()) {
                Timber.d("SSHTunneling:onPostExecute: failed to connect");
            } else {
                Timber.d("SSHTunneling:onPostExecute: connected...will load mUrl[" + mUrl + "]");
                if (mUrl != null) {
                    try {
                        // isClientCertNeeded decides between a plain load and a RetrieveData
                        // fetch. Any exception it throws is logged, and nothing is loaded.
                        if (!isClientCertNeeded()) {
                            mUrl = fixUrl(mUrl);
                            mWebView.loadUrl(mUrl);
                        } else {
                            Timber.d("onPostExecute: client certificate required");
                            retrieveCertEndStartConec();
                        }
                    } catch (final Exception e) {
                        if (CompilationConfiguration.isLoggingEnabled()){
                            e.printStackTrace();
                        }
                    }
                    Timber.d("Just loaded mUrl on onPostExecute");
                }

            }

        }

        private void retrieveCertEndStartConec() {
            // The flag has just been set by isClientCertNeeded on this path, so the fetch starts.
            if (mClientCertificateRequired) {
                final RetrieveData initiateData = new RetrieveData(false, null, 0);
                initiateData.execute(mUrl);
            }
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work starts, so link clicks see a connection in progress.
            mIsConnecting = true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Alerts are shown only while the device has connectivity; when offline, link's error
            // produces no dialog.
            if (ConnectivityInfo.hasNetworkConnectivity()) {
                super.onProgressUpdate(progress);
                // shows the connection error alert when requested
                Timber.d("onProgressUpdate");
                if (progress[0].equalsIgnoreCase("ShowAlert")) {
                    showConnectionTimeoutAlert();
                }
            }
        }
    }

    // Supplies JSch with the SSH password and answers its prompts. Passphrases are never given,
    // and keyboard-interactive prompts get null.
    public class MyUserInfo implements UserInfo, UIKeyboardInteractive {
        private String mUserPassword;

        public MyUserInfo(String password) {
            mUserPassword = password;
        }

        @Override
        public String getPassword() {
            Timber.d("getPassword()");
            return mUserPassword;
        }

        @Override
        public boolean promptYesNo(String message) {
            Timber.d("promptYesNo():" + message);

            try {

                StringUtils.substringBefore(
                        StringUtils.substringAfterLast(message, "fingerprint is "), "Are you sure you want to continue");
                StringUtils.containsIgnoreCase(message, "RSA key");
            } catch (final Exception e) {
                if (CompilationConfiguration.isLoggingEnabled()){
                    e.printStackTrace();
                }
            }
            // A new host's key is accepted and remembered; a key that differs from the remembered one is refused
            return !StringUtils.contains(message, "REMOTE HOST IDENTIFICATION HAS CHANGED");
        }

        @Override
        public String getPassphrase() {
            Timber.d("getPassphrase():");
            // No passphrase is offered here; encrypted keys are unlocked when the identity is
            // added in doInBackground.
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            Timber.d("promptPassphrase():" + message);
            return false;
        }

        @Override
        public boolean promptPassword(String message) {
            Timber.d("promptPassword():" + message);
            // Returning true lets JSch go on and take the password from getPassword.
            return true;
        }

        @Override
        public void showMessage(String message) {

            Timber.d("showMessage()" + message);
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {

            Timber.d("promptKeyboardInteractive():" + destination + "," + name + "," + instruction + "," + prompt);
            return null;
        }
    }

    public void addDialogMessage() {
        // Shows the block-URL error; OK only closes the dialog.
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage(getString(R.string.SECURE_BROWSER_BLOCK_URL_ERROR))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private ClientCertificate loadCertiFicate() {
        final ClientCertificate certificate = new ClientCertificate();
        // Follows the same path rule as getClientCertFile: the stored path is appended directly,
        // and the certificate carries the startup password.
        final String path = FileSystemLocations.getApplicationResourcesDirAbsolutePath() + mCertificatePath;
        certificate.setPath(path);
        certificate.setPassword(mCertificatePassword);
        return certificate;
    }

    /**
     * Shows a toast on the UI thread; unknown durations fall back to a short toast.
     */
    protected void notifyUser(final String message, int toastDuration) {
        final int duration = (toastDuration != Toast.LENGTH_LONG && toastDuration != Toast.LENGTH_SHORT)
                ? Toast.LENGTH_SHORT : toastDuration;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, duration).show();
            }
        });
    }

    private class ButtonWebviewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Home tears the browser down just as back does. Go loads the typed URL when the
            // tunnel is up and otherwise reconnects with it; with no tunnel object, nothing
            // happens.
            if (v.getId() == R.id.home) {
                cleanupSecureBrowser();
                finish();
            } else if (v.getId() == R.id.btn_go) {
                if (mSshTunneling != null && mSshTunneling.isSessionConnected()) {
                    loadUrl();
                } else if (mSshTunneling != null) {
                    mUrl = fixUrl(mTypeUrl.getText().toString());
                    mSshTunneling.close();
                    mSshTunneling = new SSHTunneling(mWebView, mUrl);
                    mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);
                }
            } else if (v.getId() == R.id.go_back) {
                // The enabled state is set before navigating; onPageStarted corrects it when the
                // new page begins.
                if (mWebView.canGoBack()) {
                    enableGoBack();
                    mWebView.goBack();
                }
            } else if (v.getId() == R.id.go_forward) {
                if (mWebView.canGoForward()) {
                    enableGoForward();
                    mWebView.goForward();
                }
            } else if (v.getId() == R.id.refresh_page) {
                refreshPage();
            } else if (v.getId() == R.id.add_bookmark) {
                final Intent intent = new Intent(getApplicationContext(), AddBookmark.class);
                mUrl = mTypeUrl.getText().toString();
                mUrl = fixUrl(mUrl);
                intent.putExtra("address", mUrl);
                intent.putExtra("appid", mAppId);

                final Bitmap bitmap = takeScreenshot(mWebView);
                try {
                    if (bitmap != null) {
                        /*Sends the bitmap in the bundle, converted to to bytes*/
                        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 50, bs);
                        intent.putExtra("byteArray", bs.toByteArray());
                    }
                } catch (final Exception e) {
                    if (CompilationConfiguration.isLoggingEnabled()){
                        e.printStackTrace();
                    }
                }

                // Started for a result, so onActivityResult can set the star once the bookmark is
                // saved.
                startActivityForResult(intent, GOTO_ADDBOOKMARK);

            } else if (v.getId() == R.id.bookmarks) {
                final Intent intent = new Intent(getApplicationContext(), NavigationBrowserActivity.class);
                intent.putExtra("serverBookmarksFile", mServerBookmarksFile);
                intent.putExtra("serverBookmarksAvailable", mServerBookmarksAvailable);
                intent.putExtra("historytab", mShowHistoryTab);
                intent.putExtra("bookmarksTab", mBookmarksTab);
                intent.putExtra("allowUserBookmarks", mAllowUserBookmarks);
                intent.putExtra("appid", mAppId);
                startActivityForResult(intent, GOTO_NAVIGATION);
            }
        }
    }

    private class TypeUrlOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Done, Go and unspecified actions start navigation exactly as the Go button does and
            // return true. Any other action only hides the keyboard and is left unhandled.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                if (mSshTunneling != null && mSshTunneling.isSessionConnected()) {
                    loadUrl();
                } else if (mSshTunneling != null) {
                    mUrl = fixUrl(mTypeUrl.getText().toString());
                    mSshTunneling.close();
                    mSshTunneling = new SSHTunneling(mWebView, mUrl);
                    mSshTunneling.execute(mSshServerAddress, mProxyServerAddress);
                }
                handled = true;
            } else {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return handled;
        }
    }
}
