/*
 * Volley HTTP stack that opens connections through OkHttp and attaches a bearer token to each
 * request. Before a request runs, it fetches a token with client credentials if the store holds
 * none and the request allows it. It then puts the stored token in the Authorization header and
 * passes the request's callback to the shared token refresher. A missing or default retry policy
 * is replaced by an IdentityRetryPolicy built on that refresher.
 */
package me.welretor.api.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.auth.IdentityCredentialStore;
import me.welretor.api.network.auth.IdentityRetryPolicy;
import me.welretor.api.network.auth.IdentityTokenRefresher;

import org.apache.commons.lang3.repacked.StringUtils;
import org.apache.http.HttpResponse;

public class ApiRequestStack extends HurlStack {
    public static final int TIME_OUT = 50000;

    private final OkUrlFactory mOkUrlFactory;
    private final IdentityTokenRefresher mIdentityTokenRefresher;
    private IdentityCredentialStore mCredentialStore;
    /**
     * Holds only the policy made for the latest request; each qualifying request overwrites it.
     */
    private RetryPolicy retryPolicy;

    public ApiRequestStack(IdentityCredentialStore credentialStore, ServiceInfo serviceInfo) {
        mCredentialStore = credentialStore;
        mOkUrlFactory = new OkUrlFactory(new OkHttpClient());
        mIdentityTokenRefresher = new IdentityTokenRefresher(credentialStore, serviceInfo);
    }

    /**
     * Opens the connection through OkHttp; below API 18 the Accept-Encoding header is cleared.
     */
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        final HttpURLConnection httpURLConnection = mOkUrlFactory.open(url);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            httpURLConnection.setRequestProperty("Accept-Encoding", "");
        }
        return httpURLConnection;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {

        // Every request sent through this stack must be a NetworkRequester, or this cast throws
        // ClassCastException.
        final NetworkRequester apiRequest = (NetworkRequester) request;
        if (StringUtils.isBlank(mCredentialStore.get().getAccessToken()) && ((NetworkRequester) request).getApiRequest().isClientCredentialAllowed) {
            // Locking on the one refresher keeps the flag toggle and refresh of concurrent
            // requests from interleaving; the flag is set back to false so later refreshes do not
            // use client credentials.
            synchronized (mIdentityTokenRefresher) {
                mIdentityTokenRefresher.setAllowClientCredentials(true);
                mIdentityTokenRefresher.refreshToken();
                mIdentityTokenRefresher.setAllowClientCredentials(false);
            }
        }

        // The store is read again so that a token fetched just above is the one sent.
        additionalHeaders.put("Authorization", "Bearer " + mCredentialStore.get().getAccessToken());
        // The refresher is shared by every request on this stack, so it keeps the callback of
        // whichever request set it last.
        mIdentityTokenRefresher.setApiRequestCallBack(apiRequest.getApiRequest().networkRequestCallBack);
        //Sets an identity retry policy if none or the default one is set on the request
        if (request.getRetryPolicy() == null || request.getRetryPolicy() instanceof DefaultRetryPolicy) {
            retryPolicy = new IdentityRetryPolicy(TIME_OUT, 1, 1f, mIdentityTokenRefresher, apiRequest.getApiRequest().isClientCredentialAllowed);
            request.setRetryPolicy(retryPolicy);
        }
        return super.performRequest(request, additionalHeaders);
    }
}
