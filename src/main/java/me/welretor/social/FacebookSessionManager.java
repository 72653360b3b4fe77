/*
 * Drives a Facebook SDK session for an Activity: it logs in with "email" read permission, upgrades
 * to "publish_actions", posts a photo or status, and reports each outcome through a
 * FacebookCallback. Requests that need a permission not yet held can push PendingAction values
 * onto a stack. The session and request callbacks later pop and replay those actions in
 * handlePendingAction, so openSessionForPublish can run a read login first and then resume itself.
 * The Context is cast to Activity wherever a login starts, so it must be one, and clearFacebookSM
 * nulls the callback so later results are silently dropped.
 */
package me.welretor.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class FacebookSessionManager {

    private final String TAG = "FacebookSessionManager";
    private static String PUBLISH_PERM = "publish_actions";
    private static String READ_PERM = "email";
    private static String PHOTO_STREAM = "me/photos";
    private static String FEED_STREAM = "me/feed";
    private static String NAME = "name";
    private static String MESSAGE = "message";
    private static String URL = "url";
    private static String ID = "id";
    private Context mContext;
    private FacebookCallback mFBCallback;
    private ProgressDialog mProgress;
    private String mMessage = null;
    private Uri mPhotoUri = null;
    /**
     * Never changed in this class, so publishToFacebook takes its error branch rather than saving
     * the post for replay.
     */
    private boolean mStackPublishPendingAction = false;
    /**
     * When true, a successful user fetch also copies the Facebook names and id into the stored
     * User.
     */
    private boolean mIsFromProfile;


    public FacebookSessionManager(Context context,
                                  FacebookCallback fbCallback) {
        mContext = context;
        mFBCallback = fbCallback;
        pendingActions = new Stack<PendingAction>();
    }

    public void setFromProfile(boolean fromProfile) {
        mIsFromProfile = fromProfile;
    }

    /**
     * Call this from the hosting Activity's onActivityResult; without it a login or permission
     * dialog started here never completes its StatusCallback.
     */
    public void updateSessionData(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult((Activity) mContext, requestCode, resultCode,
                    data);
    }

    /**
     * Reports READ_PERM_REVOKED and a null user id even when clearToken is false and the session
     * stays open.
     */
    public void closeSession(boolean clearToken) {
        if (clearToken) {
            Session session = getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
            }
        }
        updateFBUserIdCallback(null);
        updateUICallback(FacebookState.READ_PERM_REVOKED);
    }

    public void openSessionForRead() {
        Session session = getActiveSession();
        // There is no usable session, so this starts a login that asks only for "email". The
        // result arrives in basicPermCallback, which is why the method returns here.
        if (session == null || session.isClosed()) {

            List<String> permissions = new ArrayList<String>();
            permissions.addAll(getBasicPerm());
            Session.openActiveSession((Activity) mContext, true, permissions,
                    basicPermCallback);
            return;


        }

        // An already open session takes the same path basicPermCallback would: it reports the
        // grant and fetches the user id.
        if (session != null && session.isOpened()) {
            updateUICallback(FacebookState.READ_PERM_GRANTED);
            getFacebookUserID();
        }


    }

    public void openSessionForPublish() {

        Session session = getActiveSession();

        // Without read permission, GET_POST_PERMISSION is queued first. The read login then
        // reaches getFacebookUserID, whose handlePendingAction pops it and calls this method
        // again, now past this check.
        if (!checkPermGranted(READ_PERM)) {
            pendingActions.push(PendingAction.GET_POST_PERMISSION);
            openSessionForRead();
            return;
        }
        if (!checkPermGranted(PUBLISH_PERM)) {


            // Removing basicPermCallback keeps the reauthorization from also firing the read-login
            // handling. The outcome goes only to newPublishPermCallback.
            if (session != null) {
                List<String> permissions = new ArrayList<String>();
                permissions.addAll(getPermissionToPublish());

                session.removeCallback(basicPermCallback);
                Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
                        (Activity) mContext, permissions);
                reauthRequest.setCallback(newPublishPermCallback);
                session.requestNewPublishPermissions(reauthRequest);
                return;
            }

            // There is no session at all, so this opens one that asks for publish permission
            // directly.
            List<String> permissions = new ArrayList<String>();
            permissions.addAll(getPermissionToPublish());
            Session.openActiveSession((Activity) mContext, true, permissions,
                    newPublishPermCallback);
            return;
        } else if (session != null) {
            updateUICallback(FacebookState.PUBLISH_PERM_GRANTED);
        }
    }

    /**
     * A photo post uploads the file and sends the message as its "name" parameter. A text post
     * sends the message as "message" to me/feed. Either result goes to publishCallback.
     */
    public void publishToFacebook(String message, Uri photoUri) {
        final Session session = getActiveSession();
        Request postRequest = null;

        if (session != null && checkPermGranted(PUBLISH_PERM)) {
            if (photoUri != null) {
                // The Uri path is read as a local file path. If the file is missing, the upload
                // throws FileNotFoundException, so POST_TO_FACEBOOK_ERROR is reported and no
                // request is sent.
                File photoFile = new File(photoUri.getPath());
                try {
                    postRequest = new Request();
                    postRequest = Request.newUploadPhotoRequest(session, photoFile,
                            publishCallback);
                    Bundle params = postRequest.getParameters();
                    if (message != null) {
                        params.putString(NAME, message);

                    }
                    postRequest.setParameters(params);
                } catch (FileNotFoundException e) {
                    DDLog.e(TAG, "File not found for upload");
                    updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
                    return;
                }
            } else {
                Bundle params = new Bundle();
                params.putString(MESSAGE, message);
                postRequest = new Request(session, FEED_STREAM, params,
                        HttpMethod.POST, publishCallback);
            }
            if (postRequest != null) {
                Request.executeBatchAsync(postRequest);
            }
        } else {
            // Only when deferral is on are the message and photo saved for handlePendingAction to
            // replay. Otherwise the UI gets ERROR_CLEAR_TOKEN and then POST_TO_FACEBOOK_ERROR, in
            // that order.
            if (mStackPublishPendingAction) {
                openSessionForPublish();
                pendingActions.push(PendingAction.POST_STATUS_UPDATE);
                mMessage = message;
                mPhotoUri = photoUri;
            } else {
                updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
                updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
            }
        }
    }

    /**
     * A post counts as successful only when there is no error and the response has a non-blank
     * String "id". Any other response reports POST_TO_FACEBOOK_ERROR, after handleError has run
     * for a request error.
     */
    private Request.Callback publishCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {


            if (mProgress != null)
                mProgress.dismiss();
            if ((response.getError() == null)
                    && (response.getGraphObject() != null)) {
                Object graphResponse = response.getGraphObject().getProperty(ID);
                if ((graphResponse == null)
                        || !(graphResponse instanceof String)
                        || StringUtils.isBlank((String) graphResponse)) {

                    updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
                } else {
                    updateUICallback(FacebookState.POST_TO_FACEBOOK_SUCCESS);
                }
            } else {
                if (response.getError() != null)
                    handleError(response.getError());
                updateUICallback(FacebookState.POST_TO_FACEBOOK_ERROR);
            }

        }
    };

    public void clearFacebookSM() {
        mFBCallback = null;
    }

    /**
     * Falls back to the cached token without showing UI. A closed session is returned as null, so
     * callers treat it as absent and open a new one.
     */
    private Session getActiveSession() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(mContext);
        }
        if (session != null && session.isClosed()) {
            session = null;
        }
        return session;
    }

    /**
     * The else branch runs when there is an exception, or when an open session reaches
     * OPENED_TOKEN_UPDATED without publish permission, for example when the user declines. Success
     * needs OPENED_TOKEN_UPDATED on an open session. Other states with no exception, such as
     * intermediate opening states, fall through and do nothing.
     */
    private Session.StatusCallback newPublishPermCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            if ((exception == null)
                    && ((state != SessionState.OPENED_TOKEN_UPDATED)
                    || (session == null) || !session.isOpened() || checkPermGranted(PUBLISH_PERM))) {
                if (session != null && session.isOpened()
                        && state == SessionState.OPENED_TOKEN_UPDATED) {
                    updateUICallback(FacebookState.PUBLISH_PERM_GRANTED);
                    handlePendingAction();

                }
                return;
            } else {

                updateUICallback(FacebookState.ERROR);
                if (exception != null) {
                    DDLog.e(TAG, "Facebook PublishPerm exception : "
                            + exception.toString());
                }
                handleException(exception);

            }
        }
    };
    /**
     * Once the session is open, it becomes the active session, read access is reported, and the
     * user id is fetched. That fetch is where queued actions get replayed.
     */
    private Session.StatusCallback basicPermCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            if (exception != null) {
                updateUICallback(FacebookState.ERROR);
                handleException(exception);
                DDLog.e(TAG, "Facebook BasicPerm exception : " + exception.toString());
            } else if (session != null && session.isOpened()) {
                Session.setActiveSession(session);
                updateUICallback(FacebookState.READ_PERM_GRANTED);
                getFacebookUserID();
            }

        }
    };

    /**
     * The callback acts only if the session it started with is still the active one, so results
     * for a replaced session are ignored. It then updates the profile if asked, reports the id and
     * replays pending actions. A request error still clears the queue, and a missing session
     * reports a null id.
     */
    private void getFacebookUserID() {

        final Session session = getActiveSession();
        if (session != null) {
            Request getMeRequest = Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (session == Session.getActiveSession()) {
                                if (user != null) {
                                    DDLog.d(TAG, "Got the user object : " + user.getId()
                                            + user.getFirstName());
                                    if (mIsFromProfile)
                                        updateUser(user);
                                    updateFBUserIdCallback(user.getId());
                                    handlePendingAction();
                                }
                            }
                            if (response.getError() != null) {
                                handleError(response.getError());
                            }
                        }
                    });
            Request.executeBatchAsync(getMeRequest);

        } else {
            updateFBUserIdCallback(null);
        }

    }

    /**
     * Empty names from Facebook keep the stored values, but the Facebook id is always overwritten.
     * The user is saved by calling setLoggedIn again with the existing password token.
     */
    private void updateUser(GraphUser user) {
        User dduser = StateManager.getUser(WelreTorApplication.getInstance());
        if (!StringUtils.isEmpty(user.getFirstName()))
            dduser.setFirstName(user.getFirstName());
        if (!StringUtils.isEmpty(user.getLastName()))
            dduser.setLastName(user.getLastName());

        dduser.setFacebookUserId(user.getId());

        StateManager.setLoggedIn(WelreTorApplication.getInstance(), dduser, StateManager.getPasswordToken(WelreTorApplication.getInstance()));
    }

    /**
     * Looks up the session like getActiveSession but keeps a closed one, and answers false when no
     * session is found.
     */
    private Boolean checkPermGranted(String Permission) {
        Boolean perm = false;
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(mContext);

        }
        if (session != null)
            perm = session.isPermissionGranted(Permission);
        return perm;
    }

    private List<String> getPermissionToPublish() {
        List<String> permissions = Arrays.asList(PUBLISH_PERM);
        return permissions;
    }

    private List<String> getBasicPerm() {
        List<String> permissions = Arrays.asList(READ_PERM);
        return permissions;
    }

    private void updateUICallback(FacebookState code) {
        if (mFBCallback != null)
            mFBCallback.updateUIState(code);
    }

    private void updateFBUserIdCallback(String uid) {
        if (mFBCallback != null)
            mFBCallback.updateFacebookUserId(uid);
    }

    /**
     * Any session exception drops every queued action, so nothing stale replays on a later login.
     */
    private void handleException(Exception exception) {
        pendingActions.clear();

    }

    /**
     * Retry, reopen and permission failures tell the UI to clear its token. Other categories
     * report nothing here, and callers report their own state.
     */
    private void handleError(FacebookRequestError error) {
        pendingActions.clear();

        switch (error.getCategory()) {
            case AUTHENTICATION_RETRY:
            case AUTHENTICATION_REOPEN_SESSION:
            case PERMISSION:
                updateUICallback(FacebookState.ERROR_CLEAR_TOKEN);
                break;
            default:
                break;
        }
    }

    /**
     * Raw stack of PendingAction values, so the most recently pushed action runs first.
     */
    private Stack pendingActions;

    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE, GET_POST_PERMISSION
    }

    public enum FacebookState {
        READ_PERM_GRANTED, READ_PERM_REVOKED, PUBLISH_PERM_GRANTED, POST_TO_FACEBOOK_SUCCESS, POST_TO_FACEBOOK_ERROR, ERROR_CLEAR_TOKEN, ERROR_THROTTLE_ERROR, ERROR_SERVER_REJECT, ERROR
    }

    public interface FacebookCallback {
        public void updateUIState(FacebookState code);

        public void updateFacebookUserId(String fbid);
    }

    /**
     * Pops one action, or NONE when the stack is empty, runs it, and recurses while more remain.
     * For example, a stack holding GET_POST_PERMISSION after a read login pops it and calls
     * openSessionForPublish, which now requests publish permission.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = PendingAction.NONE;
        if (!pendingActions.isEmpty()) {
            previouslyPendingAction = (PendingAction) pendingActions.pop();
        }
        switch (previouslyPendingAction) {

            case POST_STATUS_UPDATE:
                publishToFacebook(mMessage, mPhotoUri);
                break;
            case GET_POST_PERMISSION:
                openSessionForPublish();
                break;
            default:
                break;
        }

        if (!pendingActions.isEmpty()) {
            handlePendingAction();
        }

        return;
    }
}
