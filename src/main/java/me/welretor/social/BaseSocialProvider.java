package me.welretor.social;

import android.app.Activity;

import de.greenrobot.event.EventBus;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.SocialNetworkStateUpdatedEvent;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;

/**
 * A social network the user signs in to in a web view (OAuth): where the sign-in page is, the
 * address it calls back, reading the token from the callback, and storing the connection with
 * the user on the server.
 */
public abstract class BaseSocialProvider {

    public abstract String getAuthorizeUrl();

    public abstract String getCallbackUrl();

    public abstract void retrieveAccessToken(String callback);

    /**
     * Sends the partner's token to the server, which connects the account to the user; the user
     * it returns is kept and announced with SocialNetworkStateUpdatedEvent.
     */
    public void updateToken(Activity activity, OAuthPartner partner, OAuthTokenRequest tokenRequest, final UpdateUserCallback callback) {
        ServerApi.updateOAuthToken(partner, tokenRequest, new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
                User user = response.getValue();
                WelreTorApplication.getInstance().updateUser(user);
                EventBus.getDefault().post(new SocialNetworkStateUpdatedEvent(user));
                callback.userUpdated(user);
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                callback.userUpdated(null);
            }

            @Override
            protected void handleNoNetwork(ResponseException exception) {
                super.handleNoNetwork(exception);
                callback.userUpdated(null);
            }
        });
    }
}
