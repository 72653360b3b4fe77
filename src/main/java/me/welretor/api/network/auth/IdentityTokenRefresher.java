/*
 * Runs a blocking token call outside the app's request queues, with its own BasicNetwork, and
 * parses the answer through an IdentityTokenRequester. IdentityRetryPolicy locks this object while
 * it turns client credentials on, calls refreshToken and turns them off again. Because
 * refreshToken is synchronized on the same object, concurrent refreshes run one at a time and that
 * allowance cannot leak into another caller's refresh.
 */
package me.welretor.api.network.auth;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import java.util.HashMap;
import java.util.Map;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Gets a new access token from the identity server, on the calling (network) thread: with the
 * stored refresh token, or, when allowed, with the app's own client credentials. The new
 * credential goes into the store.
 */
public class IdentityTokenRefresher {
    private static final String TAG = LogUtils.getTag(IdentityTokenRefresher.class);
    static final String TOKEN_PATH = "connect/token";

    private final IdentityCredentialStore mCredentialStore;
    private final ServiceInfo mServiceInfo;
    /**
     * Off unless set; the retry policy switches it on only around its own refresh.
     */
    private boolean mAllowClientCredentials;
    private NetworkRequestCallBack mApiRequestCallBack;

    public IdentityTokenRefresher(IdentityCredentialStore credentialStore, ServiceInfo serviceInfo) {
        mCredentialStore = credentialStore;
        mServiceInfo = serviceInfo;
    }

    public void setAllowClientCredentials(boolean allowClientCredentials) {
        mAllowClientCredentials = allowClientCredentials;
    }

    /**
     * The callback of the request that needs the token; a refresh that fails is logged under it.
     */
    public void setApiRequestCallBack(NetworkRequestCallBack apiRequestCallBack) {
        // Used only in the failure log message.
        mApiRequestCallBack = apiRequestCallBack;
    }

    /**
     * Returns true when a new credential was stored.
     */
    public synchronized boolean refreshToken() {
        IdentityCredential current = mCredentialStore.get();
        Map<String, String> params = new HashMap<>();
        // A stored refresh token wins over client credentials; with neither, false is returned
        // without any network call.
        if (StringUtils.isNotBlank(current.getRefreshToken())) {
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", current.getRefreshToken());
        } else if (mAllowClientCredentials) {
            params.put("grant_type", "client_credentials");
        } else {
            return false;
        }
        IdentityRequest<IdentityCredential> identityRequest = new IdentityRequest<>(mServiceInfo, Request.Method.POST,
                mServiceInfo.getIdentityUrl() + "/" + TOKEN_PATH, new IdentityParser<IdentityCredential>(IdentityCredential.class), null)
                .setParams(params);
        IdentityTokenRequester<IdentityCredential> requester = new IdentityTokenRequester<>(identityRequest);
        try {
            // This blocks the calling thread until the identity server answers, so it must not run
            // on the main thread.
            NetworkResponse networkResponse = new BasicNetwork(new HurlStack()).performRequest(requester);
            Response<IdentityCredential> response = requester.parseNetworkResponse(networkResponse);
            IdentityCredential credential = response.result;
            if (response.isSuccess() && credential != null && StringUtils.isNotBlank(credential.getAccessToken())) {
                // When the server gives no new refresh token, the old one is kept so the next
                // refresh can still use it.
                if (StringUtils.isBlank(credential.getRefreshToken())) {
                    credential.setRefreshToken(current.getRefreshToken());
                }
                mCredentialStore.store(credential);
                return true;
            }
        } catch (VolleyError e) {
            // A VolleyError is logged and turned into false; an answer that parses without an
            // access token also gives false, with no log.
            DDLog.e(TAG, "Token refresh failed for " + (mApiRequestCallBack != null ? mApiRequestCallBack.getClass().getName() : "a request"), e);
        }
        return false;
    }
}
