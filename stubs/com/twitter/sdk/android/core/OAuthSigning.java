/*
 * Stand-in for Twitter Kit (a sign-in service, not served): builds the OAuth 1.0a Authorization header of a request, signed with the served signpost
 * library.
 */
package com.twitter.sdk.android.core;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

public class OAuthSigning {

    private final TwitterAuthConfig mConfig;
    private final TwitterAuthToken mToken;

    public OAuthSigning(TwitterAuthConfig config, TwitterAuthToken token) {
        mConfig = config;
        mToken = token;
    }

    /**
     * postParams are the form fields of the body, signed with the URL's query; null for none.
     */
    public String getAuthorizationHeader(final String method, String url, Map<String, String> postParams) {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConfig.mConsumerKey, mConfig.mConsumerSecret);
        consumer.setTokenWithSecret(mToken.token, mToken.secret);
        if (postParams != null) {
            HttpParameters parameters = new HttpParameters();
            for (Map.Entry<String, String> param : postParams.entrySet()) {
                parameters.put(param.getKey(), param.getValue(), true);
            }
            consumer.setAdditionalParameters(parameters);
        }
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(java.net.URI.create(url));
        try {
            consumer.sign(request);
        } catch (OAuthException e) {
            throw new TwitterException(e.getMessage());
        }
        return request.getFirstHeader("Authorization").getValue();
    }
}
