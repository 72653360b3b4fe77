/*
 * Asks the server to email a note's text for a user, as a persistent, network-requiring job that
 * runs one at a time within its group. onRun posts SYNCING on the event bus, then SYNC_COMPLETE on
 * a response or ERROR on a server error. Each event carries this job, so subscribers can tell
 * which job reported.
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

public class EmailNoteJob extends Job{

    private String mUserId;
    private String mNoteContent;

    public EmailNoteJob(String userId, String noteContent) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("email_note_user_action"));
        mUserId = userId;
        mNoteContent = noteContent;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING,
                EmailNoteJob.this));
        //send the obj to server
        ServerApi.emailSessionNote(mUserId, mNoteContent, new NetworkRequestCallBack<Boolean>() {

            @Override
            protected void handleResponse(
                    ApiResponse<Boolean> response) {
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE,
                        EmailNoteJob.this));
            }

            @Override
            protected void handleServerError(
                    ResponseException re) {
                // The base handler runs first, then ERROR is posted.
                super.handleServerError(re);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR,
                        EmailNoteJob.this));
            }
        });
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
