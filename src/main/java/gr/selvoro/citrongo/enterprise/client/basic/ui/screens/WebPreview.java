/*
 * Shows a remote file in a WebView. The URL passed in the intent goes to a background task that
 * asks CitronGoServicesProvider to retrieve the file, and the string it returns is loaded into the
 * WebView as a URL. A progress indicator is shown from the start of the fetch until the page
 * finishes, the load fails, or the task returns nothing. Resume and pause are reported to
 * GlobalApplicationContext, and each user interaction to InactivityGuard.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import timber.log.Timber;

/**
 * This activity is used for inAppBrowser to open the URLS through webkit webview
 */
public class WebPreview extends Activity {
	/**
	 * Without this extra no fetch starts and the WebView stays empty.
	 */
	public static final String URL_FOR_PREVIEW = "preview_url"; // The caller should use this key in the bundle it provides to the intent 

	private WebView _webView;
	private ProgressIndicator _progressIndicator;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_preview_page);
		setTitle(R.string.FILE_PREVIEW_PAGE_TITLE);
		
		_webView = (WebView) findViewById(R.id.webPreviewHTMLBody);		
		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webViewSettings = _webView.getSettings();
		// Passwords and form data entered in the page are not stored by the WebView.
		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		
		// Let user zoom if the page wants so
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			boolean supportMultiTouch = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
			// setDisplayZoomControls exists from API 11; the on-screen zoom buttons appear only on
			// devices without multitouch, where pinch zoom is unavailable.
			webViewSettings.setDisplayZoomControls(!supportMultiTouch);
		}
		
		// set the TextZoom to 120% on API >= 14
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webViewSettings.setTextZoom(120);
		}
		_webView.setWebChromeClient(new WebChromeClient());
		_webView.setWebViewClient(new WebViewClient() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView wview, String urlFinished) {
				// Web page finished loading so dismiss the progress dialog
				dismissProgessDialog();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String,
			 * java.lang.String)
			 */
			@Override
			public void onReceivedError(WebView wview, int errorCode, String description, String failingUrl) {
				dismissProgessDialog();
				Toast.makeText(WebPreview.this, "Cannot load page", Toast.LENGTH_LONG).show();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
			 * java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 // Every link opens in this same WebView instead of another app; returning true
				 // marks the navigation as handled here.
				 view.loadUrl(url);
				 return true;
			}
		});
		
		Intent callerIntent = getIntent();
		if (callerIntent != null && callerIntent.hasExtra(URL_FOR_PREVIEW)) {
			String previewUrl = callerIntent.getExtras().getString(URL_FOR_PREVIEW);
			// The indicator must exist before the task starts, because onPageFinished,
			// onReceivedError and an empty result all dismiss it.
			showFetchingHTMLPageProgressDialog();
			
			// Start fetching the preview page
			PreviewFileWorker filePreviewWorker = new PreviewFileWorker();
			filePreviewWorker.execute(previewUrl);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalApplicationContext.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalApplicationContext.activityPaused();
	}
	
	private void showFetchingHTMLPageProgressDialog() {
		// Each call creates a new indicator and replaces the reference.
		_progressIndicator = new ProgressIndicator(this);
		_progressIndicator.showProgressDialog(
				getResources().getString(R.string.LOADING_HTML_PAGE_IN_PROGRESS), true);
	}
	
	private void dismissProgessDialog() {
		// The null check and reset make repeated calls harmless: onPageFinished fires again for
		// each link followed later, after the field is already null.
		if (null != _progressIndicator) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserInteraction()
	 */
	@Override
	public void onUserInteraction() {
		Timber.d("onUserInteraction()");
		super.onUserInteraction();
		// Every touch or key interaction with this screen is reported to the inactivity guard.
		InactivityGuard.getInstance().userInteracted();
	}

	/**
	 * Preview file worker
	 */
	private class PreviewFileWorker extends AsyncTask<String, Integer, String> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
        protected String doInBackground(String... params) {
			// Only the first argument is used; execute() is called with exactly one URL.
			String oneTimePreviewUrl = params[0];
			
			return CitronGoServicesProvider.getInstance().retrieveRemoteFile(oneTimePreviewUrl);
        }
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
        protected void onPostExecute(String oneTimePreviewUrl) {
	        // The string returned by retrieveRemoteFile is loaded as a URL; null or empty means
	        // the retrieval failed, so the indicator is closed and a toast is shown.
	        if (null != oneTimePreviewUrl && oneTimePreviewUrl.length() > 0) {
				_webView.loadUrl(oneTimePreviewUrl);
			} else {
				dismissProgessDialog();
				Toast.makeText(WebPreview.this, "Cannot load page", Toast.LENGTH_LONG).show();
			}
        }
	}
}
