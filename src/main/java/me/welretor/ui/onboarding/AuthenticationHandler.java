/*
 * Routes sign-in and password reset either to an identity-service authenticator or to direct
 * server calls, picked once by a boolean resource read in the constructor. The handler registers
 * itself as the authenticator's listener and passes each success or error on to an outer listener
 * set through setListener, so both paths report through the same two callbacks. The direct path
 * reuses the stored user when the entered name matches it; otherwise it clears stored state, calls
 * the server with the persisted install id, and stores the returned user before reporting success.
 */
package me.welretor.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.List;
import java.util.UUID;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.onboarding.IdentityAuthenticator;

import org.apache.commons.lang3.repacked.StringUtils;

public class AuthenticationHandler implements IdentityAuthenticator.AuthenticatorListener {
    /**
     * Generated once per installation and kept through StateManager, so every handler built later
     * reuses the same value; only the direct login call sends it.
     */
    private String mInstallId;
    protected IdentityAuthenticator mIdentityAuthenticator;
    protected Activity activity;
    protected IdentityAuthenticator.AuthenticatorListener listener;
    protected boolean isIdentityService;

    public AuthenticationHandler(Activity activity) {
        this.activity = activity;
        // Fixed for the handler's lifetime; authenticate and resetPassword both branch on it.
        isIdentityService = activity.getResources().getBoolean(R.bool.identity_service_authentication);
        mIdentityAuthenticator = new IdentityAuthenticator(activity, this);
        // On first run nothing is stored, so a random UUID is created and saved; later
        // constructions take the else branch and read it back.
        if (StringUtils.isEmpty(StateManager.getInstallId(activity))) {
            mInstallId = UUID.randomUUID().toString();
            StateManager.keepInstallId(activity, mInstallId);
        } else {
            mInstallId = StateManager.getInstallId(activity);
        }
    }

    /**
     * When no listener is set, the forwarding callbacks below drop results without error.
     */
    public void setListener(IdentityAuthenticator.AuthenticatorListener listener) {
        this.listener = listener;
    }

    /**
     * Called both by IdentityAuthenticator, which got this handler as its listener, and by the
     * direct login path, so callers see one result stream.
     */
    @Override
    public void onAuthenticationSuccess(GlobalUser globalUser) {
        if (listener != null) {
            listener.onAuthenticationSuccess(globalUser);
        }
    }

    @Override
    public void onAuthenticationError(String email, ResponseException e) {
        if (listener != null) {
            listener.onAuthenticationError(email, e);
        }
    }

    public boolean isIdentityService() {
        return isIdentityService;
    }

    public void authenticate(String emailAddress, String password) {
        if (isIdentityService) {
            authenticateIdentity(emailAddress, password);
        } else {
            authenticateV2(emailAddress, password);
        }
    }

    /**
     * Always goes to the identity authenticator, whatever isIdentityService says.
     */
    public void authenticateCode(String code, String redirectUrl) {
        mIdentityAuthenticator.authenticateCode(code, redirectUrl);
    }

    /**
     * Email must be non-blank or IllegalArgumentException is thrown; a blank password selects the
     * email-only flow instead of email plus password.
     */
    private void authenticateIdentity(String emailAddress, String password) {
        if (StringUtils.isBlank(emailAddress)) {
            throw new IllegalArgumentException("Identity service login needs email to work");
        }
        if (StringUtils.isNotBlank(password)) {
            mIdentityAuthenticator.authenticateIdentity(emailAddress, password);
        } else {
            mIdentityAuthenticator.authenticateEmail(emailAddress);
        }
    }

    private void authenticateV2(final String emailAddress, final String password) {
        GlobalUser globalUser = StateManager.getGlobalUser(activity);
        // if the username has not changed
        if (globalUser != null && emailAddress.equals(globalUser.getUserName())) {
            StateManager.setGlobalUser(activity, globalUser);
            onAuthenticationSuccess(globalUser);
        } else {
            // Stored preferences and the stored user are wiped before a new login; the flag passed
            // is whether a password was entered.
            StateManager.clearSharedPref(activity, StringUtils.isNotEmpty(password));
            StateManager.clearGlobalUser(activity);

            // The progress-dialog callback shows the logging-in message while the request runs.
            ServerApi.authenticateV2(emailAddress, password, mInstallId,
                    new NetworkRequestProgressDialogCallback<List<GlobalUser>>(
                            activity, R.string.login_logging_in) {

                        @Override
                        public void onResult(ApiResponse<List<GlobalUser>> response) {
                            // Only the first returned user is used; a null response, null value or
                            // empty list reports neither success nor error.
                            if ((response != null) && (response.getValue() != null)) {
                                List<GlobalUser> users = response.getValue();
                                if (!users.isEmpty()) {
                                    GlobalUser user = users.get(0);
                                    onGlobalUser(user);
                                }
                            }
                        }

                        @Override
                        public void onError(ResponseException e) {
                            // Qualified so the call reaches the handler's method and is forwarded
                            // to its listener, not to the callback object.
                            AuthenticationHandler.this.onAuthenticationError(emailAddress, e);
                        }
                    });
        }
    }

    /**
     * The user is stored before listeners are told, so they can read it from StateManager.
     */
    private void onGlobalUser(GlobalUser user) {
        StateManager.setGlobalUser(activity, user);
        onAuthenticationSuccess(user);
    }

    /**
     * Keeps the username on its own as well as inside the stored user.
     */
    protected void saveGlobalUser(final GlobalUser globalUser) {
        final String username = globalUser.getUserName();
        StateManager.keepUsername(activity, username);
        StateManager.setGlobalUser(activity, globalUser);
    }

    public void resetPassword(final String username) {
        if (isIdentityService) {
            resetPasswordIS(username);
        } else {
            resetPasswordV2(username);
        }
    }

    private void resetPasswordIS(final String username) {
        // Any successful response opens the email screen; any Volley error shows the bad-address
        // toast for the given name.
        ServerApi.resetPasswordIdentity(username, new IdentityRequestCallback<ResetPasswordISResponse>() {
            @Override
            public void onResponse(ResetPasswordISResponse response) {
                openEmailActivity();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity, getResetPasswordBadEmailAddressMessage(username), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openEmailActivity() {
        Intent intent = new Intent(activity, OpenEmailActivity.class);
        activity.startActivity(intent);
    }

    private void resetPasswordV2(final String username) {
        ServerApi.resetPasswordV2(username, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                openEmailActivity();
            }

            @Override
            protected void handleServerError(ResponseException e) {
                // Only server error code 1106 produces the toast; any other code gives no feedback
                // from here.
                if (e.getErrorCode() == 1106) {
                    Toast.makeText(activity, getResetPasswordBadEmailAddressMessage(username), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private String getResetPasswordBadEmailAddressMessage(String username) {
        // When usernames are in use the message includes the given name; otherwise the email
        // message is shown without it.
        return Utils.isUsingUserName(activity) ?
                activity.getString(R.string.username_does_not_exist, username) :
                activity.getString(R.string.email_address_s_does_not_exist);

    }
}
