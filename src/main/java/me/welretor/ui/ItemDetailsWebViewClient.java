package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * Routes every link clicked in item details to the app, mail, viewer, dialer or an in-app browser
 * instead of loading it inside this WebView.
 */
public class ItemDetailsWebViewClient extends WebViewClient {
	protected ItemDetailsWebView.UrlListener mUrlListener;
	protected ItemDetailsWebView.PageFinishedListener mPageFinishedListener;
	private Context mContext;
	public ItemDetailsWebViewClient(Context c) {
		mContext = c;
	}
	
	public void setPageFinishedListener(ItemDetailsWebView.PageFinishedListener listener) {
		mPageFinishedListener = listener;
	}
	
	public void setUrlListener(ItemDetailsWebView.UrlListener listener) {
		mUrlListener = listener;
	}
	
	/**
	 * 
	 * @param view
	 *            the webview
	 * @param url
	 *            this is the url being loaded by the webview. we will intercept
	 *            the url and handle it accordingly
	 * @return always true, since the url is handled here instead of by the
	 *         webview
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A match anywhere in the URL counts, not only at the start, so wrapped app routes are
		// handled too.
		if (url.contains("tt://") || url.contains("dd://")) {
			// this is a tt app specific url, we will handle the intent here.
			// No need for the webview to handle anything
	        Intent i = RouteHelper.getIntentFromRoute(url, mContext, null);
			mContext.startActivity(i);
		} else if(url.startsWith("mailto:")){
			MailTo mt = MailTo.parse(url);
			Intent i = UIUtils.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			mContext.startActivity(i);
		} else if(url.contains(".pdf")){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if(Utils.canIntentBeHandled(mContext, browserIntent)){
				mContext.startActivity(browserIntent);
			} else {
				Toast.makeText(mContext, R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
			}
		} else if (url.startsWith("tel:")){
			// ACTION_VIEW with a tel: URI opens the dialer with the number filled in, without
			// placing the call.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);
		} else {
			// Only this branch checks for a null context; the other branches would fail on a null
			// context.
			if (mContext != null) {
				Intent intent = new Intent(mContext, WebsiteFragmentActivity.class);
				intent.putExtra("ARGS", url);
				mContext.startActivity(intent);
			}
		}

		// The listener is told about every URL, whichever branch handled it.
		if (mUrlListener != null) {
			mUrlListener.onURLClicked(url);
		}
		

		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url){
		if(mPageFinishedListener != null)
			mPageFinishedListener.onPageFinished(url);
	}

}
