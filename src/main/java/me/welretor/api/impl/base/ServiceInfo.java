/*
 * Holds the base URLs of the platform's APIs and the app's identity-server credentials as
 * immutable strings fixed at construction. Services read the URLs through the getters.
 * getAuthorizationHeader turns the identity client id and secret into a Basic authorization header
 * for the identity server.
 */
package me.welretor.api.impl.base;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the event platform answers (its base URLs) and how the app names itself to the identity
 * server. ServiceFactory fills it from the properties asset.
 */
public class ServiceInfo {
    /**
     * Every field is final and set only in the constructor, so an instance never changes after it
     * is built.
     */
    private final String mApiV2Url;
    private final String mExhibitorApiUrl;
    private final String mApiChatUrl;
    private final String mApiRecommendationUrl;
    private final String mIdentityUrl;
    private final String mWebSocketUrl;
    private final String mIdentityIdentifier;
    /**
     * No getter returns this value; it leaves the object only inside getAuthorizationHeader.
     */
    private final String mIdentityClientSecret;
    private final String mOAuthConsumerKey;
    private final String mOAuthConsumerSecret;

    public ServiceInfo(String apiV2Url, String exhibitorApiUrl, String apiChatUrl, String apiRecommendationUrl,
                       String identityUrl, String webSocketUrl, String identityIdentifier, String identityClientSecret,
                       String oAuthConsumerKey, String oAuthConsumerSecret) {
        mApiV2Url = apiV2Url;
        mExhibitorApiUrl = exhibitorApiUrl;
        mApiChatUrl = apiChatUrl;
        mApiRecommendationUrl = apiRecommendationUrl;
        mIdentityUrl = identityUrl;
        mWebSocketUrl = webSocketUrl;
        mIdentityIdentifier = identityIdentifier;
        mIdentityClientSecret = identityClientSecret;
        mOAuthConsumerKey = oAuthConsumerKey;
        mOAuthConsumerSecret = oAuthConsumerSecret;
    }

    public String getApiV2Url() {
        return mApiV2Url;
    }

    public String getExhibitorApiUrl() {
        return mExhibitorApiUrl;
    }

    public String getApiChatUrl() {
        return mApiChatUrl;
    }

    public String getApiRecommendationUrl() {
        return mApiRecommendationUrl;
    }

    public String getIdentityUrl() {
        return mIdentityUrl;
    }

    public String getWebSocketUrl() {
        return mWebSocketUrl;
    }

    /**
     * The client id of this app at the identity server.
     */
    public String getIdentityIdentifier() {
        return mIdentityIdentifier;
    }

    public String getOAuthConsumerKey() {
        return mOAuthConsumerKey;
    }

    public String getOAuthConsumerSecret() {
        return mOAuthConsumerSecret;
    }

    /**
     * Basic authorization of the app (client id and secret) for the identity server's token calls.
     */
    public Map<String, String> getAuthorizationHeader() {
        // A new map is built on each call, so a caller may add headers to it without changing what
        // later calls return.
        Map<String, String> headers = new HashMap<>();
        // Basic scheme: the id and secret are joined by a colon, e.g. "app" and "pw" give
        // "app:pw".
        String credentials = mIdentityIdentifier + ":" + mIdentityClientSecret;
        // The UTF-8 bytes are Base64 encoded with NO_WRAP so no line break ends up inside the
        // header value; "app:pw" becomes "Basic YXBwOnB3".
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
        return headers;
    }
}
