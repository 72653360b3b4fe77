/*
 * Sends a meeting response as a persistent job that waits for network, and its flags choose the
 * server call. When mIsCancel is set, cancelMeeting is called with the reason and organizer flag
 * and mIsAccept is ignored; otherwise acceptOrDeclineMeeting gets mIsAccept. Each path posts
 * SYNCING first. On success it updates the local meeting through MeetingDAO and posts
 * SYNC_COMPLETE plus a RequestMeetingEvent with a numeric code. On a server error it posts ERROR
 * plus a RequestMeetingEvent carrying a Meeting that holds only the id and the exception.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.MeetingDAO;
import me.welretor.events.ApiSyncStatus;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;

/**
 * This job accepts or declines a meeting invite, or cancels a meeting.
 *
 */
public class RespondMeetingJob extends Job {

    /**
     * Queue group shared by these jobs, so the queue runs responses one at a time.
     */
    public static final String RESPOND_MEETING_ACTION = "respond_meeting_user_action";

    private String mMeetingID;
    private boolean mIsAccept;
    /**
     * Sent only on the cancel path; accept and decline ignore it.
     */
    private String mReason;
    private boolean mIsEventOrganizer;
    private boolean mIsCancel;

    public RespondMeetingJob(String meetingID, boolean isAccept, String reason,
                             boolean isEventOrganizer, boolean isCancel) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(RESPOND_MEETING_ACTION));

        mMeetingID = meetingID;
        mIsAccept = isAccept;
        mReason = reason;
        mIsEventOrganizer = isEventOrganizer;
        mIsCancel = isCancel;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING,
                RespondMeetingJob.this));
        if (mIsCancel) {
            ServerApi.cancelMeeting(mMeetingID, mReason, mIsEventOrganizer, new NetworkRequestCallBack<Boolean>() {
                @Override
                protected void handleResponse(ApiResponse<Boolean> voidApiResponse) {
                    MeetingDAO meetingDAO = new MeetingDAO();
                    // On a successful cancel the local status is written as 3 with 1, before
                    // SYNC_COMPLETE and code 15 are posted.
                    meetingDAO.updateMeetingInviteStatus(WelreTorApplication.getInstance(), mMeetingID, 3, 1);

                    EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE,
                             RespondMeetingJob.this));

                    EventBus.getDefault().post(new RequestMeetingEvent<Void>(null, 15));
                }
                @Override
                protected void handleServerError(ResponseException re) {
                    super.handleServerError(re);

                    EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR,
                            RespondMeetingJob.this));

                    Meeting meeting = new Meeting();
                    meeting.setMeetingID(mMeetingID);
                    meeting.setResponseException(re);
                    // Code 16 is posted only when a cancel fails; the Meeting lets receivers match
                    // the failure to its id.
                    EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(meeting, 16));
                 }
            });
        } else {
            //send the obj to server
            ServerApi.acceptOrDeclineMeeting(mMeetingID, mIsAccept, new NetworkRequestCallBack<Boolean>() {
                int isAccept = mIsAccept ? 1 : 0;
                @Override
                protected void handleResponse(
                        ApiResponse<Boolean> response) {
                    // Unlike the cancel branch, SYNC_COMPLETE goes out here before the local
                    // status is updated.
                    EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE,
                            RespondMeetingJob.this));

                    MeetingDAO meetingDAO = new MeetingDAO();
                    // Accept writes status 1 and posts code 11; decline writes 2 and posts 13;
                    // both pass 0 where cancel passes 1.
                    if(mIsAccept) {
                        meetingDAO.updateMeetingInviteStatus(WelreTorApplication.getInstance(), mMeetingID, 1, 0);
                        EventBus.getDefault().post(new RequestMeetingEvent<Void>(null, 11));
                    }else {
                        meetingDAO.updateMeetingInviteStatus(WelreTorApplication.getInstance(), mMeetingID, 2, 0);
                        EventBus.getDefault().post(new RequestMeetingEvent<Void>(null, 13));
                    }
                }

                @Override
                protected void handleServerError(
                        ResponseException re) {
                    super.handleServerError(re);
                    EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR,
                            RespondMeetingJob.this));

                    Meeting meeting = new Meeting();
                    meeting.setMeetingID(mMeetingID);
                    meeting.setResponseException(re);
                    // Failure codes follow the same split: 12 when an accept fails, 14 when a
                    // decline fails.
                    if(mIsAccept) {
                        EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(meeting, 12));
                    }else {
                        EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(meeting, 14));
                    }
                }
            });
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwable from onRun cancels the job rather than running it again.
        return false;
    }
}
