/*
 * Shows a meeting's details by hosting a MeetingDetailsFragment in this activity, reached either
 * from the agenda with a Meeting already in the intent or from a push notification carrying only a
 * meeting ID. On the push path, onCreate asks ServerApi for the meeting, and MeetingApiCallBack
 * turns the returned MeetingModel into a Meeting, adds the fragment, then posts UPDATE_DB so
 * DBUpdateHandler saves the model through MeetingDAO. The callback and the handler share the
 * static mMeetingModel. onPause drops any pending UPDATE_DB message and clears that model, so the
 * save only happens if it runs before the activity pauses.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.dao.MeetingDAO;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingModel;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Simple activity to handle presentation of {@link MeetingDetailsFragment} when no other fragment is needed as parent
 */
public class MeetingDetailsFragmentActivity extends BaseFragmentActivity {

    private static final int UPDATE_DB = 0;
    private ProgressBar mProgressBar;
    /**
     * Static so the static DBUpdateHandler can read it without holding an activity reference. It
     * is set in handleResponse, read in handleMessage and nulled in onPause.
     */
    private static MeetingModel mMeetingModel;
    private DBUpdateHandler mDBUpdateHandler;

    /**
     * Builds the push-notification entry point: onCreate reads "meetingId" and
     * "isCalledFromPushNotification" from these extras and fetches the meeting itself.
     */
    public static Intent createIntent(Context context, String meetingId, boolean isCalledFromPushNotification) {
        Intent i = new Intent(context, MeetingDetailsFragmentActivity.class);
        i.putExtra("meetingId",meetingId);
        i.putExtra("isCalledFromPushNotification",isCalledFromPushNotification);
        return i;
    }

    /**
     * Builds the agenda entry point: the whole extras bundle, including "REQUEST", is handed
     * unchanged to the fragment by setupMeetingDetailsFragment. The push path builds a bundle with
     * the same "REQUEST" key itself.
     */
    public static Intent createIntent(Context context, Meeting meetingRequest, boolean isCalledFromMyAgenda) {
        Intent i = new Intent(context, MeetingDetailsFragmentActivity.class);
        i.putExtra("REQUEST", meetingRequest);
        i.putExtra("isCalledFromMyAgenda" , isCalledFromMyAgenda);
        return i;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle args = getIntent().getExtras();
        if (args == null)
        {
            DDLog.e("meeting details bundle is null. Can't proceed");
            finish();
            return;
        }
        // getBoolean yields false for a missing key. When neither flag is true, no fragment is
        // added and the activity stays empty.
        boolean isCalledFromPush = args.getBoolean("isCalledFromPushNotification");
        boolean isCalledFromAgenda = args.getBoolean("isCalledFromMyAgenda");
        if (isCalledFromPush){
            showProgressBar();
            // The no-argument Handler binds to the current thread's looper, here the main thread.
            // It is created before the request so the response callback can post to it.
            mDBUpdateHandler = new DBUpdateHandler();
            String meetingId = args.getString("meetingId");
            if (StringUtils.isEmpty(meetingId)) {
                DDLog.e("meetingId is null or empty");
                finish();
                return;
            }
            ServerApi.getMeeting(meetingId, new MeetingApiCallBack());
        }
        else if (isCalledFromAgenda){
            setupMeetingDetailsFragment(args);
        }
    }

    @Override
    public void onPause()
    {
        // Clears pending UPDATE_DB messages before nulling the model, so the handler never runs
        // against a cleared model after pause.
        if (mDBUpdateHandler!=null)
            mDBUpdateHandler.removeCallbacksAndMessages(null);
        mMeetingModel = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Only the fragment tagged "main" is checked. The decline and cancel fragments take over
        // back handling, and with no such fragment the activity simply finishes.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("main");

        if (fragment == null){
            this.finish();
        } else {

            // Matches on simple class names rather than instanceof, so the casts below depend on
            // the names being unique.
            String fragmentName = fragment.getClass().getSimpleName();

            if (fragmentName.equals(MeetingDeclineFragment.class.getSimpleName())) {
                MeetingDeclineFragment declineFragment = (MeetingDeclineFragment) fragment;
                declineFragment.onBackPressed();
            }
            else if (fragmentName.equals(MeetingCancelFragment.class.getSimpleName())) {
                MeetingCancelFragment cancelFragment = (MeetingCancelFragment) fragment;
                cancelFragment.onBackPressed();
            }
            else{
                super.onBackPressed();
            }
        }
    }

    private void showProgressBar() {
        mProgressBar = new ProgressBar(this, null , android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private class MeetingApiCallBack extends NetworkRequestCallBack<MeetingModel>
    {
        @Override
        protected void handleResponse(ApiResponse<MeetingModel> response) {
            DDLog.d("handleResponse success");
            mMeetingModel = response.getValue();
            // The response value is kept in the shared static field before the message is sent
            // below, because the handler reads it from there.
            Meeting meetingRequest = Meeting.formMeetingObject(mMeetingModel);
            Bundle args = new Bundle();
            // Rebuilds the same bundle shape the agenda path delivers, with the push flag set
            // instead.
            args.putBoolean("isCalledFromPushNotification", true);
            args.putSerializable("REQUEST", meetingRequest);
            mProgressBar.setVisibility(View.GONE);
            setupMeetingDetailsFragment(args);
            // The database write is queued behind the fragment setup on the main looper rather
            // than done inline.
            mDBUpdateHandler.sendEmptyMessage(UPDATE_DB);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DDLog.d("onErrorResponse");
            super.onErrorResponse(error);
        }
    }

    private void setupMeetingDetailsFragment(Bundle args)
    {
        MeetingDetailsFragment meetingDetailsFragment = new MeetingDetailsFragment();
        meetingDetailsFragment.setArguments(args);
        // Adds only when the container is empty, so a second call never stacks another details
        // fragment. commitAllowingStateLoss lets the add proceed even if state was already saved
        // when the network response arrived.
        if (getSupportFragmentManager().findFragmentById(R.id.root_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, meetingDetailsFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Static nested class, so it keeps no activity reference. It writes through the application
     * instance as context.
     */
    private static class DBUpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == UPDATE_DB) {
                //update DB
                MeetingDAO meetingDAO = new MeetingDAO();
                meetingDAO.insertOrUpdateMeeting(WelreTorApplication.getInstance(), mMeetingModel);
            }
        }
    }
}
