/*
 * Runs the screen for requesting a meeting, either with one user passed as a serialized extra or
 * with an exhibitor identified by its item id. onCreate reads the extras. When an exhibitor's
 * name, booth identifier or staff list is absent, a background task loads them from the content
 * provider and then calls completeInit; otherwise completeInit runs straight away. completeInit
 * closes the screen if an exhibitor has no name or no staff, then shows the main fragment under
 * the tag "main" and builds the MeetingRequestHandler that fragments obtain through
 * getMeetingRequestHandler. Back and up navigation walk the fragment back stack and fall back to
 * the main fragment.
 */
package me.welretor.ui.requestmeeting;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.targetedoffers.TargetedOfferViewModel;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class RequestMeetingActivity extends BaseFragmentActivity {
    /**
     * Extra key for the calling screen, which is stored as the enum's ordinal int.
     */
    public static final String CALLINGACTIVITY = "CALLING_ACTIVITY";
    public static final String USER = "User";
    public enum CALLING_ACTIVITY {
        USER_PROFILE,
        EXHIBITOR_PROFILE;

        /**
         * Maps an ordinal read back from the intent to a constant: 1 gives EXHIBITOR_PROFILE and
         * every other value, including 0, gives USER_PROFILE, so this matches ordinal() only while
         * the enum keeps these two constants in this order.
         */
        static CALLING_ACTIVITY getActivity(final int activity) {
            CALLING_ACTIVITY callingActivity;
            switch (activity) {
                case 1 : callingActivity = EXHIBITOR_PROFILE;break;
                default:
                    callingActivity = USER_PROFILE;
                    break;
            }
            return callingActivity;
        }
    }
    /**
     * Slot length passed as the second argument to getMeetingAvailability when the meeting target
     * is a user.
     */
    public static final int DEFAULT_TIME_SLOT = 30;
    private User mUser;
    private String mTargetedOfferId;
    private String mExhibitorItemId;
    private String mExhibitorName;
    private String mExhibitorBoothIdentifier;
    private List<User> mBoothStaffList;
    private RequestMeetingMainFragment mRequestMeetingMainFragment;
    private MeetingRequestHandler mMeetingRequestHandler;
    /**
     * Non-null once getBundleArgs starts a details fetch; onCreate uses it to decide whether
     * completeInit runs now or from the task's onPostExecute.
     */
    private FetchExhibitorDetailsAsyncTask mFetchExhibitorDetailsTask = null;
    private CALLING_ACTIVITY mCallingActivity;

    /**
     * Builds the launch intent for meeting a user; getBundleArgs reads the user back under USER
     * and the calling screen as an ordinal.
     */
    public static Intent createRequestMeetingActivityIntent(Context context, User user, CALLING_ACTIVITY callingActivity) {
        Intent intent = new Intent(context, RequestMeetingActivity.class);
        intent.putExtra(RequestMeetingActivity.USER, user);
        intent.putExtra(CALLINGACTIVITY, callingActivity.ordinal());
        return intent;
    }

    /**
     * Builds the launch intent for meeting an exhibitor; nullable details left out are loaded from
     * the database by FetchExhibitorDetailsAsyncTask. The staff list is cast to Serializable here
     * and back to ArrayList in getBundleArgs, so it must be an ArrayList.
     */
    public static Intent createRequestMeetingActivityIntent(Context context, @Nullable String targetedOfferId, @NonNull String exhibitorItemId, @Nullable String boothIdentifier, @Nullable List<User> boothStaffList, @Nullable String exhibitorName, CALLING_ACTIVITY callingActivity) {
        Intent intent = new Intent(context, RequestMeetingActivity.class);
        intent.putExtra("targetedOfferID", targetedOfferId);
        intent.putExtra("exhibitorItemID", exhibitorItemId);
        intent.putExtra("boothIdentifier", boothIdentifier);
        intent.putExtra("boothStaffList", (Serializable) boothStaffList);
        intent.putExtra("exhibitorName", exhibitorName);
        intent.putExtra(CALLINGACTIVITY, callingActivity.ordinal());
        return intent;
    }

    public void trackViewMetrics(final String metricValue) {
        MetricBuilder.create("view", metricValue).track();
    }

    public void enableHomeButton(boolean enable) {
        getSupportActionBar().setHomeButtonEnabled(enable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    public MeetingRequestHandler getMeetingRequestHandler() {
        return mMeetingRequestHandler;
    }

    /**
     * Called by fragments to go back: pops the latest back stack entry, or, when the stack is
     * empty, puts the main fragment back into the container under the "main" tag.
     */
    public void onFragmentReturn() {
        UIUtils.hideKeyboard(this);
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, mRequestMeetingMainFragment, "main").commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeButton(true);
        getBundleArgs();
        // When getBundleArgs started a fetch, setup waits for the task's onPostExecute so the
        // fragment and handler receive the loaded exhibitor details.
        if(mFetchExhibitorDetailsTask == null) {
            completeInit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the fragment tagged "main" is inspected; if no fragment has that tag, the press is
        // consumed without any action.
        Fragment fragment = fragmentManager.findFragmentByTag("main");
        if(fragment != null) {
            String fragmentName = fragment.getClass().getSimpleName();
            // Fragments are told apart by simple class name; the confirmation fragment handles the
            // press itself.
            if(fragmentName.equals(RequestMeetingConfirmationFragment.class.getSimpleName())) {
                ((RequestMeetingConfirmationFragment) fragment).onBackPressed();
            } else if (fragmentName.equals(RequestErrorFragment.class.getSimpleName())
                    && ((RequestErrorFragment) fragment).getErrorType() == 1
                    && fragmentManager.getBackStackEntryCount() > 1) {
                // For an error of type 1 with at least two back stack entries, two entries are
                // popped in a single press.
                fragmentManager.popBackStack();
                fragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background query, and a cancelled AsyncTask skips
        // onPostExecute, so completeInit does not run after destruction.
        if(mFetchExhibitorDetailsTask != null) {
            mFetchExhibitorDetailsTask.cancel(true);
        }
    }

    private void completeInit() {
        // An exhibitor target without a name or without any staff closes the screen before any
        // fragment is shown.
        if(!allowedToRequestMeeting()) {
            finish();
            return;
        }
        addFirstFragment();
        WelreTorApplication.getInstance();
        User currentUser = WelreTorApplication.getUser(this);
        // Exhibitor targets get a handler with no target user and no availability lookup; user
        // targets start fetching availability for DEFAULT_TIME_SLOT immediately.
        if(isExhibitor()) {
            mMeetingRequestHandler = new MeetingRequestHandler(currentUser);
        } else {
            mMeetingRequestHandler = new MeetingRequestHandler(currentUser, mUser);
            mMeetingRequestHandler.getMeetingAvailability(mUser, DEFAULT_TIME_SLOT);
        }
    }

    /**
     * Throws IllegalArgumentException when neither a user nor an exhibitor item id is present, or
     * when the calling screen extra is missing (read as -1). For an exhibitor id with a null staff
     * list or an empty name or booth identifier, it starts FetchExhibitorDetailsAsyncTask.
     */
    private void getBundleArgs() {
        Bundle arguments = getIntent().getExtras();
        mUser = (User) arguments.getSerializable(USER);
        mTargetedOfferId = (String) arguments.getString("targetedOfferID");
        mExhibitorItemId = (String) arguments.getString("exhibitorItemID");
        if(mUser == null && StringUtils.isEmpty(mExhibitorItemId)) {
            throw new IllegalArgumentException("User/Exhibitor not supplied");
        }
        int callingActivityInt = arguments.getInt(CALLINGACTIVITY, -1);
        if (callingActivityInt == -1) {
            throw new IllegalArgumentException("Calling Activity not supplied");
        }
        mCallingActivity = CALLING_ACTIVITY.getActivity(callingActivityInt);
        mExhibitorName = (String) arguments.getString("exhibitorName");
        mExhibitorBoothIdentifier = (String) arguments.getString("boothIdentifier");
        mBoothStaffList = (ArrayList<User>) arguments.getSerializable("boothStaffList");
        if(StringUtils.isNotEmpty(mExhibitorItemId)
                && (mBoothStaffList == null || StringUtils.isEmpty(mExhibitorName) || StringUtils.isEmpty(mExhibitorBoothIdentifier))) {
            mFetchExhibitorDetailsTask = new FetchExhibitorDetailsAsyncTask();
            mFetchExhibitorDetailsTask.execute(mExhibitorItemId);
        }
    }

    /**
     * A non-empty exhibitor item id takes precedence: a user extra supplied alongside it is
     * ignored by addFirstFragment and completeInit.
     */
    private boolean isExhibitor() {
        return StringUtils.isNotEmpty(mExhibitorItemId);
    }

    protected void addFirstFragment() {
        if (isExhibitor()) {
            mRequestMeetingMainFragment = RequestMeetingMainFragment.createInstance(mTargetedOfferId, mExhibitorItemId, mExhibitorBoothIdentifier, mBoothStaffList, mExhibitorName, mCallingActivity);
        } else {
            mRequestMeetingMainFragment = RequestMeetingMainFragment.createInstance(((User) getIntent().getSerializableExtra(RequestMeetingActivity.USER)), mCallingActivity);
        }
        // commitAllowingStateLoss lets this run from onPostExecute even after the activity's state
        // was saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_container, mRequestMeetingMainFragment, "main").commitAllowingStateLoss();
    }

    private boolean allowedToRequestMeeting() {
        // Always true without an exhibitor id; otherwise it needs a non-empty name and at least
        // one staff member. Example: id "42", name "A" and an empty staff list give false, and
        // completeInit finishes the activity.
        return !StringUtils.isNotEmpty(mExhibitorItemId) || (StringUtils.isNotEmpty(mExhibitorName) && mBoothStaffList != null && !mBoothStaffList.isEmpty());
    }

    /**
     * Fills in missing exhibitor details on a background thread by writing directly into the
     * activity's fields, then finishes setup on the main thread through completeInit.
     */
    private class FetchExhibitorDetailsAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String exhibitorItemId = params[0];
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            Cursor exhibitorItemCursor;
            // Queried only when the name or booth identifier is missing; both are overwritten from
            // the first row, or kept as they were when no row matches.
            if(StringUtils.isEmpty(mExhibitorName) || StringUtils.isEmpty(mExhibitorBoothIdentifier)) {
                exhibitorItemCursor = contentResolver.query(
                        ItemTable.buildItemUri(exhibitorItemId),
                        TargetedOfferViewModel.TargetedOfferItemColumn.PROJECTION,
                        null, null, null);
                if(exhibitorItemCursor != null) {
                    try {
                        if (exhibitorItemCursor.moveToFirst()) {
                            // column 1: display name, column 3: booth identifier
                            mExhibitorName = exhibitorItemCursor.getString(1);
                            mExhibitorBoothIdentifier = exhibitorItemCursor.getString(3);
                        }
                    } catch (Exception e){
                        DDLog.e(DDLog.DEFAULT_TAG, e.getLocalizedMessage(), e);
                    } finally{
                        exhibitorItemCursor.close();
                    }
                }
            }
            // Staff are sorted by last name with localized collation, with ties broken by user id.
            // The list is assigned only after every row is read, so after an exception or a null
            // cursor mBoothStaffList stays null and allowedToRequestMeeting rejects the request.
            if(mBoothStaffList == null) {
                List<User> boothStaffList = new ArrayList<>();
                exhibitorItemCursor = contentResolver.query(
                        UserExhibitorMappingTable.buildGetLocalBoothStaffUsersByExhibitorId(exhibitorItemId),
                        UtilCursor.IUserDetailsQuery.PROJECTION,
                        null, null, "last_name COLLATE LOCALIZED, user.user_id");
                if(exhibitorItemCursor != null) {
                    try {
                        while (exhibitorItemCursor.moveToNext()) {
                            User user = User.createUserFromCursor(exhibitorItemCursor);
                            boothStaffList.add(user);
                        }
                        mBoothStaffList = boothStaffList;
                    } catch (Exception e){
                        DDLog.e(DDLog.DEFAULT_TAG, e.getLocalizedMessage(), e);
                    } finally{
                        exhibitorItemCursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread, so completeInit can add fragments here.
            completeInit();
        }
    }
}
