/*
 * Starts a download of all users through the v2 user service and hands the answer to a caching
 * callback with no receiver, so no screen hears of its progress.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;

import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.network.CachingCallBack;
import me.welretor.db.dao.UserDAO;
import me.welretor.model.User;

/**
 * Downloads the event's attendees and stores them for the attendee list.
 */
public class UsersInAppFetcher {

    public static void fetchDump() {
        ServerApi.getProvider().getUserV2Service().getAllUsers(new CachingCallBack<List<User>>(null) {
            @Override
            protected void cache(Context context, List<User> users) throws Exception {
                new UserDAO().cacheAllUsers(context, users, null);
            }
        });
    }
}
