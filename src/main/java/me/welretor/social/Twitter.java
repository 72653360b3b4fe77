/*
 * Connects a Twitter account in two ways and posts status updates with the stored credentials. The
 * Twitter SDK path (connectAccount, onActivityResult, the callback built in init) stores the
 * session token and secret in StateManager and announces the outcome on the EventBus. The signpost
 * path (getRequestToken, retrieveAccessToken, getToken and getTokenSecret, getScreenName) runs the
 * classic OAuth 1.0a exchange, keeping the token in the consumer; callers must fetch a request
 * token before supplying the verifier. postCheckin is static and signs a status update from the
 * stored token and secret.
 */
package me.welretor.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.events.Event;
import me.welretor.network.NetworkUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Twitter extends BaseSocialProvider {

	/**
	 * Event names posted to the default EventBus when the SDK login succeeds or fails.
	 */
	public static final String TWITTER_AUTH_FAILED = "TwitterAuthFailed";
	public static final String TWITTER_AUTHORIZED = "TwitterAuthorized";
	/**
	 * Ends in "?" so that postCheckin can append the status query parameter directly.
	 */
	public static final String TWITTER_POST_URL = "https://api.twitter.com/1.1/statuses/update.json?";
	private static final String TAG = LogUtils.getTag(Twitter.class);
	public static final String AUTHORIZATION = "Authorization";
	public static final String CONTENT_TYPE = "Content-Type";
	/**
	 * Used as the Content-Type header of the status post, while the empty body itself is built
	 * with MEDIA_TYPE_JSON.
	 */
	public static final String MULTI_PART = "multipart/form-data";

	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Volatile, so the double-checked creation in getTwitterAuthClient publishes a fully built
	 * client to other threads.
	 */
	volatile TwitterAuthClient authClient;
	Callback<TwitterSession> callback;

	private CommonsHttpOAuthProvider provider;
	private CommonsHttpOAuthConsumer consumer;
	private String callbackUrl;
	private String authorizeUrl;
	/**
	 * Holds the authorization URL from the last getRequestToken call. If a later call fails, the
	 * older value is returned again.
	 */
	private String id;

	public Twitter(Activity activity) {
		// The application context must be a WelreTorApplication; it supplies the keys and the
		// endpoints for the other constructor path.
		WelreTorApplication application = (WelreTorApplication) activity.getApplicationContext();
		init(activity, application.getTwitterConsumerKey(), application.getTwitterConsumerSecret(), application.getTwitterRequestUrl(), application.getTwitterAccessUrl(), application.getTwitterAuthorizeUrl(),
				application.getTwitterCallbackUrl());
	}

	public Twitter(Activity activity, String consumerKey, String consumerSecret, String requestTokenUrl, String accessTokenUrl, String authorizeUrl, String callbackUrl) {
		init(activity, consumerKey, consumerSecret, requestTokenUrl, accessTokenUrl, authorizeUrl, callbackUrl);
	}

	/**
	 * Both constructors end here, so each instance has a consumer, a provider and the SDK callback
	 * before any other method runs.
	 */
	protected void init(final Activity activity, String consumerKey, String consumerSecret, String requestTokenUrl, String accessTokenUrl, String authorizeUrl, String callbackUrl) {
		this.authorizeUrl = authorizeUrl;
		// An empty callback URL is stored as null. isInCallbackMode is then false and the request
		// token is fetched with "oob", the PIN flow.
		this.callbackUrl = (callbackUrl == null || "".equals(callbackUrl)) ? null : callbackUrl;
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		provider = new CommonsHttpOAuthProvider(requestTokenUrl, accessTokenUrl, authorizeUrl);
		checkTwitterCoreAndEnable();
		callback = new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				// A null result stores nothing and posts no event, so listeners hear nothing in
				// that case.
				if (result != null) {
					TwitterAuthToken authToken = result.data.getAuthToken();
					StateManager.saveTwitterAccessToken(activity, authToken.token);
					StateManager.saveTwitterAccessSecret(activity, authToken.secret);
					EventBus.getDefault().post(new Event(TWITTER_AUTHORIZED));
				}
			}

			@Override
			public void failure(TwitterException exception) {
				// Drop the stored access token if the login failed
				StateManager.saveTwitterAccessToken(activity, null);
				EventBus.getDefault().post(new Event(TWITTER_AUTH_FAILED));
			}
		};
	}

	public void connectAccount(Activity activity) {
		// Clears cookies and the SDK session first, so authorize always asks for a fresh login
		// instead of reusing a previous account.
		disconnnectAccount(activity);
		getTwitterAuthClient().authorize(activity, callback);
	}

	public void disconnnectAccount(Activity activity) {
		// The CookieSyncManager instance is created before CookieManager is used, as older Android
		// versions require. Only session cookies are removed.
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
		TwitterCore.getInstance().logOut();
		
	}

	/**
	 * Checks only the SDK session, not the tokens stored by the signpost flow or by the success
	 * callback.
	 */
	public static boolean isConnected() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
	}

	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public boolean isInCallbackMode() {
		return callbackUrl != null;
	}

	public boolean isCallingCallbackUrl(String url) {
		return isInCallbackMode() && url.startsWith(callbackUrl) && url.toLowerCase(Locale.US).contains("oauth_token") && url.toLowerCase(Locale.US).contains("oauth_verifier");
	}

	/**
	 * Blocks the calling thread until the token task finishes and returns the authorization URL
	 * that signpost produces. The context parameter is not used.
	 */
	public String getRequestToken(Context context) {
		try {
			id = new TwitterRequestTokenTask().execute().get();
		} catch (InterruptedException e) {
			DDLog.e(TAG, e.getMessage(), e);
		} catch (ExecutionException e) {
			DDLog.e(TAG, e.getMessage(), e);
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving token.", e);
		}
		return id;
	}

	public String getVerifierQueryParameter() {
		return "oauth_verifier";
	}

	public void retrieveAccessToken(String verifier) {
		try {
			// On success the consumer now holds the access token and secret that getToken and
			// getTokenSecret return; failures are only logged.
			provider.retrieveAccessToken(consumer, verifier);
		} catch (Exception e) {
			DDLog.e(TAG, e.getMessage(), e);
		}
	}

	public String getToken() {
		return consumer.getToken();
	}

	public String getTokenSecret() {
		return consumer.getTokenSecret();
	}

	/**
	 * Runs the request on the calling thread. The URL is signed with the consumer's current token,
	 * so retrieveAccessToken must have succeeded first; any failure returns null.
	 */
	public String getScreenName() {
		String screen_name = null;
		String returnUrl = "https://api.twitter.com/1.1/account/verify_credentials.json";
		HttpClient httpclient = new DefaultHttpClient();
		try {
			returnUrl = consumer.sign(returnUrl);
			HttpGet httpget = new HttpGet(returnUrl);
			HttpResponse response = httpclient.execute(httpget);
			InputStream data = response.getEntity().getContent();
			try {
				Gson gson = new Gson();
				// Gson fills PartnerUser by matching field names to JSON keys, which is why
				// screen_name keeps its underscore.
				PartnerUser partnerUser = gson.fromJson(new InputStreamReader(data), PartnerUser.class);
				screen_name = partnerUser.screen_name;
			} finally {
				data.close();
			}
		} catch (Exception e) {
			DDLog.e(TAG, e.getMessage(), e);
		} finally {
			// The connection manager is shut down on every path, so each call uses and discards
			// its own client.
			httpclient.getConnectionManager().shutdown();
		}
		return screen_name;
	}

	public static class PartnerUser {
		String name;
		String screen_name;
	}

	/**
	 * Reads the PIN from the HTML of the page shown in the out-of-band flow, or returns null when
	 * the page has no such element.
	 */
	public String retrievePinCode(String response) {
		// Find: <form action="https://api.twitter.com/oauth/authorize"
		// style="line-height: 1" id="oauth_pin">
		// <kbd aria-labelledby="code-desc"><code>XXXXXXX</code></kbd>
		{
			Pattern p = Pattern.compile("<kbd aria-labelledby=\"code-desc\"><code>\\s*[0-9]+\\s*</code></kbd>");
			Matcher m = p.matcher(response);
			if (!m.find()) {
				return null;
			}
			// Now m.group() is this:
			// <kbd aria-labelledby="code-desc"><code>XXXXXXX</code></kbd>
			String pin = m.group();
			// Extract the number with another regex:
			p = Pattern.compile("[0-9]+");
			// Get our matcher in terms of the input that matched the above find
			// (the <kbd> text)
			m = p.matcher(pin);
			m.find();
			// The second find always succeeds, because the first pattern demands digits and the
			// tag text around them has none. For "<kbd aria-labelledby=\"code-desc\"><code>
			// 1234567 </code></kbd>" it returns "1234567".
			return m.group();
		}
	}

	/**
	 * Posts the message as a status with the token and secret stored by the SDK callback. The
	 * result is only logged, and no event or return value reports it.
	 */
	public static void postCheckin(final Activity activity, final String appreciationMessage) {

		Tasker.create().addTask(new DefaultTask<Response>() {

			@Override
			public Response run() {
				NetworkUtils networkUtils = new NetworkUtils();
				Response response = null;

				try {
					WelreTorApplication application = (WelreTorApplication) activity.getApplicationContext();
					String accessToken = StateManager.getTwitterAccessToken(application);
					String accessSecret = StateManager.getTwitterAccessSecret(application);
					TwitterAuthConfig twitterConfig = new TwitterAuthConfig(application.getTwitterConsumerKey(), application.getTwitterConsumerSecret());
					OAuthSigning oAuthSigning = new OAuthSigning(twitterConfig, new TwitterAuthToken(accessToken, accessSecret));
					String postURL = TWITTER_POST_URL;
					// The status travels URL-encoded in the query string, so the OAuth signature
					// below covers it, and the request body is left empty.
					postURL = postURL + "status=" + URLEncoder.encode(appreciationMessage, "utf-8");
					String authHeader = oAuthSigning.getAuthorizationHeader("POST", postURL, null);

					Request request = new Request.Builder().url(postURL).addHeader(AUTHORIZATION, authHeader).addHeader(CONTENT_TYPE, MULTI_PART).post(RequestBody.create(MEDIA_TYPE_JSON, "")).build();
					response = networkUtils.execute(request);
					// The response is closed here, before the UI task runs, so that task may check
					// only its status and not read the body.
					networkUtils.close(response);
				} catch (UnsupportedEncodingException e) {
					DDLog.e("Problems posting to Twitter", e);
				}
				return response;
			}
		}).addUITask(new DefaultTask<Void>() {

			@Override
			public Void run() {
				// Receives the Response returned by the first task; it is null when encoding
				// failed.
				Response response = (Response) getPreviousResult();
				if (response != null) {
					if (!response.isSuccessful()) {
						DDLog.e("Problems posting to Twitter. Relogging in " + response);
					}
				}
				return null;
			}
		}).run();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Results with other request codes are ignored, so other features of the same activity can
		// share onActivityResult.
		if (requestCode == getTwitterAuthClient().getRequestCode()) {
			getTwitterAuthClient().onActivityResult(requestCode, responseCode, intent);
		}
	}

	public TwitterAuthClient getTwitterAuthClient() {
		if (authClient == null) {
			// Locks on TwitterLoginButton.class, so creation is serialized with any other code
			// that locks the same class object.
			synchronized (TwitterLoginButton.class) {
				if (authClient == null) {
					authClient = new TwitterAuthClient();
				}
			}
		}
		return authClient;
	}

	private void checkTwitterCoreAndEnable() {
		try {
			// If TwitterCore is not ready, the IllegalStateException is only logged and
			// construction continues; later SDK calls depend on it being ready.
			TwitterCore.getInstance();
		} catch (IllegalStateException ex) {
			DDLog.e(ex.getMessage());
		}
	}

	/**
	 * Inner class so that it can use this instance's provider, consumer and callbackUrl. Its
	 * result reaches getRequestToken through get(), not through onPostExecute.
	 */
	class TwitterRequestTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... urls) {
			try {
				if (isInCallbackMode()) {
					return provider.retrieveRequestToken(consumer, callbackUrl);
				} else {
					// "oob" asks for out-of-band verification, where the user receives a PIN that
					// retrievePinCode can read from the page.
					return provider.retrieveRequestToken(consumer, "oob");
				}
			} catch (Exception e) {
				DDLog.e(TAG, e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

}
