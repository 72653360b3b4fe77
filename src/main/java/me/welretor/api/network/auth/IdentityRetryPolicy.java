package me.welretor.api.network.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Retries a request up to maxNumRetries times, each time with a longer timeout; when the server
 * refused the token (401 or 403), a new token is fetched before the retry. It is no
 * DefaultRetryPolicy, so ApiRequestStack keeps it on the request across the retries.
 */
public class IdentityRetryPolicy implements RetryPolicy {

    private final IdentityTokenRefresher mIdentityTokenRefresher;
    private final boolean mIsClientCredentialAllowed;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;
    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;

    public IdentityRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier,
                               IdentityTokenRefresher identityTokenRefresher, boolean isClientCredentialAllowed) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
        mIdentityTokenRefresher = identityTokenRefresher;
        mIsClientCredentialAllowed = isClientCredentialAllowed;
    }

    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (mCurrentRetryCount > mMaxNumRetries) {
            throw error;
        }
        if (error instanceof AuthFailureError) {
            synchronized (mIdentityTokenRefresher) {
                mIdentityTokenRefresher.setAllowClientCredentials(mIsClientCredentialAllowed);
                mIdentityTokenRefresher.refreshToken();
                mIdentityTokenRefresher.setAllowClientCredentials(false);
            }
        }
    }
}
