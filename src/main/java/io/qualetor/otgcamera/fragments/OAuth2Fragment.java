/*
 * Shows an OAuth2 authorization page in the web view and ends the flow in one of two ways. The
 * first load whose URL starts with the exit URI is reported through redirected and the fragment is
 * popped; if the fragment is destroyed before that, userCancelled is reported. setAuthParameters
 * must be called before the view is set up, since the title, start URL, exit URI and callback come
 * from it.
 */
package io.qualetor.otgcamera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.qualetor.otgcamera.R;

public class OAuth2Fragment extends WebFragment {

    public interface ResultCallback {
        void userCancelled();
        void redirected(String redirectUrl);
    }

    private String mRedirectUri;
    private String mTitle;
    private String mAuthServerUrl;
    private ResultCallback mResultCallback;
    /**
     * Set on the first matching load so that redirected fires once and onDestroy does not also
     * report a cancel.
     */
    private boolean mRedirected;

    public void setAuthParameters(String title, String authServerUrl, String exitUri, ResultCallback resultCallback) {
        mTitle = title;
        mAuthServerUrl = authServerUrl;
        mRedirectUri = exitUri;
        mResultCallback = resultCallback;
        mRedirected = false;
    }

    @Override
    protected void setUrlParameters() {
        setParameters(mTitle, mAuthServerUrl, null);
    }

    @Override
    protected boolean preprocessUrl(String url) {
        // Prefix match: with exit URI X, a load of X followed by a query string matches. Each
        // match, repeats included, returns true.
        if (url.startsWith(mRedirectUri)) {
            if (!mRedirected) {
                mRedirected = true;
                mResultCallback.redirected(url);
                popFragment();
            }

            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.web_button_home).setVisibility(View.GONE);
            view.findViewById(R.id.web_button_forward).setVisibility(View.GONE);

            // use the system's default HTTP user agent for the web view
            ((WebView)view.findViewById(R.id.web_browser)).getSettings().setUserAgentString(System.getProperty("http.agent"));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // report cancellation if no redirect was received
        if (!mRedirected) {
            mResultCallback.userCancelled();
        }
    }

    /**
     * mRedirected stays false on this path, so userCancelled is reported once the fragment is
     * destroyed.
     */
    @Override
    protected void onBack() {
        // finish with Cancelled error when user presses back button
        popFragment();
    }
}
