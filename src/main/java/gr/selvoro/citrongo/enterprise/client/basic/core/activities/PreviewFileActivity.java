/*
 * Shows a remote file in a WebView. onCreate configures the view and reads the "fileurl" extra.
 * Each onStart fetches the file through CitronGoServicesProvider on a worker thread and loads the
 * returned URL on the UI thread. A progress indicator shown before the fetch is dismissed when a
 * page finishes loading or fails. The clipboard is cleared on pause, stop and destroy and restored
 * on resume, and the activity registers itself on the global activity stack.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

public class PreviewFileActivity  extends BaseSherlockFragmentActivity {

    /**
     * Non-null only while an indicator is showing; the show and dismiss methods use that to keep
     * at most one.
     */
    private ProgressIndicator _progressIndicator;
    private WebView _webView;

    private String _fileUrl;

    /**
     * Does nothing if an indicator is already showing, e.g. when onStart runs again before the
     * previous load has finished.
     */
    private void showFetchingHTMLPageProgressDialog() {
        if(_progressIndicator == null){
            _progressIndicator = new ProgressIndicator(this);
            _progressIndicator.showProgressDialog(getResources().getString(R.string.LOADING_HTML_PAGE_IN_PROGRESS), true);
        }
    }

    /**
     * Nulling the field lets the next show create a fresh indicator; calling this twice is
     * harmless.
     */
    private void dismissProgessDialog(){
        if(_progressIndicator!=null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalApplicationContext.addCurrentActivityToStack(this);
        this.setContentView(R.layout.file_preview_activity);

        _webView = (WebView) this.findViewById(R.id.webPreviewHTMLBody);
        _webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings webViewSettings = _webView.getSettings();
        // Passwords and form data entered in the preview are not stored by the WebView.
        webViewSettings.setSavePassword(false);
        webViewSettings.setSaveFormData(false);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb on; on multitouch devices the
        // on-screen zoom buttons are hidden, while other devices keep them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean multiTouchSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            webViewSettings.setDisplayZoomControls(!multiTouchSupport);
        }

        _webView.setWebChromeClient(new WebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including pages reached through links.
                dismissProgessDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                dismissProgessDialog();
                Toast.makeText(PreviewFileActivity.this, "Cannot load page", Toast.LENGTH_LONG).show();
            }

            // Links load in this same WebView; returning true tells WebView the load was handled
            // here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });

        this.setTitle(this.getString(R.string.FILE_PREVIEW_PAGE_TITLE));

        //get preview Url
        Intent intent = this.getIntent();
        if(intent!=null){
            // If the extra is missing, _fileUrl stays null and onStart loads nothing.
            _fileUrl = intent.getStringExtra("fileurl");
        }
    }

    /**
     * Runs on every start, so each return to the foreground fetches and reloads the file again.
     * The fetch runs on a worker thread, and loadUrl is posted back to the UI thread. A null
     * result dismisses the indicator and shows an error.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //download and preview
        if(_fileUrl!=null){
            showFetchingHTMLPageProgressDialog();
            Thread downloadThread = new Thread() {
                @Override
                public void run() {
                    // Runs off the UI thread; it yields the URL to display, or null when retrieval
                    // fails.
                    final String previewUrl = CitronGoServicesProvider.getInstance().retrieveRemoteFile(_fileUrl);
                    if (previewUrl != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the load is posted here; the indicator is dismissed later
                                // by onPageFinished or onReceivedError.
                                _webView.loadUrl(previewUrl);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgessDialog();
                                Toast.makeText(PreviewFileActivity.this, "Cannot load page", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            downloadThread.start();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Paired with activityResumed in onResume.
        GlobalApplicationContext.activityPaused();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplicationContext.activityResumed();
        ClipboardSecurity.getInstance().restoreClipBoardText();
    }
}
