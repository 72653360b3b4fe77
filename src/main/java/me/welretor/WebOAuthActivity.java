/*
 * Runs a web-based sign-in or page flow inside a WebView, with the flow chosen by the MODE extra:
 * Facebook, LinkedIn, SSO, an add-event page, or identity-service SSO. onCreate builds the
 * Facebook and LinkedIn helpers, clears cookies and loads the start URL for the chosen mode.
 * CustomWebViewClient keeps all navigation inside the WebView and watches URLs for each mode's
 * callback. processResult or processSSOData then turns that callback into an activity result.
 * Results return as intent extras with RESULT_OK; onError and unknown modes finish with
 * RESULT_CANCELED.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.Facebook;
import me.welretor.social.LinkedIn;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

@SuppressLint("Registered")
public class WebOAuthActivity extends AppCompatActivity {

	/**
	 * Values for INTENT_ARG_MODE; a missing or unlisted value cancels in onCreate.
	 */
	public static final int MODE_FACEBOOK = 1;
	public static final int MODE_LINKEDIN = 2;
	public static final int MODE_SSO = 3;
	public static final int MODE_ADD_EVENT = 4;
	public static final int MODE_SSO_IS = 5;
	/**
	 * Identity-service redirect. A finished page whose lowercased URL contains this string
	 * completes MODE_SSO_IS.
	 */
	public static final String IS_ANDROID_AUTH_CALLBACK = "https://android.app.example/auth/callback";
	public static final String INTENT_ARG_MODE = "MODE";
	public static final String INTENT_ARG_LINKEDIN_SAVE_USER = "LINKEDIN_SAVE_USER";
	public static final String INTENT_RESULT_USER = "USER";
	public static final String INTENT_RESULT_TOKEN = "TOKEN";
	public static final String INTENT_RESULT_USER_ID = "USER_ID";
	public static final String INTENT_RESULT_USER_EMAIL = "USER_EMAIL";
	public static final String INTENT_RESULT_SECRET = "SECRET";
	public static final String INTENT_RESULT_GLOBAL_USER_ID = "GLOBAL_USER_ID";
	public static final String INTENT_RESULT_IS_AUTH_CODE = "IS_AUTH_CODE";
	/**
	 * Passed as the second format argument of the LinkedIn authorize URL.
	 */
	public static final String STATE_CODE = "25475892";
	private static final String TAG = WebOAuthActivity.class.getSimpleName();
	@Inject
	ServiceInfo serviceInfo;
	private LinkedIn linkedIn;
	private WebView webView;
	private Facebook facebook;
	private String linkedInCallbackUrl;
	private int mode;
	private String linkedInAuthorizedURL;
	private String encodedCallback;
	private View mLoadingSpinner;
	private boolean savedLinkedInUser;
	private boolean isIdentityService;
	/**
	 * One-shot prefix that the injected script puts before the page HTML; processSSOData accepts
	 * only input starting with it. Volatile because JavaScript-interface calls arrive on a WebView
	 * thread, not the main thread.
	 */
	private volatile String ssoRequestToken;

	/**
	 * Sets only the mode; the LinkedIn save-user flag must be added to the returned intent
	 * separately.
	 */
	public static Intent createIntent(Context context, @ModeTypes int mode) {
		Intent intent = new Intent(context, WebOAuthActivity.class);
		intent.putExtra(INTENT_ARG_MODE, mode);
		return intent;
	}

	/**
	 * Called from page script as window.HTMLOUT.processSSOData, and ignores input that does not
	 * start with the current token. For example, with token "t1" and input
	 * "t1<head>...PasswordToken=p9...GlobalUserId=g7...", pass is "p9" and globalUserId is "g7".
	 * If either value is empty, no result is set and the page stays open.
	 */
	@JavascriptInterface
	public void processSSOData(String html) {
		try {
			String requestToken = ssoRequestToken;
			if (requestToken == null || html == null || !html.startsWith(requestToken)) {
				return;
			}
			// Cleared before parsing, so the same token is not accepted a second time.
			ssoRequestToken = null;
			html = html.substring(requestToken.length());

			String pass = getSSOProperty("PasswordToken", html);
			String email = getSSOProperty("EmailAddress", html);
			String globalUserId = getSSOProperty("GlobalUserId", html);
			if (!StringUtils.isEmpty(globalUserId) && !StringUtils.isEmpty(pass)) {
				Intent intent = new Intent();
				intent.putExtra(INTENT_ARG_MODE, mode);
				intent.putExtra(INTENT_RESULT_TOKEN, pass);
				intent.putExtra(INTENT_RESULT_USER_EMAIL, email);
				intent.putExtra(INTENT_RESULT_GLOBAL_USER_ID, globalUserId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		} catch (Exception e) {
			onError(e);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injects serviceInfo, which must happen before any launch method reads it.
		WelreTorApplication.getInstance().inject(this);
		isIdentityService = getResources().getBoolean(R.bool.identity_service_authentication);
		setContentView(R.layout.web_oauth);

		mLoadingSpinner = findViewById(R.id.loading_spinner);

		WelreTorApplication app = ((WelreTorApplication) getApplication());

		facebook = new Facebook(app.getFacebookAuthorizeUrl(), app.getFacebookAppId(), app.getFacebookCallbackUrl(), app.getFacebookConsumerKey(), app.getFacebookConsumerSecret());
		linkedInCallbackUrl = app.getLinkedInCallbackUrl();
		try {
			// URL-encoded because it is inserted into a query string of the authorize URL.
			encodedCallback = URLEncoder.encode(linkedInCallbackUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			DDLog.e("Problems Encoding callback", e);
		}
		// The configured authorize URL is a format string, filled in order with the app id,
		// STATE_CODE and the encoded callback.
		linkedInAuthorizedURL = String.format(app.getLinkedInAuthorizeUrl(), app.getLinkedInAppId(), STATE_CODE, encodedCallback);
		savedLinkedInUser = getIntent().getBooleanExtra(INTENT_ARG_LINKEDIN_SAVE_USER, false);

		// LinkedIn finishes the activity itself: non-null data becomes RESULT_OK with that intent,
		// and null becomes RESULT_CANCELED.
		linkedIn = new LinkedIn(WebOAuthActivity.this, new LinkedIn.LoginCallback() {
			@Override
			public void onResult(Intent data) {
				if (data != null) {
					setResult(RESULT_OK, data);
					finish();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		linkedIn.setSaveUser(savedLinkedInUser);
		webView = (WebView) findViewById(R.id.webOAuthView);
		// JavaScript is needed by the provider pages and by the SSO HTML extraction script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		if (!UIUtils.isTwitterOffForSecurity(this)) {
			// The bridge is exposed as HTMLOUT only when UIUtils.isTwitterOffForSecurity returns
			// false. processSSOData is reachable only through this bridge.
			webView.addJavascriptInterface(this, "HTMLOUT");
		}
		// Removes all stored cookies so no earlier web session carries into this sign-in.
		clearCookies();
		// Read after the helpers are built, because each launch method uses them.
		mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);
		if (mode == MODE_FACEBOOK) {
			launchOAuthFacebook();
		} else if (mode == MODE_LINKEDIN) {
			launchOAuthLinkedIn();
		} else if (mode == MODE_SSO) {
			launchOAuthSSO();

		} else if (mode == MODE_ADD_EVENT) {
			launchAddEvent();
		} else if (mode == MODE_SSO_IS) {
			launchSSOIS();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	private void launchSSOIS() {
		try {
			String url = createSSOUISrl();
			webView.loadUrl(url);
		} catch (Exception e) {
			onError(e);
		}
	}

	private String createSSOUISrl() {
		// Joins the identity base URL, the path formatted with the identity identifier, and a
		// redirect_uri parameter taken as is from resources.
		return serviceInfo.getIdentityUrl() + getResources().getString(R.string.sso_url_IS, serviceInfo.getIdentityIdentifier()) + "redirect_uri=" + getResources().getString(R.string.sso_url_IS_redirect_uri);
	}

	private void clearCookies() {
		// Created before CookieManager is used, which older platform versions require.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	private void launchOAuthSSO() {
		try {
			String url = createSSOUrl();
			webView.loadUrl(url);
		} catch (Exception e) {
			onError(e);
		}
	}

	private void launchAddEvent() {
		try {

			if (isIdentityService) {
				// With the identity service, the stored access token is sent in an Authorization
				// Bearer header. Otherwise the URL itself is OAuth-signed.
				String accessToken = new SharedPrefIdentityCrendentialStore(WelreTorApplication.getInstance()).get().getAccessToken();

				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer " + accessToken);
				webView.loadUrl(createAddEventUrl(), headers);
			} else {
				String url = createAddEventUrl();
				url = ServerApi.signWithOauth(url);
				webView.loadUrl(url);
			}

		} catch (Exception e) {
			onError(e);
		}
	}

	private String createAddEventUrl() {
		return getString(R.string.add_event_flow_url);
	}

	private String createSSOUrl() {
		// Fills the SSO URL resource with the bundle id from StateManager.
		return getResources().getString(R.string.sso_url, StateManager.getBundleId(getBaseContext()));
	}

	protected void launchOAuthFacebook() {
		try {

			String authUrl = facebook.getAuthorizeUrl();

			webView.loadUrl(authUrl);
		} catch (Exception e) {
			onError(e);
		}
	}

	protected void launchOAuthLinkedIn() {
		// An empty authorize URL cancels instead of loading.
		if (!StringUtils.isEmpty(linkedInAuthorizedURL)) {
			webView.loadUrl(linkedInAuthorizedURL);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Branches on mode, not on which URL matched. Facebook exchanges the callback for a token and
	 * reports through the asynchronous updateToken callback. MODE_SSO_IS returns the code query
	 * parameter, or null if it is absent. MODE_SSO does nothing here because it finishes in
	 * processSSOData. MODE_ADD_EVENT only sets RESULT_CANCELED and leaves the page open.
	 */
	protected void processResult(String url) {
		if (mode == MODE_FACEBOOK) {
			try {
				facebook.retrieveAccessToken(url);
				final String token = facebook.getAccessToken();
				final String userId = facebook.getId();

				OAuthTokenRequest tokenRequest = new OAuthTokenRequest();
				tokenRequest.setFacebookUserId(userId);
				tokenRequest.setToken(token);

				facebook.updateToken(this, OAuthPartner.FACEBOOK, tokenRequest, new UpdateUserCallback() {

					@Override
					public void userUpdated(User user) {

						if (user == null) {
							setResult(RESULT_CANCELED);
							finish();
						} else {
							Intent intent = new Intent();
							// A Facebook result carries the mode under the key
							// "INTENT_RESULT_MODE".
							intent.putExtra("INTENT_RESULT_MODE", mode);
							intent.putExtra(INTENT_RESULT_USER, user);
							intent.putExtra(INTENT_RESULT_TOKEN, token);
							intent.putExtra(INTENT_RESULT_USER_ID, userId);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});

			} catch (Exception e) {
				onError(e);

			}
		} else if (mode == MODE_LINKEDIN) {
			linkedIn.processResult(url);				
		} else if (mode == MODE_SSO_IS) {
			Uri uri = Uri.parse(url);

			Intent intent = new Intent();
			intent.putExtra(INTENT_ARG_MODE, mode);
			intent.putExtra(INTENT_RESULT_IS_AUTH_CODE, uri.getQueryParameter("code"));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (mode != MODE_SSO) {
			setResult(RESULT_CANCELED);
		}

	}

	/**
	 * Logs the error, then cancels and closes. The launch methods that have a try block, and the
	 * Facebook and SSO parsing, send their exceptions here.
	 */
	protected void onError(Exception e) {

		DDLog.e(TAG, e.getMessage(), e);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private String getSSOProperty(String property, String html){
		Pattern pattern = Pattern.compile(property+"=[.@0-9a-zA-Z_-]+",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern
				.matcher(html);
		if (matcher.find())
		{
			String text = matcher.group();
			if (text != null) {
				return text.replaceAll("(?i)"+property+"\\=", "");
			}
		}
		return "";
	}
	private class CustomWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			if (url.startsWith(facebook.getCallbackUrl())) {
				processResult(url);
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Checks run in order, so a LinkedIn callback match wins whatever the mode.
			if (url.startsWith(linkedInCallbackUrl)) {
				processResult(url);
			} else if (url.toLowerCase(Locale.US).contains("callback.aspx") && mode == MODE_SSO ) {
				// A fresh UUID for each callback page. The script puts it before the document
				// HTML, wraps that HTML in head tags, and sends it over the bridge.
				ssoRequestToken = UUID.randomUUID().toString();
				webView.loadUrl("javascript:window.HTMLOUT.processSSOData('" + ssoRequestToken + "<head>'+document.documentElement.outerHTML+'</head>');");

			}else if (url.toLowerCase(Locale.US).contains(IS_ANDROID_AUTH_CALLBACK) && mode == MODE_SSO_IS ) {
				processResult(url);
			}
			// Every finished page, callback pages included, hides the spinner and shows the
			// WebView again.
			mLoadingSpinner.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every navigation in this WebView rather than an external browser, so the
			// callback URLs checked above are observed.
			webView.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoadingSpinner.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the WebView laid out while it loads, so only the spinner shows.
			webView.setVisibility(View.INVISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
	/**
	 * Source-only lint constraint that limits the mode argument of createIntent to the five MODE
	 * constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({MODE_FACEBOOK, MODE_LINKEDIN, MODE_SSO, MODE_ADD_EVENT, MODE_SSO_IS})
	public @interface ModeTypes {
	}
}
