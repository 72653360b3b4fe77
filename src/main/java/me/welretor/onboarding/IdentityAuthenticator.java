/*
 * Signs a user in against the identity server from an email, an email and password, an auth code
 * with a redirect URL, or a magic-link code, showing a non-cancellable progress dialog while it
 * works. Every successful exchange stores the returned credential and then fetches the global
 * user, and the listener hears either onAuthenticationSuccess with that user or
 * onAuthenticationError. Email sign-in first asks the server for a password and then continues
 * through authenticateIdentity. Error responses with a body become a ResponseException whose type
 * is the HTTP status, or a parseErrorType code for "invalid_grant" errors. clean() drops the
 * context and listener so results arriving later are no longer reported.
 */
package me.welretor.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.VolleyError;

import java.util.Map;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityCredentialStore;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.GlobalUser;
import me.welretor.model.PasswordResponse;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class IdentityAuthenticator {

    private Context mContext;
    /**
     * One dialog serves a whole sign-in chain. Each entry point shows a new one only if none is
     * showing, so chained calls such as email, then password, then the user fetch keep one dialog
     * until a final success or error dismisses it.
     */
    private ProgressDialog mDialog;
    private IdentityCredentialStore mIdentityCredentialStore;
    private AuthenticatorListener mAuthenticatorListener;

    /**
     * An Activity is needed because the progress dialog is shown on this context.
     */
    public IdentityAuthenticator(Activity context, AuthenticatorListener listener) {
        mContext = context;
        mAuthenticatorListener = listener;
        mIdentityCredentialStore = new SharedPrefIdentityCrendentialStore(context);
    }

    /**
     * Two-step flow: the server answers the email with a password, and authenticateIdentity is
     * then called with it. The dialog shown here is still up at that point, so it is reused.
     */
    public void authenticateEmail(final String email) {
        if(mDialog == null || !mDialog.isShowing()) {
            showDialog();
        }
        ServerApi.authenticateEmail(email, new NetworkRequestCallBack<PasswordResponse>() {
            @Override
            protected void handleResponse(ApiResponse<PasswordResponse> passwordResponse) {
                final String password = passwordResponse.getValue().getPassword();
                authenticateIdentity(email, password);
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                dismissDialog();
                if (mAuthenticatorListener != null) {
                    mAuthenticatorListener.onAuthenticationError(email, exception);
                }
            }
        });
    }

    public void authenticateIdentity(final String email, final String password) {
        if (mDialog == null || !mDialog.isShowing()) {
            showDialog();
        }
        ServerApi.authenticateIdentity(email, password, new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                super.onErrorResponse(error);
                if(mAuthenticatorListener != null) {
                    // errorType stays 0 when there is no network response. Otherwise it is the
                    // HTTP status, for example 400, which is replaced by parseErrorType's code
                    // when the body's "error" field equals "invalid_grant", ignoring case.
                    int errorType = 0;
                    if(error.networkResponse != null) {
                        errorType = error.networkResponse.statusCode;
                        final Map<String, String> errorMap = Utils.deserializeJsonToMap(error.networkResponse.data);
                        final String errorDetail = errorMap.get("error");
                        if ("invalid_grant".equalsIgnoreCase(errorDetail)) {
                            final String errorDescription = errorMap.get("error_description");
                            errorType = parseErrorType(errorDescription);
                        }
                    }
                    mAuthenticatorListener.onAuthenticationError(email, new ResponseException(error.getMessage(), errorType));
                }
            }

            @Override
            public void onResponse(IdentityCredential response) {
                super.onResponse(response);
                if (response == null) {
                    // A null credential goes through the same error handler, which dismisses the
                    // dialog and reports it. That exception carries no network response, so the
                    // reported type is 0.
                    onErrorResponse(new ResponseException("identity response is null"));
                } else {
                    handleAuthenticateSuccess(response, email);
                }
            }
        });
    }

    /**
     * Same handling as authenticateIdentity, but for exchanging an auth code. No email is known
     * here, so null is passed to the listener and to handleAuthenticateSuccess.
     */
    public void authenticateCode(final String code, final String redirectUrl) {
        if (mDialog == null || !mDialog.isShowing()) {
            showDialog();
        }
        ServerApi.authenticateIdentityCode(code, redirectUrl, new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                super.onErrorResponse(error);
                if (mAuthenticatorListener != null) {
                    int errorType = 0;
                    if (error.networkResponse != null) {
                        errorType = error.networkResponse.statusCode;
                        final Map<String, String> errorMap = Utils.deserializeJsonToMap(error.networkResponse.data);
                        final String errorDetail = errorMap.get("error");
                        if ("invalid_grant".equalsIgnoreCase(errorDetail)) {
                            final String errorDescription = errorMap.get("error_description");
                            errorType = parseErrorType(errorDescription);
                        }
                    }
                    mAuthenticatorListener.onAuthenticationError(null, new ResponseException(error.getMessage(), errorType));
                }
            }

            @Override
            public void onResponse(IdentityCredential response) {
                super.onResponse(response);
                if (response == null) {
                    onErrorResponse(new ResponseException("identity response is null"));
                } else {
                    handleAuthenticateSuccess(response, null);
                }
            }
        });
    }

    /**
     * Same as authenticateCode, except the code comes from a magic link and is sent along with a
     * client identifier.
     */
    public void authenticateMagicLinkCode(final String code, final String clientIdentifier) {
        if (mDialog == null || !mDialog.isShowing()) {
            showDialog();
        }
        ServerApi.authenticateMagicLinkCode(code, clientIdentifier, new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                super.onErrorResponse(error);
                if (mAuthenticatorListener != null) {
                    int errorType = 0;
                    if (error.networkResponse != null) {
                        errorType = error.networkResponse.statusCode;
                        final Map<String, String> errorMap = Utils.deserializeJsonToMap(error.networkResponse.data);
                        final String errorDetail = errorMap.get("error");
                        if ("invalid_grant".equalsIgnoreCase(errorDetail)) {
                            final String errorDescription = errorMap.get("error_description");
                            errorType = parseErrorType(errorDescription);
                        }
                    }
                    mAuthenticatorListener.onAuthenticationError(null, new ResponseException(error.getMessage(), errorType));
                }
            }

            @Override
            public void onResponse(IdentityCredential response) {
                super.onResponse(response);
                if (response == null) {
                    onErrorResponse(new ResponseException("identity response is null"));
                } else {
                    handleAuthenticateSuccess(response, null);
                }
            }
        });
    }

    /**
     * Call this when the owning screen goes away. Results that still arrive afterwards only try to
     * dismiss the dialog, because every report checks that the listener is non-null.
     */
    public void clean() {
        mContext = null;
        mAuthenticatorListener = null;
        dismissDialog();
    }

    /**
     * Stores the credential, then fetches the global user. The dialog stays up until that fetch
     * succeeds or fails.
     */
    private void handleAuthenticateSuccess(IdentityCredential credential, String email) {
        mIdentityCredentialStore.store(credential);
        getGlobalUser(email);
    }

    /**
     * The email is only used in error reports, and it is null for the code-based sign-ins.
     */
    private void getGlobalUser(final String email) {
        ServerApi.getGlobalUser(new NetworkRequestCallBack<GlobalUser>() {
            @Override
            protected void handleServerError(ResponseException exception) {
                dismissDialog();
                super.handleServerError(exception);
                if (mAuthenticatorListener != null) {
                    mAuthenticatorListener.onAuthenticationError(email, exception);
                }
            }

            @Override
            protected void handleResponse(ApiResponse<GlobalUser> response) {
                dismissDialog();
                if (mAuthenticatorListener != null) {
                    mAuthenticatorListener.onAuthenticationSuccess(response.getValue());
                }
            }
        });
    }

    /**
     * The title is empty and the message comes from login_logging_in. Cancelling by back press and
     * by touching outside are both disabled, so the dialog stays until the flow ends.
     */
    private void showDialog() {
        mDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.login_logging_in), false);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Failures while dismissing are logged and swallowed. mDialog is not cleared afterwards, so
     * the entry points' isShowing check decides whether a new dialog is needed.
     */
    private void dismissDialog() {
        if(mDialog != null) {
            try {
                mDialog.dismiss();
            } catch(Exception e) {
                DDLog.d(getClass().getName(), "Error dismissing dialog!", e);
            }
        }
    }

    // Maps the identity server's error description to an app error code
    private int parseErrorType(String errorDescription) {
        // The checks run in the order locked, expired, invalid, so a description containing both
        // "expired" and "invalid" yields 2501. A null or unmatched description yields 0.
        if(StringUtils.containsIgnoreCase(errorDescription, "locked")) {
            return 2502;
        } else if(StringUtils.containsIgnoreCase(errorDescription, "expired")) {
            return 2501;
        } else if(StringUtils.containsIgnoreCase(errorDescription, "invalid")) {
            return 2500;
        }
        return 0;
    }

    /**
     * Results of the sign-in flows. email is the address for the email and password flows and null
     * for the code-based flows.
     */
    public interface AuthenticatorListener {
        public void onAuthenticationSuccess(GlobalUser user);
        public void onAuthenticationError(String email, ResponseException exception);
    }
}
