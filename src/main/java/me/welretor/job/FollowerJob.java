/*
 * Queues a follow or unfollow of one user as a persistent job in the follow_action group that runs
 * only with network. The constructor takes the inverse of the cached follow state as the value to
 * send, and onAdded writes it to the cache. onRun sends it with the user id; the callback posts
 * SYNCING, then SYNC_COMPLETE or ERROR, on the default EventBus.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.FollowLink;

/**
 * Toggles whether the user follows another user: the local cache flips as soon as the job is
 * added, the server is told when the job runs, and a refusal flips the cache back.
 */
public class FollowerJob extends Job {

    public static final String FOLLOW_ACTION = "follow_action";

    private final String mUserId;
    private final boolean mFollow;

    public FollowerJob(String userId) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(FOLLOW_ACTION));
        mUserId = userId;
        // For example, a user not yet followed gives mFollow true. This read must come before
        // onAdded, which overwrites the cached value.
        mFollow = !UserContextCacheImpl.getInstance().isFollowing(userId);
    }

    @Override
    public void onAdded() {
        UserContextCacheImpl.getInstance().setFollowing(mUserId, mFollow);
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        ServerApi.follow(mUserId, mFollow, new NetworkRequestCallBack<FollowLink>() {
            @Override
            protected void handleResponse(ApiResponse<FollowLink> response) {
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, FollowerJob.this));
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                // Puts back the follow state that onAdded replaced.
                UserContextCacheImpl.getInstance().setFollowing(mUserId, !mFollow);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, FollowerJob.this));
            }
        });
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // No retry: a throwable from onRun ends the job.
        return false;
    }
}
