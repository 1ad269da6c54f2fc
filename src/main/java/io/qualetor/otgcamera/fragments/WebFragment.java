package io.qualetor.otgcamera.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

// A title bar with back, home and forward over a WebView; subclasses give the page in setUrlParameters.
public class WebFragment extends MainActivity.FragmentBase {

    private String mTitle;
    private String mUrl;
    private String mHomeUrl;
    private WebView mWebView;

    // subclasses call setParameters here
    protected void setUrlParameters() {
    }

    // homeUrl null makes the first page the home page
    protected void setParameters(String title, String url, String homeUrl) {
        mTitle = title;
        mUrl = url;
        mHomeUrl = (homeUrl != null) ? homeUrl : url;
    }

    // true when the URL is handled here and must not be loaded
    protected boolean preprocessUrl(String url) {
        return false;
    }

    protected void onBack() {
        if (mWebView != null && mWebView.canGoBack())
            mWebView.goBack();
        else
            popFragment();
    }

    @Override
    public boolean onBackPressed() {
        onBack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        setUrlParameters();

        ((TextView)view.findViewById(R.id.web_title)).setText(mTitle);
        mWebView = view.findViewById(R.id.web_browser);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return preprocessUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return preprocessUrl(url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // loads that bypass shouldOverrideUrlLoading (e.g. server redirects) are caught here
                if (preprocessUrl(url))
                    webView.stopLoading();
                else
                    super.onPageStarted(webView, url, favicon);
            }
        });

        view.findViewById(R.id.web_button_back).setOnClickListener(v -> onBack());
        view.findViewById(R.id.web_button_home).setOnClickListener(v -> loadUrl(mHomeUrl));
        view.findViewById(R.id.web_button_forward).setOnClickListener(v -> {
            if (mWebView.canGoForward())
                mWebView.goForward();
        });

        loadUrl(mUrl);
        return view;
    }

    private void loadUrl(String url) {
        if (url != null && !preprocessUrl(url))
            mWebView.loadUrl(url);
    }
}
