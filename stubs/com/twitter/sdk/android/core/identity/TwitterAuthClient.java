/*
 * Stand-in for Twitter Kit (a sign-in service, not served): with no Twitter app or account on this host, authorize() signs in at once with a session
 * made on the device, makes it the active session and reports it to the callback.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {

    private static final int REQUEST_CODE = 140;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = new TwitterSession(new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * authorize() starts no activity, so no result is pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
