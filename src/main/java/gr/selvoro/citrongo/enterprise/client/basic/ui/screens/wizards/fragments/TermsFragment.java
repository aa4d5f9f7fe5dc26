/*
 * Shows the terms page in a web view with an accept button whose text can be overridden by the
 * build configuration. A click stores the acceptance time in private preferences and then tells
 * the hosting activity, which must implement OnAcceptTermsClickListener or attaching throws.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;

import java.util.Date;

public class TermsFragment extends Fragment {

    private OnAcceptTermsClickListener mOnAcceptClickListener;

    /**
     * Name of the preferences file and the key of the acceptance timestamp, public so other code
     * can read when the terms were accepted.
     */
    public static final String PREF_TERMS_NAME = "terms_preferences";
    public static final String PREF_KEY_TIMESTAMP = "terms_accepted_on";

    private WebView mWebView;
    private Button mButtonAccept;


    public static TermsFragment newInstance() {
        TermsFragment frag = new TermsFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but the view and web view are still rebuilt
        // each time.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
    super.onAttach(activity);
        try {
            // Casting here makes a host without the listener fail as soon as the fragment is
            // attached.
            mOnAcceptClickListener = (OnAcceptTermsClickListener) activity;
        } catch (ClassCastException cce) {
            throw new RuntimeException(activity.getLocalClassName() + " must implement OnAcceptClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_terms, container, false);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mButtonAccept = (Button) view.findViewById(R.id.button_accept);
        // Software rendering together with the transparent background lets the layout behind show
        // through the page.
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // A non-empty label from the build configuration wins; null or empty falls back to the
        // default accept-terms string.
        String label = CompilationConfiguration.getInstance().getSetupButtonText();
        if (!TextUtils.isEmpty(label)) {
            mButtonAccept.setText(label);
        } else {
            mButtonAccept.setText(R.string.wizard_accept_terms);
        }

        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remember when the user accepted the terms
                SharedPreferences prefs = getActivity().getSharedPreferences(PREF_TERMS_NAME, Context.MODE_PRIVATE);
                // Stored as milliseconds since the epoch in a preferences file opened with MODE_PRIVATE,
                // private to the app. commit() writes synchronously, so the timestamp is saved
                // before onAcceptTerms runs.
                prefs.edit().putLong(PREF_KEY_TIMESTAMP, new Date().getTime()).commit();

                // Reached only after the timestamp has been committed.
                mOnAcceptClickListener.onAcceptTerms();
            }
        });

        // The fragment is retained, but each view it creates has a new web view, so the page is
        // loaded every time, also when state is being restored.
        mWebView.loadUrl(getString(R.string.wizard_terms_page_url));

        return view;
    }

    public interface OnAcceptTermsClickListener {
        void onAcceptTerms();
    }
}
