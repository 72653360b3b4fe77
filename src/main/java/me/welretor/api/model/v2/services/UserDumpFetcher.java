package me.welretor.api.model.v2.services;

import android.content.Context;
import android.os.Bundle;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.network.CachingCallBack;
import me.welretor.db.dao.UserDumpDAO;
import me.welretor.model.UserDump;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads what belongs to the signed-in user (likes, follows, ratings, favorites,
 * notifications, ...) and stores it. A fetch that is not forced is skipped when a dump was stored
 * less than a minute ago.
 */
public class UserDumpFetcher {

    private static final long MIN_INTERVAL = 60 * 1000L;

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        fetchDump(callback, true);
    }

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback, boolean forceSync) {
        if (!forceSync && ApiTimer.isRecent(ApiTimer.TimedApi.USER_DUMP, MIN_INTERVAL)) {
            if (callback != null) {
                callback.onSuccess(new Bundle());
            }
            return;
        }
        String userId = StateManager.getUserId(WelreTorApplication.getInstance());
        ServerApi.getProvider().getUserV2Service().getUserDump(userId, false,
                new CachingCallBack<UserDump>(CachingCallBack.toReceiver(callback)) {
                    @Override
                    protected void cache(Context context, UserDump userDump) throws Exception {
                        new UserDumpDAO().cache(context, userDump);
                    }
                });
    }
}
