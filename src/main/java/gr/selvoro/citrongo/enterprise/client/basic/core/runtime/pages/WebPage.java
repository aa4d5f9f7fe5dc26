/*
 * Shows a URL in an Android WebView page, loading it either directly or, when the USEPROXY
 * parameter is "1", through a local port that an SSH session forwards to an HTTP proxy. createView
 * reads the page parameters and configures the WebView; in proxy mode it starts SSHTunneling,
 * whose onPostExecute loads the first URL once the forward exists. Link clicks pass through
 * ClientCertificateSupportingWebViewClient, which records URLs in _historyOfLinks and restarts the
 * tunnel when it is down, while goBack and goNext walk that stack by index. When a .pfx client
 * certificate is configured, pages and downloads go through RetrieveData and
 * ClientCertificateWebViewHttpApi, and updateOutput feeds the returned HTML back into the WebView.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate.ClientCertificate;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate.ClientCertificateWebView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ConstantValue;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.WebViewProxySettings;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.AuthenticationParameters;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.ClientCertificateWebViewHttpApi;
import gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http.SecureData;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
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
import java.util.ArrayList;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Implements the progress indicator events so that cancelling the blocking "loading" dialog stops
 * the WebView's current load (see onCancelled).
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebPage extends NormalPage implements ProgressIndicator.ProgressIndicatorEvents {
	// Replaced by every RetrieveData.onPreExecute, so it always refers to the API object of the
	// most recently started fetch; backPressed stops that object's thread.
	private ClientCertificateWebViewHttpApi clientCertificateHttpApi;
	private int _localPortToForward = 3128;
	// True from SSHTunneling.onPreExecute until its onPostExecute; the link handlers check it so
	// that a click made while connecting does not start a second tunnel.
	private boolean is_connecting = false;
	// TITLE parameter; the chrome client prefixes it to each document title the WebView reports.
	private String _pageTitle;
	// Null whenever no dialog is showing. showFetchingHTMLPageProgressDialog creates one only
	// while this is null and dismissProgessDialog nulls it, so at most one dialog is up at a time.
	private ProgressIndicator _progressIndicator;
	// FILEURL parameter; refresh reads it again from the page variables before each load.
	private String _fileUrl;
	// fields used when an ssh over proxy tunneling is supposed to be used
	// to retrieve the desired HTML content.
	private SSHTunneling _sshTunneling;
	// Created only in proxy mode, so getOptionsMenu returns null for a plain page.
	private PageOptionsMenu _optionsMenu;
	// Assigned by addListenerOnButtonBack and addListenerOnButtonForth; createView calls both
	// before it touches either button.
	ImageButton _buttonBack;
	ImageButton _buttonNext;
	// NAvigation Function
	private Stack<String> _historyOfLinks;
	// Set by goBack; in proxy mode onLoadFinished then stops calling refresh.
	private boolean back_pressed;
	// Index into _historyOfLinks of the page on screen. goBack and goNext move it by one, and
	// removeHistoryOfNext sets it to the top of the stack.
	int _navigationElement;
	// May be replaced by a ClientCertificateWebView in isClientCertNeeded on platforms below
	// Honeycomb.
	private WebView _webView;

	// SSH login credentials, copied from SessionData in createView.
	private String _password = null;
	private String _user = null;
	private String _sshServerAddress;
	private String _proxyServerAddress;
	// Parsed only in proxy mode, falling back to 22 and 14530 when the parameter does not parse;
	// otherwise both stay 0, which is what the createView log shows.
	private int _sshPort;
	private int _proxyPort;
	// Relative to the application resources directory; loadCertiFicate and getClientCertFile
	// prepend that directory.
	private String _certificatePath;
	private String _certificatePassword;
	boolean clientCertNeeded;
	// True only when USEPROXY equals "1", ignoring case; values such as "true" leave proxy mode
	// off.
	boolean shouldUseProxy;
	// Set during a Back or Next move so that the link handlers do not push the revisited URL again
	// and removeHistoryOfNext leaves the stack alone; onPageFinished clears both flags.
	boolean _clickedNext;
	boolean _clickedBack;
	// Set true in createView; removeHistoryOfNext reads it to decide whether to reset the arrow
	// images when a new link is followed.
	boolean _disableNextButtonOnStart;
	// Set by SSHTunneling when every connect attempt fails or any step throws; its onPostExecute
	// then leaves the page through backPressed.
	private boolean failedToLoadURLConnectionIsDown = false;
	// Taken from SessionData in RetrieveData.onPreExecute and sent as User-Agent on the Basic-auth
	// retry of intercepted requests.
	String deviceType;
	// ca certificate for requesting https request
	private SSLContext sslContext;
	String username = null;
	String password = null;
	// client certificate
	boolean isClientCert = false;
	// Marker that the HTTP API returns as the data when no certificate is needed; updateOutput
	// then lets the WebView load the URL normally.
	private final static String NO_AUTHENTICATION_REQUIRED = "noAuth";

	// Filled after a successful SSH connect or from the host-key prompt; displaySecureInfoMessage
	// shows the connection details only when both are set.
	private boolean _isRSASecured = false;
	private String _keyFingerPrint = null;
	// Cached connectivity state. createView, the menu "Open" action and shouldOverrideUrlLoading
	// set it true; the other checks only clear it.
	private boolean _hasNetwork;
	// Credentials string returned by the last successful RetrieveData fetch; it is passed back
	// into later downloads and Base64-encoded for the Basic-auth retry.
	String userAndPass;

	// Only stores the page name; all view and network setup happens in createView.
	public WebPage(String pageObjectName) {
		super(pageObjectName);

	}

	// Checks connectivity first and only clears _hasNetwork, so a dialog is shown only while the
	// network is up, no dialog is already showing and the page is not being destroyed.
	private void showFetchingHTMLPageProgressDialog() {
		/*
		 * Here we will display a dialog to block the ui while the page loads
		 */

		// is there any network? if no, then do not show the dialog
		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			_hasNetwork = false;
		}
		if (_hasNetwork) {
			if (_progressIndicator == null && !this._pageIsDying) {
				_progressIndicator = new ProgressIndicator(_context);
				_progressIndicator.setEventListener(this);
				_progressIndicator.showProgressDialog(_context.getResources()
						.getString(R.string.LOADING_HTML_PAGE_IN_PROGRESS),
						true);
			}
		}
	}

	// Also records a lost connection, so a later show request is skipped.
	private void dismissProgessDialog() {
		// is there any network? if no, then remember it
		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			_hasNetwork = false;
		}
		if (_progressIndicator != null) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}

	}

	// Skips stopLoading when the page is dying, since the WebView is then being torn down.
	@Override
	public void onCancelled() {
		if (!this._pageIsDying) {
			_webView.stopLoading();
		}
	}

	@Override
	public void onDismissed() {
	}

	// The order matters here. The buttons are bound before their images are set, _context is
	// assigned before any helper that uses it, and _parameterList is filled before
	// processPageParameters reads it. In proxy mode the WebView proxy is set before the tunnel
	// starts. Without a proxy no URL is loaded here; onLoadFinished calls refresh, which does the
	// load.
	@Override
	public void createView(Activity hostActivity, String pageDescription,
			VirtualMachineExecutionContext vmDataInstance)
					throws JSONException, Exception {
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		_pageView = inflater.inflate(R.layout.webpage_navigation, null);
		_pageView.findViewById(R.id.menuButtons).setVisibility(View.VISIBLE);
		_navigationElement = 0;
		_clickedNext = false;
		_clickedBack = false;
		_disableNextButtonOnStart = true;
		addListenerOnButtonBack();
		addListenerOnButtonForth();
		_buttonBack.setImageResource(R.drawable.arrow_left_disabled);
		_buttonNext.setImageResource(R.drawable.arrow_right_disabled);

		_buttonNext.setEnabled(false);
		_buttonBack.setEnabled(false);

		// Without a network the page is still built; the user only gets a short toast.
		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			CharSequence text = hostActivity.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(hostActivity, text, duration);
			toast.show();
			_hasNetwork = false;
		}
		else
		{
			_hasNetwork = true;			
		}
		
	
		back_pressed = false;
		// Helpers such as showFetchingHTMLPageProgressDialog use _context, so none of them may run
		// before this assignment.
		_context = hostActivity;

		_vm = vmDataInstance;
		_requiredOrientation = ApplicationPage.RequiredOrientation.Unspecified;
		// Starts empty; the first entry is pushed by SSHTunneling.onPostExecute or by a followed
		// link.
		_historyOfLinks = new Stack<String>();// Go-back Function
		_webView = (WebView) _pageView.findViewById(R.id.webView);
		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webViewSettings = _webView.getSettings();
		webViewSettings.setSavePassword(true);
		webViewSettings.setSaveFormData(true);
		// JavaScript is enabled here, which is why the class suppresses the SetJavaScriptEnabled
		// lint check.
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from Honeycomb on; the on-screen zoom buttons are
		// hidden when pinch zoom is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Look at if we have multitouch otherwise show the zoom button
			boolean supportMultiTouch = _context.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
			webViewSettings.setDisplayZoomControls(!supportMultiTouch);
		}
		_user = SessionData.getInstance().getUserName();
		_password = SessionData.getInstance().getPassword();
		_sshServerAddress = SessionData.getInstance().getUserNodeServerURL();
		_proxyServerAddress = "127.0.0.1";

		// For example, TITLE "Portal" and document title "Login" give "Portal - Login"; an empty
		// title or a dying page leaves the VM title unchanged.
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title != null && title.length() > 0) {
					if (!_pageIsDying) {
						// do not touch the vm state if the page is marked as
						// died...
						_vm.setTitle(_pageTitle + " - " + title);
					}
				}
			}
		});

		// Handles link clicks, SSL errors, HTTP auth and, in certificate mode, every subresource
		// request.
		_webView.setWebViewClient(new ClientCertificateSupportingWebViewClient());

		_webView.getSettings().setUseWideViewPort(true);

		// process the page parameters
		_parameterList = new ArrayList<String>();
		// Each name here must have a matching page parameter. They are read back without the "$",
		// e.g. getVariable("TITLE").
		_parameterList.add("$FILEURL");
		_parameterList.add("$TITLE");
		_parameterList.add("$USEPROXY");
		_parameterList.add("$SSHPORT");
		_parameterList.add("$PROXYPORT");
		_parameterList.add("$SSHSERVEROVERRIDE");
		_parameterList.add("$CERTPATH");
		_parameterList.add("$CERTPWD");

		super.processPageParameters();
		_pageTitle = ((ConstantValue) _parameters.getVariable("TITLE"))
				.getStringValue();
		setTitle(_pageTitle);
		shouldUseProxy = StringUtils.equalsIgnoreCase(
				((ConstantValue) _parameters.getVariable("USEPROXY"))
				.getStringValue(), "1");

		// reads the url of the page
		_fileUrl = ((ConstantValue) _parameters.getVariable("FILEURL"))
				.getStringValue();

			// The override replaces SessionData's node server URL only when it is non-empty.
			ConstantValue sshServerOverride = (ConstantValue) _parameters
					.getVariable("SSHSERVEROVERRIDE");

			if ((sshServerOverride.getStringValue() != null)
					&& (sshServerOverride.getStringValue().length() > 0)) {
				_sshServerAddress = sshServerOverride.getStringValue();
			}

			// Read in every mode, but used only after the tunnel connects, through
			// isClientCertNeeded and the RetrieveData certificate setup.
			_certificatePath = ((ConstantValue) _parameters
					.getVariable("CERTPATH")).getStringValue();
			_certificatePassword = ((ConstantValue) _parameters
					.getVariable("CERTPWD")).getStringValue();


		if (shouldUseProxy) {
			// retrieves the most important parameters that will be used by the
			// proxy http server to get the info from the internal network
			ConstantValue sshPortVariable = (ConstantValue) _parameters
					.getVariable("SSHPORT");
			// Any parse failure, including an empty or null value, gives the default: "" becomes
			// 22, while "2222" stays 2222.
			try {
				_sshPort = Integer.parseInt(sshPortVariable.getStringValue());
			} catch (Exception ex) {
				_sshPort = 22; // default port
			}

			ConstantValue proxyPortVariable = (ConstantValue) _parameters
					.getVariable("PROXYPORT");
			// Same fallback rule as the SSH port: "" becomes 14530.
			try {
				_proxyPort = Integer
						.parseInt(proxyPortVariable.getStringValue());
			} catch (Exception ex) {
				_proxyPort = 14530; // default port
			}

		}
		/* Here we will initialize the SSH tunneling */
		if (shouldUseProxy) {
			Timber.d("on create using proxy");
			// starts ssh tunneling stuff
			WebViewProxySettings
			.setProxy(_webView.getContext(), "127.0.0.1",
					_localPortToForward, _webView);
			Timber.d("on create() _sshTunneling is null??? "
					+ String.valueOf(_sshTunneling == null));
			if (_sshTunneling != null) {
				Timber.d("on create() _sshTunneling --> "
						+ _sshTunneling.toString());

			}
			// A new task is created because an AsyncTask instance can be executed only once.
			_sshTunneling = new SSHTunneling(_webView, _fileUrl);
			Timber.d("on create() new _sshTunneling --> "
					+ _sshTunneling.toString());
			// The argument order must match doInBackground, which reads params[0] as the SSH host
			// and params[1] as the forward destination.
			_sshTunneling.execute(_sshServerAddress, _proxyServerAddress);
		}

		createPageMenus();

		Timber.d("webpage: fileUrl[" + _fileUrl + "] , useProxy [ "
				+ String.valueOf(shouldUseProxy) + "] sshServer [ "
				+ _sshServerAddress + "]  sshPort ["
				+ String.valueOf(_sshPort) + "] proxyPort ["
				+ String.valueOf(_proxyPort) + "] certificatePath ["
				+ _certificatePath + "]");
		// The history arrows are shown only in proxy mode; goBack moves only when a tunnel object
		// exists.
		if (!shouldUseProxy) {
			_pageView.findViewById(R.id.menuButtons).setVisibility(View.GONE);
		}
		// Downloads and the long-press "Download" action both end up in RetrieveData.
		_webView.setDownloadListener(new SecureDownloadListenner());
		_webView.setOnCreateContextMenuListener(new onCustomContextMenuListener());
	}

	// Called after a new link has been pushed while the tunnel is up. It drops the forward history
	// so the new URL follows the current page. Example: [A,B,C] at index 0, then D is pushed to
	// give [A,B,C,D]; number = 4-0-1 = 3. The loop removes C and then B, leaving [A,D] with the
	// index at 1. Nothing happens during a Back or Next move.
	private void removeHistoryOfNext() {
		if (!_clickedBack && !_clickedNext) {
			int number = (_historyOfLinks.size() - _navigationElement - 1);
			for (int counter = number; counter > 1; counter--) {
				_navigationElement = _historyOfLinks.size() - 1;
				_historyOfLinks.remove(_navigationElement - 1);
			}
			// After following a new link there is always a page to go back to.
			_buttonBack.setEnabled(true);// Enabling The back button
			if (_disableNextButtonOnStart) {
				_buttonBack.setImageResource(R.drawable.arrow_left);
				_buttonNext.setImageResource(R.drawable.arrow_right_disabled);
				_buttonNext.setEnabled(false);// disabling Next button
			} else {
				_disableNextButtonOnStart = false;
			}
			// The index ends on the newly pushed URL.
			_navigationElement = _historyOfLinks.size() - 1;
		}
	}

	// Decides by whether the path contains "pfx" anywhere, e.g. "certs/user.pfx". On Honeycomb and
	// later it sets isClientCert and returns true, so the caller fetches through RetrieveData. On
	// older versions it installs a ClientCertificateWebView that carries the certificate and
	// returns false, so the caller loads the URL in the WebView.
	public boolean isClientCertNeeded() throws KeyManagementException,
			UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			IllegalArgumentException, IOException, ClassNotFoundException,
			IllegalAccessException {
		boolean certNeeded = false;
		if (_certificatePath.contains("pfx")) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				isClientCert = true;
				certNeeded = true;
			} else {
				_webView = new ClientCertificateWebView(
						_context);
				if (_webView instanceof ClientCertificateWebView) {
					_webView.setWebViewClient(new ClientCertificateSupportingWebViewClient());
				}
				((ClientCertificateWebView) _webView).useCertificate(loadCertiFicate());
				_webView.getSettings().setSavePassword(true);
			}

		}
		return certNeeded;
	}

	// The path is the resources directory and _certificatePath joined by plain concatenation; no
	// separator is added.
	private ClientCertificate loadCertiFicate() {
		ClientCertificate certificate = new ClientCertificate();
		String path = FileSystemLocations
				.getApplicationResourcesDirAbsolutePath()
				+ _certificatePath;
		certificate.setPath(path);
		certificate.setPassword(_certificatePassword);
		return certificate;
	}

	@Override
	public View getView() {
		return _pageView;
	}

	// Nothing happens offline except clearing _hasNetwork. The top check compares String
	// references with ==, which holds when the index is on the top element. Otherwise the index
	// moves forward one step, the cache is cleared and that URL is fetched.
	public void goNext() {

		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			_hasNetwork = false;
		}
		else
		{

			boolean isLast = false;

			if (_historyOfLinks.peek() == _historyOfLinks.elementAt(_navigationElement)) {
				isLast = true;
			}
			if (!isLast) {
				_clickedNext = true;
				_navigationElement++;
				showFetchingHTMLPageProgressDialog();
				_webView.clearCache(true);
				_buttonBack.setEnabled(true);
				_buttonBack.setImageResource(R.drawable.arrow_left);
				// Next is disabled when the new position matches the top URL, ignoring case; for
				// example [A,B] with the index moved to 1.
				if (_historyOfLinks.elementAt(_navigationElement)
						.equalsIgnoreCase(_historyOfLinks.lastElement())) {
					_buttonNext
					.setImageResource(R.drawable.arrow_right_disabled);
					_buttonNext.setEnabled(false);
				}

				// In certificate mode the page is fetched by RetrieveData and shown through
				// updateOutput instead of loadUrl.
				if (isClientCert) {
					RetrieveData getData = new RetrieveData();
					getData.execute(_historyOfLinks.elementAt(_navigationElement));
				} else {
					_webView.loadUrl(_historyOfLinks.elementAt(_navigationElement));
				}
			} else {
				_buttonNext.setEnabled(false);
			}
		}

	}

	// Moves back only when a tunnel object exists, the history is not empty and the index is above
	// 0. A tunnel is created only in proxy mode, so otherwise Back is simply disabled.
	public void goBack() {
		back_pressed = true;

		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			_hasNetwork = false;
		}
		else
		{

			if (_sshTunneling != null && !_historyOfLinks.isEmpty()
					&& _navigationElement > 0) {
				_navigationElement--;
				_clickedBack = true;
				showFetchingHTMLPageProgressDialog();
				_webView.clearCache(true);
				_buttonNext.setEnabled(true);
				_buttonNext.setImageResource(R.drawable.arrow_right);
				// Back is disabled on reaching the first URL; for example, in [A,B,C] moving from
				// index 1 to 0.
				if (_historyOfLinks.elementAt(_navigationElement)
						.equalsIgnoreCase(_historyOfLinks.firstElement())) {
					_buttonBack
					.setImageResource(R.drawable.arrow_left_disabled);
					_buttonBack.setEnabled(false);
				}
				if (isClientCert) {
					RetrieveData getData = new RetrieveData();
					getData.execute(_historyOfLinks
							.elementAt(_navigationElement));
				} else {
					_webView.loadUrl(_historyOfLinks
							.elementAt(_navigationElement));
				}
			} else {
				_buttonBack.setEnabled(false);
			}
		}
	}

	// Function for buttons
	public void addListenerOnButtonBack() {
		// Must run after _pageView is inflated, because the button is looked up in it.
		_buttonBack = (ImageButton) _pageView.findViewById(R.id.buttonBack);
		_buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
	}

	public void addListenerOnButtonForth() {
		_buttonNext = (ImageButton) _pageView.findViewById(R.id.buttonForth);
		_buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goNext();
			}
		});
	}

	// Tears down the tunnel: the task is cancelled, the session disconnected, the reference
	// dropped and the WebView proxy reset. It then clears the history and stops the HTTP API
	// thread before deferring to NormalPage. SSHTunneling.onPostExecute also calls it when the
	// connection fails.
	@Override
	public boolean backPressed() {
		_pageView.findViewById(R.id.menuButtons).setVisibility(View.GONE);
		if (_sshTunneling != null) {
			_sshTunneling.cancel(true);
			_sshTunneling.close_session();
			_sshTunneling = null;
			if (shouldUseProxy) {
				try {
					WebViewProxySettings.resetProxy(_context, _webView);
					Timber.d("Sucesfully reseted the proxy");
				} catch (Exception e) {
					Timber.d("Couldnt reset proxy");
				}
			}
		}
		_historyOfLinks.clear();
		if (clientCertificateHttpApi != null) {
			clientCertificateHttpApi.terminateThread();
		}

		return super.backPressed();
	}

	// Does nothing while _hasNetwork is false. Without a proxy it loads FILEURL directly. With a
	// proxy it loads only if the session is connected; if the session is down and no task is
	// running it starts a new tunnel, which loads the URL when it finishes.
	@Override
	public void refresh() {
		if (!shouldUseProxy) {
			_pageView.findViewById(R.id.menuButtons).setVisibility(View.GONE);
		} else {
			_pageView.findViewById(R.id.menuButtons)
					.setVisibility(View.VISIBLE);
		}

		if(_hasNetwork)
		{
			/** Using a non cached version of the variable **/
			ConstantValue fileUrlVariable = (ConstantValue) _parameters.getVariable("FILEURL");
			_fileUrl = fileUrlVariable.getStringValue();

			if (!shouldUseProxy && _hasNetwork) {
				showFetchingHTMLPageProgressDialog();
				_webView.loadUrl(_fileUrl);

				Timber.d("shouldUseProxy is false");
			} else {
				if (!_sshTunneling.is_session_connected()) {
					if (_sshTunneling.getStatus() != AsyncTask.Status.RUNNING) {

						Timber.d("_ssh Tunnel is not running");
						_sshTunneling = new SSHTunneling(_webView, _fileUrl);
						_sshTunneling.execute(_sshServerAddress,
								_proxyServerAddress);
						Timber.d("shouldUseProxy is true and we did a new connection aswell");
					}
				} else {
					Timber.d("shouldUseProxy is true");
					_webView.loadUrl(_fileUrl);

				}
			}
		}

	}

	// && binds tighter than ||, so without a proxy refresh always runs. With a proxy it runs only
	// when the tunnel task has finished and Back has not been used.
	@Override
	public void onLoadFinished() {

		if(!(ConnectivityInfo.hasNetworkConnectivity()))
		{
			_hasNetwork = false;
		}
		Timber.d("entered onLoadFinished");
		if (_sshTunneling != null
				&& _sshTunneling.getStatus() != AsyncTask.Status.RUNNING
				&& !back_pressed || !shouldUseProxy) {
			refresh();
		}
	}

	// Adds a single info item whose action name "secureInfo" is handled by resolveAction.
	private void createPageMenus() {
		if (shouldUseProxy) {
			_optionsMenu = new PageOptionsMenu();
			int menuItemId = 100;

			OptionsMenuItem showSecureInfoMenuitem = new OptionsMenuItem(
					menuItemId++, 0, "", "secureInfo");
			showSecureInfoMenuitem
			.setImageResourceId(R.drawable.ic_action_info_outline);
			_optionsMenu.add(showSecureInfoMenuitem);
		}
	}

	// Shows the secure-info dialog for "secureInfo" and returns null for every identifier, so no
	// compiled action is run.
	@Override
	public CompiledAction resolveAction(String identifierOfTheActionToGet) {

		if (!_pageIsDying) {
			if (StringUtils.equalsIgnoreCase(identifierOfTheActionToGet,
					"secureInfo")) {
				displaySecureInfoMessage();
			}
		}
		return null;
	}

	private void displaySecureInfoMessage() {
		String title = "Secure browsing";
		StringBuilder sb = new StringBuilder();
		sb.append("The content of this page is received through secure connection.");
		// The connection details are appended only when an RSA key fingerprint was captured during
		// connect.
		if (_isRSASecured && _keyFingerPrint != null) {
			sb.append("\n\nConnection info\n");
			sb.append("server :")
			.append(SessionData.getInstance().getUserNodeServerURL());
			sb.append("\nRSA key fingerprint:").append(_keyFingerPrint);
		}

		RuntimeDialogs.displayInfo(_context, title, sb.toString(), false, 0,
				true, null);

	}

	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}

	// Each instance makes one connection attempt sequence. doInBackground connects and sets up the
	// local forward, onProgressUpdate drives the dialogs on the UI thread, and onPostExecute loads
	// the URL or backs out of the page.
	private class SSHTunneling extends AsyncTask<String, String, Void> {
		private WebView webView;
		private Session session;
		private String _url;

		public SSHTunneling(WebView webView, String url) {
			Timber.d("SSHTunneling() ");
			this.webView = webView;
			this._url = url;
		}

		@Override
		protected Void doInBackground(String... params) {
			Timber.d("doInBackground() ");
			Thread.currentThread().setName("thread:" + this._url);

			try {
				JSch jsch = new JSch();
				// Host keys are remembered here, so a server that later presents another key is refused
				jsch.setKnownHosts(FileSystemLocations.getStoreDataDirPath() + "/known_hosts");
				int assigned_port = 0;
				String sshHost = params[0];
				String proxyHost = params[1];
				session = null;

				// algorithms used for the ssh connection
				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_key_exchange_algorithm_setting),
						"diffie-hellman-group1-sha1");

				// JSch.setConfig is static, so these algorithm settings apply to every later JSch
				// session in the process; the config keys are read from string resources.
				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_server_host_key_algorithm_setting),
						"ssh-rsa");

				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_cipher_s2c_algorithm_setting),
						"aes256-cbc,aes192-cbc,aes128-cbc,aes128-ctr,aes192-ctr,aes256-ctr");

				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_cipher_c2s_algorithm_setting),
						"aes256-cbc,aes192-cbc,aes128-cbc,aes128-ctr,aes192-ctr,aes256-ctr");

				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_mac_c2s_algorithm_setting),
						"hmac-sha1");

				JSch.setConfig(webView.getContext().getString(
						R.string.jsch_mac_s2c_algorithm_setting),
						"hmac-sha1");

				try {
					Timber.d("SSHTunneling:connect user[" + _user
							+ "] host[" + sshHost + "] port["
							+ String.valueOf(_sshPort) + "]");
					// Connection errors are rethrown to the outer catch, which marks the failure
					// and shows the alert.
					session = jsch.getSession(_user, sshHost, _sshPort);
				} catch (JSchException e) {
					e.printStackTrace();
					throw e;
				}
				// MyUserInfo answers JSch's password and host-key prompts during connect.
				session.setPassword(_password);
				UserInfo ui = new MyUserInfo(_password);
				session.setUserInfo(ui);
				// the progress bar is shown only if the user has network
				// connectivity
				if (_hasNetwork) {

					// Up to four attempts are made, each with the 60-second timeout from
					// connect_session. For example, if attempt 0 fails and attempt 1 succeeds, the
					// fingerprint is recorded and the loop ends. If attempt 3 fails, the alert is
					// shown and the forward step is skipped. Offline, the loop is skipped and
					// execution goes straight to the forward.
					for (int attempt = 0; attempt < 4; attempt++) {
						Timber.d("Connect attempt");
						publishProgress("ShowBar");
						if (connect_session(session)) {
							// a remembered host key is not prompted for, so its
							// fingerprint is taken from the session
							_keyFingerPrint = session.getHostKey().getFingerPrint(jsch);
							_isRSASecured = StringUtils.containsIgnoreCase(session.getHostKey().getType(), "rsa");
							// if we managed to connect then we must break
							// the loop and remove the progress bar
							publishProgress("HideBar");
							break;
						} else {
							// if we reached the end of the loop then we show
							// an alert and give up
							if (attempt == 3) {
								publishProgress("ShowAlert");
								failedToLoadURLConnectionIsDown = true;
								return null;
							}
						}
					}
				}

				try {
					Timber.d("SSHTunneling:fwd localport["
							+ String.valueOf(_localPortToForward) + "] host["
							+ proxyHost + "] proxyport["
							+ String.valueOf(_proxyPort) + "]");
					// Connections to local port _localPortToForward are carried through the
					// session to proxyHost:_proxyPort as seen from the SSH server.
					assigned_port = session.setPortForwardingL(
							_localPortToForward, proxyHost, _proxyPort);
				} catch (JSchException e) {
					e.printStackTrace();
					throw e;
				}
				Timber.d(
						"localhost:" + assigned_port + " -> " + proxyHost + ":"
								+ _proxyPort);

			} catch (Exception e) {
				e.printStackTrace();
				failedToLoadURLConnectionIsDown = true;
				publishProgress("ShowAlert");
			}
			return null;
		}

		// getting back on track
		void show_alert() {

			// Not cancelable, so the user has to press OK, which disconnects the session.
			new AlertDialog.Builder(_context).setMessage("Connection timeout")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									close_session();
								}
							}).show();
		}

		/**
		 * session is null until doInBackground assigns it, so a tunnel that has not started
		 * reports false.
		 */
		boolean is_session_connected() {
			// returns false if not connected
			return session != null && session.isConnected();
		}

		// connects will return false only if it hits an exception while
		// connecting, else will return true
		boolean connect_session(Session configured_session) {
			// Only JSchException becomes false; other runtime exceptions reach doInBackground's
			// outer catch.
			boolean connected;
			try {
				configured_session.connect(60000);
				connected = true;
			} catch (JSchException e) {
				e.printStackTrace();
				connected = false;
			}

			return connected;
		}

		/**
		 * Calling it again after a disconnect does nothing.
		 */
		public void close_session() {
			if ((session != null) && session.isConnected()) {
				session.disconnect();
			}
		}

		/**
		 * Runs on the UI thread. On failure, backPressed cancels and clears this tunnel. On
		 * success the URL becomes a history entry, and it is then fetched through RetrieveData or
		 * loaded directly, as isClientCertNeeded decides; exceptions from that check are only
		 * printed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			is_connecting = false;

			Timber.d("SSHTunneling:onPostExecute");

			if (failedToLoadURLConnectionIsDown) {
				Timber.d("SSHTunneling:onPostExecute: failed to connect");
				backPressed();
			} else {
				Timber.d("SSHTunneling:onPostExecute: connected...will load url["
						+ this._url + "]");
				if (_url != null) {
					_historyOfLinks.push(_url);
					try {
						if (isClientCertNeeded()) {
							retrieveCertEndStartConec();
						} else {
							webView.loadUrl(_url);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Timber.d("Just loaded url on onPostExecute");

				}
			}
		}

		private void retrieveCertEndStartConec() {
			// RetrieveData loads the page using the client certificate
			if (isClientCert) {
				RetrieveData initiateData = new RetrieveData();
				initiateData.execute(_url);
			}
		}

		/**
		 * Marks the connection as in progress before doInBackground starts.
		 */
		@Override
		protected void onPreExecute() {
			is_connecting = true;
		}

		/**
		 * Runs on the UI thread; progress messages are ignored once connectivity is gone.
		 */
		@Override
		protected void onProgressUpdate(String... values) {

			// is there any network? if no, then do not show anything
			if(!(ConnectivityInfo.hasNetworkConnectivity()))
			{
				_hasNetwork = false;
			}
			if (_hasNetwork) {
				super.onProgressUpdate(values);
				Timber.d("onProgressUpdate");
				if (values[0].equalsIgnoreCase("ShowAlert")) {
					show_alert();
				} else if (values[0].equalsIgnoreCase("ShowBar")) {
					showFetchingHTMLPageProgressDialog();

				}

			}

		}
	}

	// Handles the long-press menu built by onCustomContextMenuListener. Item 0 opens the link and
	// item 1 downloads it; the URL comes from the WebView's current hit-test result.
	public class optionsClickListenner implements AdapterView.OnItemClickListener,
	MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			WebView.HitTestResult result = _webView.getHitTestResult();
			int type = result.getType();

			if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
					|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				String url = result.getExtra();
				// "Open" repeats the logic of shouldOverrideUrlLoading and consumes the click by
				// returning true.
				if (item.getItemId() == 0) {

					//is there any network? if no, then do not call remote ssh funcs
					if(!(ConnectivityInfo.hasNetworkConnectivity()))
					{
						_hasNetwork = false;
						CharSequence text = _context.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(_context, text, duration);
						toast.show();
					}
					else
					{
						_hasNetwork = true;
						if (_hasNetwork) {
							showFetchingHTMLPageProgressDialog();
							if (!_clickedBack && !_clickedNext) {
								_historyOfLinks.push(url);
							}
							if (!shouldUseProxy) {
								_webView.loadUrl(url);
							} else {
								if (_sshTunneling.is_session_connected() == false
										&& is_connecting == false) {
									Timber.d("session is not running");
									if (_sshTunneling.getStatus() != AsyncTask.Status.RUNNING) {
										Timber.d("session is already trying to connect");
										_sshTunneling = new SSHTunneling(
												_webView, url);
										_sshTunneling
										.execute(_sshServerAddress,
												_proxyServerAddress);

									}
								} else {
									removeHistoryOfNext();
									if (isClientCert) {
										RetrieveData getData = new RetrieveData();
										getData.execute(url);
									} else {
										_webView.loadUrl(url);
									}
									Timber.d("seesion is running");

								}
							}
						}

					}

					return true;
				} else if (item.getItemId() == 1) {
					RetrieveData initiateData = new RetrieveData();
					initiateData.execute(url, "active_download", "", "", "",
							"");
				}

			}

			return false;

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}

	}

	/* Context menu options, Download or open URL in the default webview */
	public class onCustomContextMenuListener implements
	View.OnCreateContextMenuListener {
		/**
		 * Builds the menu only for links and image links. The item ids 0 and 1 match the checks in
		 * optionsClickListenner.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			WebView.HitTestResult result = _webView.getHitTestResult();
			// if the node pressed is a form of or anchor it will keep the type
			int type = result.getType();

			if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				menu.setHeaderTitle("Select action");
				int menuItemIndex = 0;
				MenuItem openURL = menu.add(Menu.NONE, menuItemIndex,
						menuItemIndex, "Open ");
				openURL.setOnMenuItemClickListener(new optionsClickListenner());
				menuItemIndex++;
				MenuItem downloadItem = menu.add(Menu.NONE, menuItemIndex,
						menuItemIndex, "Download");
				downloadItem
				.setOnMenuItemClickListener(new optionsClickListenner());
				menuItemIndex++;
			}
		}
	}

	// Supplies JSch's interactive callbacks: it answers password prompts with the stored password
	// and records host-key details from the yes/no prompt.
	public class MyUserInfo implements UserInfo, UIKeyboardInteractive {
		private String _userPassword;

		public MyUserInfo(String password) {
			this._userPassword = password;
		}

		@Override
		public String getPassword() {
			Timber.d("getPassword()");
			return this._userPassword;
		}

		@Override
		public boolean promptYesNo(String message) {
			Timber.d("promptYesNo():" + message);
			try {
				// Takes the fingerprint text from the host-key prompt message and notes whether
				// that message mentions an RSA key; any error while parsing is ignored.
				_keyFingerPrint = StringUtils.substringBefore(
						StringUtils.substringAfterLast(message, "fingerprint is "),
						"Are you sure you want to continue");
				_isRSASecured = StringUtils.containsIgnoreCase(message, "RSA key");
			} catch (Exception e) {
			}

			// A new host's key is accepted and remembered; a key that
			// differs from the remembered one is refused
			return !StringUtils.contains(message, "REMOTE HOST IDENTIFICATION HAS CHANGED");
		}

		@Override
		public String getPassphrase() {
			Timber.d("getPassphrase():");

			// No key passphrase is provided, so only password authentication is used.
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

			// Returning true lets JSch use getPassword for the password prompt.
			return true;
		}

		@Override
		public void showMessage(String message) {
			Timber.d("showMessage()" + message);
		}

		@Override
		public String[] promptKeyboardInteractive(String destination,
				String name, String instruction, String[] prompt, boolean[] echo) {
			Timber.d("promptKeyboardInteractive():" + destination + "," + name
					+ "," + instruction + "," + prompt);

			return null;
		}

	}

	// Hands WebView downloads to RetrieveData. For example, a guessed name "report%20Q1.pdf" is
	// URL-decoded to "report Q1.pdf", and contentLength is passed as text in the sixth argument.
	public class SecureDownloadListenner implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimeType, long contentLength) {
			String filename = URLUtil.guessFileName(url, contentDisposition,
					mimeType);

			try {
				filename = URLDecoder.decode(filename, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			RetrieveData initiateData = new RetrieveData();
			initiateData.execute(url, "active_download", userAgent, filename,
					mimeType, contentLength + "");

		}
	}

	private class ClientCertificateSupportingWebViewClient extends
	WebViewClient {

		/**
		 * Any SSL error cancels the load; the toast appears only when connectivity is missing as
		 * well.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			// is there any network? if no, then tell the user
			if(!(ConnectivityInfo.hasNetworkConnectivity()))
			{
				_hasNetwork = false;
				CharSequence text = _context.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(_context, text, duration);
				toast.show();
			}
			Timber.d("onReceivedSslError:" + error.toString());
			handler.cancel();
		}

		/**
		 * Clearing both flags makes the next link count as new navigation, so it is pushed onto
		 * the history.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			_clickedBack = false;
			_clickedNext = false;
			dismissProgessDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgessDialog();
			if (_context != null) {
				Toast.makeText(_context, "Cannot load page", Toast.LENGTH_LONG)
				.show();
			}
		}

		/**
		 * Returns true on every path, so the WebView never loads on its own; this method does the
		 * load. Offline, it only shows a toast. If the tunnel is down and nothing is connecting,
		 * it starts a new tunnel for the URL. If a tunnel task is still running, the click is only
		 * recorded in the history.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//is there any network? if no, then do not call remote ssh funcs
			if(!(ConnectivityInfo.hasNetworkConnectivity()))
			{
				_hasNetwork = false;
				CharSequence text = _context.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(_context, text, duration);
				toast.show();
			}
			else
			{
				_hasNetwork = true;
				if (_hasNetwork) {
					showFetchingHTMLPageProgressDialog();
					if (!_clickedBack && !_clickedNext) {
						_historyOfLinks.push(url);
					}
					if (!shouldUseProxy) {
						view.loadUrl(url);
					} else {
						if (_sshTunneling.is_session_connected() == false
								&& is_connecting == false) {
							Timber.d("session is not running");
							if (_sshTunneling.getStatus() != AsyncTask.Status.RUNNING) {
								Timber.d("session is already trying to connect");
								_sshTunneling = new SSHTunneling(_webView, url);
								_sshTunneling.execute(_sshServerAddress,
										_proxyServerAddress);

							}
						} else {
							removeHistoryOfNext();
							if (isClientCert) {
								RetrieveData getData = new RetrieveData();
								getData.execute(url);
							} else {
								view.loadUrl(url);
							}
							Timber.d("seesion is running");

						}
					}
				}

			}
			return true;
		}

		/**
		 * Stored credentials are reused only when the handler reports them usable; otherwise a
		 * login dialog with the domain field hidden asks for new ones.
		 */
		@Override
		public void onReceivedHttpAuthRequest(final WebView view,
				final HttpAuthHandler handler, final String host,
				final String realm) {
			final String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			if (credentials != null && handler.useHttpAuthUsernamePassword()) {
				handler.proceed(credentials[0].toString(), credentials[1].toString());
			} else {
				final Dialog dialog = new Dialog(_context);
				dialog.setTitle("    Authentication     ");
				dialog.setContentView(R.layout.login_screen_secure_browser);
				final EditText username = (EditText) dialog
						.findViewById(R.id.input_username);
				final EditText password = (EditText) dialog
						.findViewById(R.id.input_password);
				final EditText domain = (EditText) dialog
						.findViewById(R.id.input_domain);
				domain.setVisibility(View.GONE);
				Button ok = (Button) dialog.findViewById(R.id.btn_ok);
				Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
				dialog.show();
				ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						String user = username.getText().toString();
						String pass = password.getText().toString();

						handler.proceed(user, pass);
						dialog.dismiss();
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						handler.cancel();
						dialog.dismiss();
					}
				});
			}

		}

		/**
		 * In certificate mode every request is fetched manually; a null return lets the WebView
		 * load the resource itself.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return isClientCert ? getCssWebResourceResponseFromNewConnection(url)
					: super.shouldInterceptRequest(view, url);

		}

		/**
		 * Sends the request through the local HTTP proxy and uses the client-certificate
		 * SSLContext for HTTPS. On a 405, 404 or 401 it opens a second connection with Basic auth;
		 * for example, a userAndPass of "u:p" is sent as "Basic dTpw".
		 */
		private WebResourceResponse getCssWebResourceResponseFromNewConnection(
				String url) {
			String result = null;
			String contentType = null;
			String encoding = "utf-8";
			InputStream input = null;
			try {

				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"127.0.0.1", _localPortToForward));

				URL requestedUrl = new URL(url);

				HttpURLConnection urlConnection = (HttpURLConnection) requestedUrl
						.openConnection(proxy);
				HttpsURLConnection urlsConnection = null;
				if (urlConnection instanceof HttpsURLConnection) {
					urlsConnection = (HttpsURLConnection) urlConnection;
					urlsConnection.setSSLSocketFactory(sslContext
							.getSocketFactory());

				}

				int lastResponseCode = -1;
				lastResponseCode = urlConnection.getResponseCode();
				// retry with basic authentication
				if (lastResponseCode == HttpURLConnection.HTTP_BAD_METHOD
						|| lastResponseCode == HttpURLConnection.HTTP_NOT_FOUND
						|| lastResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					urlConnection.disconnect();

					URL rerequestedUrl = new URL(url);

					urlConnection = (HttpURLConnection) rerequestedUrl
							.openConnection(proxy);

					urlsConnection = null;
					if (urlConnection instanceof HttpsURLConnection) {
						urlsConnection = (HttpsURLConnection) urlConnection;
						urlsConnection.setSSLSocketFactory(sslContext
								.getSocketFactory());
					}

					// The retried request is sent only when getContentType below triggers the lazy
					// connection.
					String basicAuth = "Basic "
							+ new String(
									Base64.encode(
											(userAndPass).getBytes(),
											Base64.NO_WRAP));
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(false);
					urlConnection.setRequestProperty("Authorization", basicAuth);
					urlConnection.setRequestProperty("User-Agent", deviceType);
				}
				contentType = urlConnection.getContentType();
				if (contentType != null) {

					// Types containing "image", such as image/png, are streamed as-is. Others,
					// such as text/css, are read fully as UTF-8 text and the connection is closed.
					if (contentType.contains("image")) {
						input = urlConnection.getInputStream();
					} else {
						StringWriter writer = new StringWriter();

						InputStream textInput = urlConnection.getInputStream();
						try {
							IOUtils.copy(textInput, writer,
									encoding);
						} finally {
							IOUtils.closeQuietly(textInput);
							urlConnection.disconnect();
						}
						result = writer.toString();

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

			if (result != null) {
				return getUtf8EncodedCssWebResourceResponse(
						new StringBufferInputStream(result), contentType, encoding);
			} else if (result == null) {
				return getUtf8EncodedImageWebResourceResponse(input, contentType,
						encoding);
			}
			return null;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);

		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm,
				String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private WebResourceResponse getUtf8EncodedImageWebResourceResponse(
				InputStream data, String contentType, String encoding) {

			// Passes the caller's encoding through unchanged.
			return new WebResourceResponse(contentType, encoding, data);
		}

		private WebResourceResponse getUtf8EncodedCssWebResourceResponse(
				InputStream data, String contentType, String encoding) {

			// Always declares UTF-8, whatever encoding is passed in.
			return new WebResourceResponse(
					contentType, "utf-8", data);
		}
	}

	// Argument convention: one argument means a page load. Six arguments mean a download: URL,
	// marker, user agent, filename, MIME type and length. doInBackground leaves its outcome in
	// results and url for onPostExecute.
	private class RetrieveData extends AsyncTask<String, Integer, Object>
	implements ClientCertificateWebViewHttpApi.DownloadProgress {

		ProgressDialog dialog;
		SecureData results;
		String url;
		boolean isDownload = false;
		String nameOfFile;
		ArrayList<String> inputs = new ArrayList<String>();
		int filelength = 0;

		@Override
		protected String doInBackground(String... params) {
			try {

				for (int i = 0; i < params.length; i++) {
					inputs.add(params[i]);
				}
				// More than two arguments means a download; index 3 is the filename and index 5
				// the length, so "2048" becomes 2048 and "" leaves 0.
				if (inputs.size() > 2) {

					isDownload = true;
					nameOfFile = (inputs.get(3));
					if (!inputs.get(5).equals("")) {
						filelength = Integer.parseInt(inputs.get(5));
					}

				}

				// Runs through the local forward port and reports progress back through this
				// task's updateProgress.
				results = clientCertificateHttpApi.download(params[0], "127.0.0.1",
						_localPortToForward, userAndPass, _context,
						isDownload, nameOfFile, this, filelength, dialog,
						shouldUseProxy);
				url = params[0];
				LocalFileIndexer.getInstance().saveFile(results.getData(),
						filelength);
				// Credentials are kept only from a reply that carries data; later fetches and the
				// Basic-auth retry reuse them.
				if (results.getData() != null) {
					userAndPass = results.getCredentials();
				}
			} catch (Throwable ex) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter writer = new PrintWriter(baos);
				ex.printStackTrace(writer);
				writer.flush();
				writer.close();
				Timber.e(baos.toString());
				results = null;

			}
			return null;
		}

		/**
		 * A new HTTP API object is created for each task. In certificate mode it is built from the
		 * certificate file and password with an empty CA certificate, and its SSL context replaces
		 * sslContext for intercepted requests.
		 */
		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(_context);
			dialog.setMessage(_context.getResources().getString(
					R.string.LOADING_HTML_PAGE_IN_PROGRESS));
			dialog.show();

			deviceType = SessionData.getInstance().getDeviceType();
			if (!isClientCert) {
				clientCertificateHttpApi = new ClientCertificateWebViewHttpApi();
			} else {
				AuthenticationParameters authParams = new AuthenticationParameters();

				try {
					authParams.setClientCertificate(getClientCertFile());
					authParams.setClientCertificatePassword(_certificatePassword);
					authParams.setCaCertificate("");
					clientCertificateHttpApi = new ClientCertificateWebViewHttpApi(authParams);
					sslContext = clientCertificateHttpApi.returnContext();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// Progress values are percentages from the HTTP API, applied only while the dialog is
			// still visible.
			if (dialog.isShowing()) {
				dialog.setMessage("Downloading....");
				dialog.setProgress(values[0]);
			}
		}

		/**
		 * The dialog is always dismissed, but nothing else happens once the page is dying. Only
		 * page loads that returned data reach updateOutput; downloads end with a toast.
		 */
		@Override
		protected void onPostExecute(Object result) {

			if (dialog.isShowing()) {
				dialog.dismiss();

			}
			if (_pageIsDying) {
				return;
			}
			if (results == null
					|| results.getData() == null) {
				Toast.makeText(_context, "Cannot load page", Toast.LENGTH_LONG)
				.show();
			} else if (isDownload) {
				Toast.makeText(_context, "Download Completed", Toast.LENGTH_LONG)
				.show();
			}

			if (!(isDownload || ((results == null)) || (results.getData() == null))) {

				updateOutput(results.getData(), url);
			}

		}

		/**
		 * Called on the worker thread; publishProgress moves the value to onProgressUpdate on the
		 * UI thread.
		 */
		@Override
		public void updateProgress(int percent) {
			publishProgress(percent);
		}

	}

	// The marker reply turns certificate mode off and loads the URL normally. Any other reply is
	// shown as UTF-8 HTML with the URL as its base, so relative links resolve against it, and
	// certificate mode is turned on.
	private void updateOutput(String outputToSend, String url) {
		if (outputToSend.equals(NO_AUTHENTICATION_REQUIRED)) {

			isClientCert = false;

			_webView.loadUrl(url);

		} else {

			isClientCert = true;

			_webView.getSettings().setDefaultTextEncodingName("utf-8");

			_webView.loadDataWithBaseURL(url, outputToSend, "text/html",
					"utf-8", null);
		}

	}

	// gets the client certificate file to be used as a certificate argument
	// to the http api methods.
	private File getClientCertFile() {
		// Built the same way as in loadCertiFicate, by plain concatenation.
		String path = FileSystemLocations
				.getApplicationResourcesDirAbsolutePath() + _certificatePath;
		return new File(path);
	}

	@Override
	public void cleanUpIfPossible() {
		super.cleanUpIfPossible();
		// After the parent cleanup, the WebView databases with these names are deleted through the
		// WebView's context.
		_webView.getContext()
		.deleteDatabase("webview.db");
		_webView.getContext().deleteDatabase(
				"webviewCache.db");
	}

}
