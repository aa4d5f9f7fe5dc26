package gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;

import timber.log.Timber;

/**
 * Fragment that shows the AppZone about page.
 */
@SuppressWarnings("UnusedDeclaration")
public class AppZoneAboutFragment extends Fragment {

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.appzone_about, container, false);

		WebView myWebView = (WebView) v.findViewById(R.id.appzone_about_webview);
		// `setAllowFileAccessFromFileURLs` exists only from API 16 (Jelly Bean), hence the version
		// check and the `NewApi` suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		try {
			String html = ResourceHelper.loadStringFromRaw(getActivity(), "appzone_about");
			// A null result loads nothing and leaves the `WebView` empty.
			if (null != html) {
				myWebView.loadDataWithBaseURL("file://", html, "text/html", "utf-8", null);
			}
		} catch (Exception e) {
			// Any exception is logged at debug level; the stack trace is printed only when logging
			// is enabled in the build configuration.
			Timber.d(e, "Cannot load about html.");
			if (CompilationConfiguration.isLoggingEnabled()) {
				e.printStackTrace();
			}
		}

		return v;
	}

}
