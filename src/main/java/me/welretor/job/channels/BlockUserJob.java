/*
 * Keeps the local blocked-user table in step with a block or unblock request to the channel
 * service. When the job is queued, onAdded changes the local row at once: it inserts the row for a
 * block and deletes it for an unblock. onRun then sends the matching request, and only on a server
 * error does a callback undo the local change. The screen therefore shows the action before the
 * server answers. All these jobs share one group, so the queue runs them one at a time.
 */
package me.welretor.job.channels;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.job.Priority;

public class BlockUserJob extends Job {
    public static final String BLOCK_USER_ACTION = "block_user_action";

    private ChannelBlockedUser mBlockedUser;
    /**
     * Holds the state before the action: false means the user is being blocked, true means the
     * user is being unblocked.
     */
    private boolean mIsBlocked;
    /**
     * Transient, so it is not kept when the job is persisted; onRun injects it again before it is
     * used.
     */
    @Inject
    transient ChannelService mChannelService;

    /**
     * isBlocked is unboxed into a boolean, so passing null throws a NullPointerException here.
     */
    public BlockUserJob(ChannelBlockedUser blockedUser, Boolean isBlocked) {
        super(new Params(Priority.HIGH)
            .requireNetwork()
            .persist()
            .groupBy(BLOCK_USER_ACTION));

        mBlockedUser = blockedUser;
        mIsBlocked = isBlocked;

        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public void onAdded() {
        if(mIsBlocked == false) {
            insertBlockedUser();
        } else {
            deleteBlockedUser(mBlockedUser.getUserId());
        }
    }

    @Override
    public void onRun() throws Throwable {
        WelreTorApplication.getInstance().inject(this);

        if(mIsBlocked == false
                ) {
            mChannelService.blockUser(mBlockedUser.getUserId(), new NetworkRequestCallBack<Void>() {
                @Override
                protected void handleResponse(ApiResponse<Void> response) {
                    // Do nothing here
                }

                @Override
                protected void handleServerError(ResponseException exception) {
                    super.handleServerError(exception);

                    // Rolls back the insert made in onAdded, since the server did not record the
                    // block.
                    deleteBlockedUser(mBlockedUser.getUserId());
                }
            });
        } else {
            mChannelService.unBlockUser(mBlockedUser.getUserId(), new NetworkRequestCallBack<Void>() {
                @Override
                protected void handleResponse(ApiResponse<Void> response) {
                    // Do nothing here
                }

                @Override
                protected void handleServerError(ResponseException exception) {
                    super.handleServerError(exception);

                    // Puts back the row that onAdded deleted, since the server did not record the
                    // unblock.
                    insertBlockedUser();
                }
            });
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwable from onRun ends the job instead of running it again; server errors are
        // handled only in the callbacks above.
        return false;
    }

    private void insertBlockedUser() {
        WelreTorApplication.getInstance().getContentResolver().insert(ChannelBlockUserTable.CONTENT_URI, mBlockedUser.getContentValues());
    }

    private void deleteBlockedUser(String userId) {
        WelreTorApplication.getInstance().getContentResolver().delete(ChannelBlockUserTable.buildChannelUserForUserId(userId), null, null);
    }

}
