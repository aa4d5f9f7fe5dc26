/*
 * Shows a web page, whose address comes from a string resource, above an accept button, and passes
 * a tap on that button to the hosting activity. onAttach casts the activity to
 * OnAcceptClickListener, so the host must implement it or attaching fails. onCreateView then
 * builds and configures the web view and wires the button to that listener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class AboutFragment extends Fragment
{
    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    public interface OnAcceptClickListener
    {
        void onAccept();
    }

    private WebView mWebView;
    private Button mButtonAccept;
    OnAcceptClickListener mOnAcceptClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onAttach runs again with the new
        // activity and replaces the listener reference.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mOnAcceptClickListener = (OnAcceptClickListener) activity;
        }
        catch (ClassCastException cce)
        {
            // Fails at attach time rather than later on the first button tap.
            throw new RuntimeException(activity.getLocalClassName() + " must implement OnAcceptClickListener");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wizard_about, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview);
        mButtonAccept = (Button) view.findViewById(R.id.button_accept);

        // A transparent background lets the layout behind the web view show through the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // setDisplayZoomControls and setLayerType exist only from API 11, which @TargetApi covers;
        // older devices keep the default settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mButtonAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // onAttach runs before onCreateView, so the listener is already set whenever this
                // button exists.
                mOnAcceptClickListener.onAccept();
            }
        });

        // The fragment is retained, but each view it creates has a new web view, so the page is
        // loaded every time, also when state is being restored.
        mWebView.loadUrl(getString(R.string.wizard_about_page_url));

        return view;
    }
}
