/*
 * Loads the badge URL from the fragment arguments into a JavaScript-enabled WebView and hides the
 * progress bar once a page finishes loading.
 */
package me.welretor.ui.attendeebadge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.welretor.R;
import me.welretor.ui.BaseFragment;

/**
 * The attendee's event badge, a page of the event platform shown in the app.
 */
public class AttendeeBadgeFragment extends BaseFragment {

    /**
     * Arguments key for the badge URL; createInstance writes it and onCreateView reads it.
     */
    private static final String BADGE_URL = "ARGS";

    public static AttendeeBadgeFragment createInstance(String badgeUrl) {
        AttendeeBadgeFragment fragment = new AttendeeBadgeFragment();
        Bundle args = new Bundle();
        args.putString(BADGE_URL, badgeUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.attendee_badge_fragment, container, false);
        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.attendee_badge_progress);
        WebView webView = (WebView) root.findViewById(R.id.attendee_badge_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages of the badge stay in this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden after the first finished page and never shown again, so later pages
                // inside the badge load without the spinner.
                progressBar.setVisibility(View.GONE);
            }
        });
        // Requires the fragment to come from createInstance, since the URL is read only from its
        // arguments.
        webView.loadUrl(getArguments().getString(BADGE_URL));
        return root;
    }

    @Override
    public String getViewTrackerConstant() {
        return "attendeeBadge";
    }
}
