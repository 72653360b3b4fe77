/*
 * Runs the Facebook authorization in an embedded web view and returns the outcome to the hosting
 * activity as its result. onCreateView builds a Facebook helper from the application's configured
 * URLs and keys. When the MODE argument is MODE_FACEBOOK it loads the authorize URL; any other
 * mode cancels at once. CustomWebViewClient keeps navigation inside the web view and hands any
 * resource under the callback URL to processResult. processResult extracts the token and user id
 * and sends them with updateToken, and the activity finishes with RESULT_OK only after the user
 * update arrives; any exception cancels and finishes.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.Facebook;
import me.welretor.social.UpdateUserCallback;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * A fragment which hosts a web view that runs the Facebook OAuth flow.
 */
public class WebOAuthFragment extends BaseFragment {
	
	private final static String TAG = LogUtils.getTag(WebOAuthFragment.class);

	/**
	 * Keys for extras on the result intent returned to the caller; MODE is also read from the
	 * fragment arguments.
	 */
	public final static String INTENT_RESULT_TOKEN = "TOKEN";
	public final static String INTENT_RESULT_SECRET = "SECRET";
	public final static String INTENT_RESULT_USER = "USER";
	public final static String INTENT_RESULT_USER_ID = "USER_ID";
	public final static String INTENT_ARG_MODE = "MODE";
	
	public final static int MODE_FACEBOOK = 1;
		
	private FragmentActivity fActivity;
	private Facebook facebook;
	private WebView webView;
	private Intent intent;

	private int mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
        // The arguments become an Intent here, before onCreateView runs, so getIntent already has
        // MODE when the mode is chosen.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(this.getArguments());

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is cached because the web view callbacks, the update callback and onError
		// all use it to set the result and finish.
		fActivity = getActivity();

		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.web_oauth,
				container, false);
		WelreTorApplication app = (WelreTorApplication) fActivity
				.getApplication();

		facebook = new Facebook(app.getFacebookAuthorizeUrl(),
				app.getFacebookAppId(), app.getFacebookCallbackUrl(),
				app.getFacebookConsumerKey(), app.getFacebookConsumerSecret());

		// Web Stuff
		webView = (WebView) view.findViewById(R.id.webOAuthView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());

		// A missing MODE gives -1, which reaches the default branch and cancels.
		mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);
		
		switch (mode) {
		case MODE_FACEBOOK:
			launchOAuthFacebook();
			break;

		default:
			fActivity.setResult(Activity.RESULT_CANCELED);
			fActivity.finish();
		}

		return view;
	}
	
	protected void launchOAuthFacebook() {
		try {
			String authUrl = facebook.getAuthorizeUrl();
			// Any failure while building or loading the authorize URL goes to onError, which
			// cancels.
			webView.loadUrl(authUrl);
		} catch (Exception e) {
			onError(e);
		}
	}
	
	protected void processResult(String url) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_ARG_MODE, mode);
		 
		if(mode == MODE_FACEBOOK) {
			try {
				Uri.parse(url);
				// The helper processes the callback URL first, and the token and user id are read
				// back from it afterwards.
				facebook.retrieveAccessToken(url);
				
				
				final String token = facebook.getAccessToken();
				final String userId = facebook.getId();
			
				OAuthTokenRequest tokenRequest = new OAuthTokenRequest();
				tokenRequest.setToken(token);
				tokenRequest.setFacebookUserId(userId);
				

				// The result with user, token and id is set when this callback runs, and only then
				// does the activity finish.
				facebook.updateToken(fActivity, OAuthPartner.FACEBOOK, tokenRequest, new UpdateUserCallback(){

					// Builds a new result intent that carries mode, user, token and user id, then
					// finishes with RESULT_OK.
					@Override
					public void userUpdated(User user) {
						Intent intent = new Intent();
						intent.putExtra(INTENT_ARG_MODE, mode);
						intent.putExtra(INTENT_RESULT_USER, user);
						intent.putExtra(INTENT_RESULT_TOKEN, token);
						intent.putExtra(INTENT_RESULT_USER_ID, userId);
						fActivity.setResult(Activity.RESULT_OK, intent);
						fActivity.finish();
					}
					
				});
			} catch (Exception e) {
				onError(e);
			}
		
		} else {
			fActivity.setResult(Activity.RESULT_CANCELED);
			fActivity.finish();
		}
	}
	
	protected void onError(Exception e) {
		
		// Shared by launch and result failures: logs the exception, then cancels and finishes.
		DDLog.e(TAG, e.getMessage(), e);
		
		fActivity.setResult(Activity.RESULT_CANCELED);
		fActivity.finish();
	}
	
	private class CustomWebViewClient extends WebViewClient {
		
		
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 	
			 // Loading the URL in this same web view and returning true keeps every redirect of
			 // the flow inside the fragment instead of an external browser.
			 webView.loadUrl(url);
			
		     return true;
		 }
		 
		 @Override
		 public void onPageFinished(WebView view, String url) {
		 	super.onPageFinished(view, url);
		
		 }
		 
		 @Override
		public void onLoadResource(WebView view, String url) {
			
			// Checked on each resource load with a prefix match, so the callback URL followed by a
			// query string is caught without waiting for the page to finish.
			if(url.startsWith(facebook.getCallbackUrl())) {
				processResult(url);
			} else {
				super.onLoadResource(view, url);
			}
		}
	}
	
	private Intent getIntent(){
		return intent;
	}
}
