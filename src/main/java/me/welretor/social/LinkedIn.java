/*
 * Runs a LinkedIn OAuth2 sign-in and can post a share with the token it stores. processResult
 * receives the redirect URL, checks it for an error and for the expected state value, and starts
 * OAuth2AccessTokenTask. That task swaps the code for an access token, fetches the profile, copies
 * its fields onto the stored User, and saves the login and the token. onPostExecute then either
 * hands the result Intent straight to the LoginCallback or first pushes the user to the server
 * through updateUser. linkedInState lets only the first valid redirect start the exchange.
 */
package me.welretor.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.LinkedInProfile;
import me.welretor.model.User;
import me.welretor.network.NetworkUtils;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedIn {

	/**
	 * The single placeholder takes the field selector; formatted with LINKED_IN_FIELDS, it asks
	 * for the id, names, positions, picture URLs and public profile URL as JSON.
	 */
	public static final String LINKED_IN_PROFILE_URL = "https://api.linkedin.com/v1/people/~:(%1$s)?format=json";

	/**
	 * Compared with the state query parameter of the authorization redirect; any other value,
	 * including a missing one, ends the login with a null result.
	 */
	public static final String STATE_CODE = "25475892";
	public static final String LINKED_IN_POST_URL = "https://api.linkedin.com/v1/people/~/shares?format=json";
	public static final String LINKED_IN_FIELDS = "id,first-name,last-name,positions,picture-url,picture-urls::(original),public-profile-url";

	public interface LoginCallback {
		public void onResult(Intent userDataIntent);
	}

	enum LINKED_IN_STATE {
		AUTHORIZING, ACCESS_TOKEN;
	}

	/**
	 * Starts at AUTHORIZING and moves to ACCESS_TOKEN once a redirect passes the state check. It
	 * never moves back, so later processResult calls on the same instance go no further than the
	 * error check.
	 */
	private LINKED_IN_STATE linkedInState = LINKED_IN_STATE.AUTHORIZING;
	private WelreTorApplication application;
	private LoginCallback loginCallback;
	private Activity activity;
	private String linkedInCallbackUrl;
	private String encodedCallback;
	private boolean saveUser;
	private String linkedInAccessTokenURL;

	/**
	 * The activity's application must be a WelreTorApplication, because the cast fails otherwise.
	 * The callback URL is URL-encoded once here for use inside the token URL; if encoding throws,
	 * encodedCallback stays null.
	 */
	public LinkedIn(Activity activity, LoginCallback callback) {
		this.activity = activity;
		this.application = (WelreTorApplication) this.activity.getApplication();
		loginCallback = callback;
		this.linkedInCallbackUrl = application.getLinkedInCallbackUrl();
		try {
			encodedCallback = URLEncoder.encode(this.linkedInCallbackUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			DDLog.e("Problems Encoding callback", e);
		}
	}

	/**
	 * When true, onPostExecute sends the updated user to the server through updateUser before
	 * calling the callback; when false, the Intent goes to the callback directly.
	 */
	public void setSaveUser(boolean save) {
		saveUser = save;

	}

	/**
	 * Expects the full redirect URL that the authorization page loads, not just the code; the
	 * query parameters are read from the parsed Uri.
	 */
	@SuppressWarnings("incomplete-switch")
	public void processResult(String code) {
		Uri uri = Uri.parse(code);
		// The error check runs before the state switch, so a redirect such as
		// "...?error=access_denied" reports null whatever the current state.
		if (code.contains("?error")) {
			if (loginCallback != null) {
				loginCallback.onResult(null);
			}
			return;
		}

		switch (linkedInState) {
		case AUTHORIZING: {
			// Extract the linked-in queryParam and pass it to the linked
			// profile.
			String authCode = uri.getQueryParameter("code");
			String state = uri.getQueryParameter("state");
			if (!STATE_CODE.equals(state)) {
				DDLog.e("State codes don't match");
				if (loginCallback != null) {
					loginCallback.onResult(null);
				}
				return;
			}
			// The state changes before the task starts, so a repeated redirect with the same code
			// cannot launch a second token request.
			linkedInState = LINKED_IN_STATE.ACCESS_TOKEN;
			// The token URL template from the application must take its placeholders in this
			// order: authorization code, encoded callback, app id, then secret.
			linkedInAccessTokenURL = String.format(application.getLinkedInAccessTokenUrl(), authCode, encodedCallback, application.getLinkedInAppId(),
					application.getLinkedInSecret());
			new OAuth2AccessTokenTask().execute(linkedInAccessTokenURL);
		}

		}

	}

	/**
	 * Builds the logged-in result off the main thread: token request, then profile request, then
	 * user update. Any failure along the way leaves the result null, which onPostExecute reports
	 * to the callback as null.
	 */
	private class OAuth2AccessTokenTask extends AsyncTask<String, Void, Intent> {

		@Override
		protected Intent doInBackground(String... params) {
			// The check runs before any network work, so nothing is requested if the activity
			// check fails.
			if (!UIUtils.isActivityInValidState(activity)) {
				return null;
			}
			NetworkUtils networkUtils = new NetworkUtils();
			String linkedInAccessTokenURL = params[0];
			Intent userDataIntent = null;
			try {
				Response response = networkUtils.execute(linkedInAccessTokenURL);
				String responseString = response.body().string();
				// The body is read once into responseString before the success check, because an
				// OkHttp body can be consumed only once.
				if (response.isSuccessful() && !StringUtils.isEmpty(responseString)) {
					JSONObject tokenJson = new JSONObject(responseString);
					// getString throws JSONException if either key is missing; the catch below
					// logs it and the task returns null.
					String accessToken = tokenJson.getString("access_token");
					String expiresIn = tokenJson.getString("expires_in");
					trackCheckpointMetric(accessToken, expiresIn);

					String profileUrl = String.format(LINKED_IN_PROFILE_URL, LINKED_IN_FIELDS);
					NetworkUtils.Builder profileBuilder = NetworkUtils.Builder.create(profileUrl);
					// The profile call is authorized with the new token as a Bearer header instead
					// of the app credentials.
					profileBuilder.addHeader("Authorization", "Bearer " + accessToken);
					response = networkUtils.execute(profileBuilder.build());
					String userProfile = response.body().string();
					if (response.isSuccessful() && !StringUtils.isEmpty(userProfile)) {
						// Without a stored user nothing is copied and userDataIntent stays null,
						// so the login reports failure even though a token was obtained.
						User user = StateManager.getUser(application);
						if (user != null) {
							Gson gson = new Gson();
							Type type = new TypeToken<LinkedInProfile>() {
							}.getType();
							LinkedInProfile profile = gson.fromJson(userProfile, type);
							// Each profile field overwrites the stored value only when it is
							// non-empty, so blank LinkedIn fields keep what the user already had.
							if (!StringUtils.isEmpty(profile.getFirstName())) {
								user.setFirstName(profile.getFirstName());
							}
							if (!StringUtils.isEmpty(profile.getLastName())) {
								user.setLastName(profile.getLastName());
							}
							LinkedInProfile.Position positions = profile.getPositions();
							if (positions != null) {
								List<LinkedInProfile.Value> values = positions.getValues();
								// Only the first entry in positions supplies the company and the
								// title; any further positions are ignored.
								if (values != null && values.size() > 0) {
									LinkedInProfile.Value value = values.get(0);
									LinkedInProfile.Company company = value.getCompany();
									if (company != null) {
										String sCompany = company.getName();
										if (!StringUtils.isEmpty(sCompany)) {
											user.setCompany(sCompany);
										}
									}
									String title = value.getTitle();
									if (!StringUtils.isEmpty(title)) {
										user.setTitle(title);
									}
								}
							}
							String pictureUrl = profile.getPictureUrl();
							if (!StringUtils.isEmpty(pictureUrl)) {
								user.setImageUrl(pictureUrl);
								// The picture is uploaded under the current user id as well as
								// being stored as the image URL.
								UIUtils.uploadProfileImage(activity, Uri.parse(pictureUrl), user.getUserId());
							}

							if (!StringUtils.isEmpty(profile.getEmailAddress())) {
								user.setEmailAddress(profile.getEmailAddress());
							}
							// publicProfileUrl will be the hook for the linked
							// in ID.
							user.setLinkedInId(profile.getPublicProfileUrl());
							user.setOAuthConnectedToLinkedIn(true);
							// The updated user is saved together with the existing password token,
							// and the access token is saved separately for postToLinkedIn to read
							// later.
							StateManager.setLoggedIn(application, user, StateManager.getPasswordToken(application));
							StateManager.saveLinkedInAccessToken(application, accessToken);

							userDataIntent = new Intent();
							userDataIntent.putExtra("MODE", 2);
							userDataIntent.putExtra("USER", user);
							userDataIntent.putExtra("TOKEN", accessToken);
						}
					}

				}
			} catch (IOException e) {
				// IO and JSON failures are only logged; userDataIntent keeps whatever value it
				// had, which is null unless the profile step finished.
				DDLog.e("Problems requesting Access Token", e);
			} catch (JSONException e) {
				DDLog.e("Problems requesting Access Token", e);
			}

			return userDataIntent;
		}

		@Override
		protected void onPostExecute(Intent userDataIntent) {
			// The same activity check runs again here, so a result that arrives after the check
			// fails is dropped and the callback is not called.
			if (!UIUtils.isActivityInValidState(activity)) {
				return;
			}
			if (userDataIntent == null) {
				if (loginCallback != null) {
					loginCallback.onResult(null);
				}
				return;
			}
			// This path reads the user back from StateManager, the store doInBackground just
			// updated, rather than the copy placed in the Intent.
			if (saveUser) {
				updateUser(userDataIntent);
			} else {
				loginCallback.onResult(userDataIntent);
			}

		}

	};

	/**
	 * Static and fire-and-forget: no callback or result is reported, and failures appear only in
	 * the log.
	 */
	public static void postToLinkedIn(String comment) {
		new LinkedInPostTask().execute(comment);
	}

	/**
	 * Nested static, so it has no outer instance; the token therefore comes from the application
	 * singleton instead of the application field.
	 */
	private static class LinkedInPostTask extends AsyncTask<String, Void, Void> {
		public static final String CODE = "code";
		public static final String VISIBILITY = "visibility";
		public static final String JSON = "json";
		public static final String X_LI_FORMAT = "x-li-format";
		public static final String AUTHORIZATION = "Authorization";
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String APPLICATION_JSON = "application/json";
		public static final String COMMENT = "comment";
		public final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

		@Override
		protected Void doInBackground(String... params) {
			NetworkUtils networkUtils = new NetworkUtils();
			String comment = params[0];

			try {
				JSONObject json = new JSONObject();
				JSONObject visibility = new JSONObject();
				// The body sent is {"comment": comment, "visibility": {"code": "anyone"}}, which
				// makes the share public.
				visibility.put(CODE, "anyone");
				json.put(COMMENT, comment);
				json.put(VISIBILITY, visibility);

				Request request = new Request.Builder().url(LINKED_IN_POST_URL).post(RequestBody.create(MEDIA_TYPE_JSON, json.toString()))
						.addHeader(CONTENT_TYPE, APPLICATION_JSON).addHeader(X_LI_FORMAT, JSON).addHeader(AUTHORIZATION, "Bearer " + StateManager.getLinkedInAccessToken(WelreTorApplication.getInstance())).build();
				Response response = networkUtils.execute(request);
				// On failure the error body is read into the log; on success the body is closed
				// without being read, which releases the connection.
				if (!response.isSuccessful()) {
					DDLog.e(response.body().string());
				} else {
					response.body().close();
				}
			} catch (IOException e) {
				DDLog.e("Problems requesting Access Token", e);
			} catch (JSONException e) {
				DDLog.e("Problems requesting Access Token", e);
			}

			return null;
		}

	}

	/**
	 * Runs after doInBackground has saved the LinkedIn data, and calls the LoginCallback exactly
	 * once, whether the server update succeeds or fails.
	 */
	private void updateUser(final Intent userDataIntent) {
		User user = StateManager.getUser(application);
		ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(activity, R.string.profile_updating) {
			@Override
			public void onResult(ApiResponse<User> response) {
				User userResult = response.getValue();
				// We successfully updated user profile
				// Update our global user
				WelreTorApplication application = (WelreTorApplication) activity.getApplication();
				application.updateUser(userResult);
				// Update the local db
				new UserUpdateContentProviderTask(activity.getApplicationContext()).execute(userResult);
				// Replaces the USER extra with the server's copy, so the callback sees the user as
				// the server returned it.
				userDataIntent.putExtra("USER", userResult);
				loginCallback.onResult(userDataIntent);
			}

			@Override
			public void onError(ResponseException exception) {
				Toast.makeText(activity, R.string.error_user_update, Toast.LENGTH_SHORT).show();
				// The failure only shows a toast; login still completes with the Intent built
				// locally.
				loginCallback.onResult(userDataIntent);
			}
		});
	}

	/**
	 * Logs a checkpoint metric with the token and its absolute expiry in epoch milliseconds.
	 */
	private void trackCheckpointMetric(String accessToken, String expiresIn) {
		long tokenExpirationTime = 0;
		try {
			// expires_in is in seconds. For example, "5184000" becomes 5,184,000,000 ms and is
			// then added to the current time. A non-numeric value throws before the addition, so
			// the expiry recorded stays 0.
			tokenExpirationTime = Long.valueOf(expiresIn) * 1000L;
			Calendar calendar = Calendar.getInstance();
			tokenExpirationTime += calendar.getTimeInMillis();
		} catch (NumberFormatException e) {
			DDLog.e("Problems parsing " + expiresIn);
		}
		MetricBuilder.create().setMetricType("checkpoint").setIdentifier("eventProfileChoiceSuccess").addMetadata("Token", accessToken)
				.addMetadata("ExpirationDate", tokenExpirationTime).track();
	}

}
