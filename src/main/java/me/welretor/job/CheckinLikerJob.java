/*
 * Queues a like or unlike of one activity feed post as a persistent job in the like_action group
 * that waits for network. The constructor takes the inverse of the cached like state as the value
 * to send, and onAdded writes it to the cache. onRun sends it with the post's activity id, posting
 * SYNCING and then SYNC_COMPLETE or ERROR on the default EventBus.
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
import me.welretor.model.LikeCheckIn;
import me.welretor.model.activityfeed.ActivityFeedItem;

/**
 * Toggles the user's like of a check-in: the local cache flips as soon as the job is added, the
 * server is told when the job runs, and a refusal flips the cache back.
 */
public class CheckinLikerJob extends Job {

    public static final String LIKE_ACTION = "like_action";

    private final ActivityFeedItem mActivityFeedItem;
    private final boolean mLike;

    public CheckinLikerJob(ActivityFeedItem activityFeedItem) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(LIKE_ACTION));
        mActivityFeedItem = activityFeedItem;
        // Computed before onAdded changes the cache: a post cached as liked gives mLike false, so
        // the job sends an unlike.
        mLike = !UserContextCacheImpl.getInstance().isLiked(activityFeedItem);
    }

    @Override
    public void onAdded() {
        UserContextCacheImpl.getInstance().setLiked(mActivityFeedItem, mLike);
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        ServerApi.likeCheckin(mActivityFeedItem.getActivityId(), mLike, new NetworkRequestCallBack<LikeCheckIn>() {
            @Override
            protected void handleResponse(ApiResponse<LikeCheckIn> response) {
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, CheckinLikerJob.this));
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                // Undoes the change onAdded made, leaving the cache as it was before the job.
                UserContextCacheImpl.getInstance().setLiked(mActivityFeedItem, !mLike);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, CheckinLikerJob.this));
            }
        });
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a throwable from onRun ends the job with no retry.
        return false;
    }
}
