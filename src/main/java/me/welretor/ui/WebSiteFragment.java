/*
 * Builds a web page screen from fragment arguments. createFragment stores the address and flags,
 * onCreateView sets up the web view and loads the address that getUrlToLoad derives, and the back
 * and destroy callbacks work on the same mWebView field. The progress bar is hidden when the first
 * page finishes loading, or at once when there is no address.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

import me.welretor.R;

/**
 * Shows a web page. Links stay in the page; a PDF can be shown through Google's document viewer,
 * since the web view can't show one itself.
 */
public class WebSiteFragment extends BaseFragment {

    public static final String URL = "ARGS";
    public static final String IS_MICROAPP = "ARGS2";
    public static final String EMBED_GOOGLE_DOC_URL = "embedGoogleDocUrl";
    private static final String GOOGLE_DOC_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    private WebView mWebView;

    public static WebSiteFragment createFragment(String url, boolean isMicroApp) {
        return createFragment(url, isMicroApp, false);
    }

    /**
     * The values go into the arguments Bundle, so the fragment manager can rebuild the fragment
     * later with the same address and flags.
     */
    public static WebSiteFragment createFragment(String url, boolean isMicroApp, boolean embedGoogleDocUrl) {
        WebSiteFragment fragment = new WebSiteFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putBoolean(IS_MICROAPP, isMicroApp);
        args.putBoolean(EMBED_GOOGLE_DOC_URL, embedGoogleDocUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.website_fragment, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.website_progress);
        mWebView = (WebView) view.findViewById(R.id.website_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load the clicked link itself, so the new page
                // replaces the current one here instead of opening another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This runs on every page finish, and nothing shows the bar again, so later link
                // loads show no progress.
                progressBar.setVisibility(View.GONE);
            }
        });
        String url = getUrlToLoad();
        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            // With no address no page will ever finish, so the bar is hidden here instead.
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    private String getUrlToLoad() {
        String url = getArguments().getString(URL);
        if (url != null && getArguments().getBoolean(EMBED_GOOGLE_DOC_URL, false)
                && url.toLowerCase(Locale.US).endsWith(".pdf")) {
            url = GOOGLE_DOC_VIEWER_URL + Uri.encode(url);
        }
        return url;
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public boolean onBackButtonPressed(int keyCode) {
        // Returns true to consume the key while the page has history; otherwise the base fragment
        // decides.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackButtonPressed(keyCode);
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // The field is nulled after destroying, so onBackButtonPressed, which checks for null,
            // no longer touches the destroyed view.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public String getViewTrackerConstant() {
        return "web";
    }
}
