/*
 * setupFollowRecommendationFragment does nothing when the activity is null or the
 * people-recommendation setting is off, which is its default. Otherwise it asks the server for
 * recommendations for the given user and filters them in loadUsers. If any person remains, it adds
 * a new instance with mUsers assigned directly. onCreateDialog lists those people in an
 * AlertDialog, and tapping one opens that person's profile. Because mUsers is held in a plain
 * field and not in the arguments, a fragment re-created by the system finds it empty and dismisses
 * itself in onCreate.
 */
package me.welretor.ui.channels;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

/**
 * After a person follows someone, offers the people the server recommends to follow next. Shown
 * only when people recommendations are enabled and some recommended person is known locally and
 * not yet followed.
 */
public class FollowRecommendationFragment extends DialogFragment {
    /**
     * Also used as the fragment tag when the dialog is added.
     */
    private static final String TAG = "FollowRecommendationFragment";

    /**
     * Never null; filled only by the static setup before the fragment is added.
     */
    private List<User> mUsers = new ArrayList<>();

    public static void setupFollowRecommendationFragment(String userId, final FragmentActivity activity) {
        if (activity == null || !CloudConfigFileManager.isSettingEnabled(activity, CloudConfigSetting.ENABLE_PEOPLE_RECOMMENDATIONS, false)) {
            return;
        }
        ServerApi.getPeopleRecommendations(userId, new NetworkRequestCallBack<List<Recommendation>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Recommendation>> response) {
                // The callback arrives later, so a finishing activity or a null value ends here
                // without a dialog.
                if (activity.isFinishing() || response.getValue() == null) {
                    return;
                }
                // The local user table is queried synchronously on the thread running the
                // callback.
                List<User> users = loadUsers(activity, response.getValue());
                if (!users.isEmpty()) {
                    FollowRecommendationFragment fragment = new FollowRecommendationFragment();
                    fragment.mUsers = users;
                    // Added with a tag and no container, so the DialogFragment shows itself as a
                    // dialog; commitAllowingStateLoss lets the add go through even after the
                    // activity has saved its state.
                    activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
                }
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                // Server errors are only logged; other failures take the callback's default
                // handling.
                DDLog.e(TAG, exception.toString(), exception);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FollowRecommendationListAdapter adapter = new FollowRecommendationListAdapter(getActivity(), mUsers);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.follow_recommendation_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in the adapter, so getItem returns
                        // that row's user.
                        startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(adapter.getItem(which).getUserId(), getActivity()));
                    }
                })
                .setPositiveButton(R.string.done, null)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The people are not kept across a re-creation, so a restored dialog closes itself.
        if (mUsers.isEmpty()) {
            // Dismisses with allowing-state-loss, so it also works when called during a restore.
            dismissAllowingStateLoss();
        }
    }

    /**
     * The recommended people found in the local user table, leaving out the current user and
     * those already followed.
     */
    private static List<User> loadUsers(Context context, List<Recommendation> recommendations) {
        List<String> userIds = new ArrayList<>();
        String currentUserId = StateManager.getUserId(context);
        for (Recommendation recommendation : recommendations) {
            String id = recommendation.getId();
            // A null id, the current user's own id and anyone the follow cache already marks as
            // followed are dropped.
            if (id != null && !id.equals(currentUserId) && !UserContextCacheImpl.getInstance().isFollowing(id)) {
                userIds.add(id);
            }
        }
        List<User> users = new ArrayList<>();
        // When nothing survives the filter, the query is skipped and an empty list goes back.
        if (userIds.isEmpty()) {
            return users;
        }
        // Ids with no row in the local user table are missing from the cursor, so the result can
        // be shorter than userIds, or empty.
        Cursor cursor = context.getContentResolver().query(UserTable.buildUserListApi(userIds), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    users.add(User.createUserFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return users;
    }
}
