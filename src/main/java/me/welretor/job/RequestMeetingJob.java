/*
 * Sends a meeting request for one item with the user's message as a HIGH-priority persistent job
 * in the request_meeting_action group, run only with network. No local state changes when it is
 * added. onRun posts SYNCING and calls ServerApi.requestMeeting, and its callback posts
 * SYNC_COMPLETE or ERROR on the default EventBus with this job attached.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncStatus;

/**
 * Sends the user's meeting request, with a message, to an exhibitor item.
 */
public class RequestMeetingJob extends Job {

    public static final String REQUEST_MEETING_ACTION = "request_meeting_action";

    /**
     * Public and final, so code holding the job, such as through a JobStatusEvent's mJob, can read
     * which item it is for.
     */
    public final String mItemId;
    private final String mMessage;

    public RequestMeetingJob(String itemId, String message) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(REQUEST_MEETING_ACTION));
        mItemId = itemId;
        mMessage = message;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        ServerApi.requestMeeting(mItemId, mMessage, new NetworkRequestCallBack<Void>() {
            @Override
            protected void handleResponse(ApiResponse<Void> response) {
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, RequestMeetingJob.this));
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                // There is nothing to roll back, so only the ERROR status is reported.
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, RequestMeetingJob.this));
            }
        });
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
