package me.welretor.social;

import android.net.Uri;

/**
 * Signing in to Facebook in a web view: the dialog answers on the callback address with the
 * access token (and the user's id) in its fragment or query.
 */
public class Facebook extends BaseSocialProvider {

    private final String mAuthorizeUrl;
    private final String mAppId;
    private final String mCallbackUrl;
    private String mAccessToken;
    private String mId;

    /**
     * The consumer key and secret are only needed for server-side code exchange, which the server
     * does; the web view sign-in asks for the token directly.
     */
    public Facebook(String authorizeUrl, String appId, String callbackUrl, String consumerKey, String consumerSecret) {
        mAuthorizeUrl = authorizeUrl;
        mAppId = appId;
        mCallbackUrl = callbackUrl;
    }

    @Override
    public String getAuthorizeUrl() {
        return Uri.parse(mAuthorizeUrl).buildUpon()
                .appendQueryParameter("client_id", mAppId)
                .appendQueryParameter("redirect_uri", mCallbackUrl)
                .appendQueryParameter("response_type", "token")
                .build().toString();
    }

    @Override
    public String getCallbackUrl() {
        return mCallbackUrl;
    }

    @Override
    public void retrieveAccessToken(String callback) {
        Uri uri = Uri.parse(callback);
        String fragment = uri.getEncodedFragment();
        // The token comes in the fragment ("#access_token=..."); read it like a query.
        Uri parameters = fragment != null ? Uri.parse("?" + fragment) : uri;
        mAccessToken = parameters.getQueryParameter("access_token");
        mId = parameters.getQueryParameter("user_id");
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getId() {
        return mId;
    }
}
