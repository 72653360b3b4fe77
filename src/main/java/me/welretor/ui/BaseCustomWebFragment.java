package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A web page of the event's site that talks back to the app: the subclass names the page, a
 * JavaScript bridge object with its name, and a script that is run once the page has loaded to
 * hook the page up to the bridge.
 */
public abstract class BaseCustomWebFragment extends BaseFragment {

    private WebView mWebView;

    public abstract String getUrlToLoad();

    protected abstract String getJavaScriptFunctionToLoad();

    protected abstract Object getJavascriptInterFace();

    protected abstract String getJavaScriptInterfaceName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(getJavascriptInterFace(), getJavaScriptInterfaceName());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of the event's site stay here, with the bridge; a page of any other site
                // opens in the browser.
                Uri uri = Uri.parse(url);
                if (StringUtils.equals(uri.getHost(), Uri.parse(getUrlToLoad()).getHost())) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl(getJavaScriptFunctionToLoad());
            }
        });
        mWebView.loadUrl(getUrlToLoad());
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
