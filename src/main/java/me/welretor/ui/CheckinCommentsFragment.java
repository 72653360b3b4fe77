/*
 * Takes the check-in id from ARGS and may also get a ready ActivityFeedItem to show at once. A
 * cursor loader on the stored activity then replaces it with the stored row, and only when neither
 * gives an item is the server asked, once. showActivity is the single place that fills the header
 * and copies the item's comments into mComments, the list behind the adapter. Posting sends the
 * comment, appends the server's returned comment to the item, redraws, scrolls to it and writes
 * the item back to the stored activity.
 */
package me.welretor.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.model.CheckinComment;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;
import me.welretor.views.activityfeed.CheckinInfoHeaderView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One check-in with its comments, and a box to add a comment. The check-in is read from the
 * stored feed, or from the server when it is not stored (e.g. opened from a notification).
 */
public class CheckinCommentsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ACTIVITY_FEED_ITEM = "activity_feed_item";
    public static final String ACTIVITY_GROUP_ID = "activity_group_id";
    public static final String SHOW_KEYBOARD = "show_keyboard";
    public static final String SCROLL_TO_BOTTOM = "scroll_to_bottom";
    public static final String SCROLL_TO_FIRST_COMMENT = "scroll_to_first_comment";
    public static final String NOTIFICATION_ID = "notification_id";

    /**
     * Id of the one cursor loader this fragment runs.
     */
    private static final int ACTIVITY_LOADER = 500;

    private String mActivityId;
    private ActivityFeedItem mActivityFeedItem;
    /**
     * The adapter wraps this very list, so it is changed in place and never reassigned.
     */
    private final List<CheckinComment> mComments = new ArrayList<>();
    private CommentsAdapter mAdapter;
    private ListView mListView;
    private CheckinInfoHeaderView mHeaderView;
    private EditText mCommentEditText;
    private Button mSendButton;
    /**
     * Keeps the server fetch to at most one, even if the loader reports an empty result again.
     */
    private boolean mFetchedFromServer;
    /**
     * The first showing scrolls as asked; later refreshes leave the position alone.
     */
    private boolean mScrolled;

    /**
     * The comments screen of a check-in, opened from a push notification that it then clears.
     */
    public static Intent createIntent(Context context, String activityId, String activityGroupId, boolean showKeyboard, int notificationId) {
        Intent intent = CheckinCommentsFragmentActivity.createIntent(context, null, activityId, activityGroupId, showKeyboard);
        // onCreate reads this key and cancels the notification that opened the screen.
        intent.putExtra(NOTIFICATION_ID, notificationId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // ARGS holds the check-in's activity id, used for the stored query, the server fetch and
        // new comments.
        mActivityId = args.getString(ARGS);
        mActivityFeedItem = (ActivityFeedItem) args.getSerializable(ACTIVITY_FEED_ITEM);
        if (args.containsKey(NOTIFICATION_ID)) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(args.getInt(NOTIFICATION_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.checkin_comments_fragment, container, false);
        setFlockActionBarTitle(R.string.comments);
        mListView = (ListView) root.findViewById(R.id.checkin_comments_list);
        mHeaderView = new CheckinInfoHeaderView(getActivity(), null);
        mHeaderView.setVisibility(View.GONE);
        // Added before the adapter, not selectable, and hidden until there is an item to show.
        mListView.addHeaderView(mHeaderView, null, false);
        mAdapter = new CommentsAdapter();
        mListView.setAdapter(mAdapter);

        mCommentEditText = (EditText) root.findViewById(R.id.checkin_comment_edit_text);
        mSendButton = (Button) root.findViewById(R.id.checkin_comment_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        // A comment tap opens with the cursor in the box and the keyboard up.
        if (getArguments().getBoolean(SHOW_KEYBOARD)) {
            mCommentEditText.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // A passed-in item is drawn at once, before the loader answers.
        if (mActivityFeedItem != null) {
            showActivity();
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarted rather than reused, so each time the activity is created the stored row is
        // queried afresh.
        getLoaderManager().restartLoader(ACTIVITY_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ActivityTable.buildbyActivityId(mActivityId), UtilCursor.IActivityQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A stored row always wins and replaces the passed-in item; only with no row and no item
        // yet is the server asked.
        if (cursor != null && cursor.moveToFirst()) {
            mActivityFeedItem = new ActivityFeedItem(cursor, Utils.createGsonParser());
            showActivity();
        } else if (mActivityFeedItem == null && !mFetchedFromServer) {
            mFetchedFromServer = true;
            fetchActivity();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getViewTrackerConstant() {
        return "statusUpdate";
    }

    private void fetchActivity() {
        ServerApi.getActivity(mActivityId, new NetworkRequestCallBack<ActivityFeedGroup>() {
            @Override
            protected void handleResponse(ApiResponse<ActivityFeedGroup> response) {
                ActivityFeedGroup group = response.getValue();
                // The answer may come after the fragment is gone, so it is dropped then; only the
                // group's first activity is used.
                if (isAdded() && group != null && group.getActivities() != null && !group.getActivities().isEmpty()) {
                    mActivityFeedItem = group.getActivities().get(0);
                    showActivity();
                }
            }
        });
    }

    private void showActivity() {
        // Before the view exists there is nothing to draw; onCreateView shows a ready item itself.
        if (mHeaderView == null) {
            return;
        }
        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderView.setInfo(mActivityFeedItem, true, getViewTrackerConstant());
        mComments.clear();
        if (mActivityFeedItem.getComments() != null) {
            mComments.addAll(mActivityFeedItem.getComments());
        }
        mAdapter.notifyDataSetChanged();
        if (!mScrolled) {
            mScrolled = true;
            if (getArguments().getBoolean(SCROLL_TO_BOTTOM)) {
                // The header takes position 0, so with 3 comments they sit at positions 1 to 3 and
                // the adapter count 3 picks the last comment.
                mListView.setSelection(mAdapter.getCount());
            } else if (getArguments().getBoolean(SCROLL_TO_FIRST_COMMENT)) {
                // Position 0 is the check-in itself.
                mListView.setSelection(1);
            }
        }
    }

    private void postComment() {
        final String text = mCommentEditText.getText().toString();
        // Blank text, or a check-in not loaded yet, sends nothing.
        if (StringUtils.isBlank(text) || mActivityFeedItem == null) {
            return;
        }
        // Disabled until the answer or an error comes back, so one tap sends one comment.
        mSendButton.setEnabled(false);
        CheckinComment comment = new CheckinComment();
        comment.setComment(text);
        ServerApi.createComment(mActivityId, comment, new NetworkRequestCallBack<CheckinComment>() {
            @Override
            protected void handleResponse(ApiResponse<CheckinComment> response) {
                if (!isAdded()) {
                    return;
                }
                mSendButton.setEnabled(true);
                mCommentEditText.setText("");
                // A new list is built from the item's comments plus the comment the server
                // returned, then set back on the item.
                List<CheckinComment> comments = new ArrayList<>();
                if (mActivityFeedItem.getComments() != null) {
                    comments.addAll(mActivityFeedItem.getComments());
                }
                comments.add(response.getValue());
                mActivityFeedItem.setComments(comments);
                showActivity();
                // Scrolls to the comment just added, even after the first scroll is used up.
                mListView.setSelection(mAdapter.getCount());
                // The feed shows the new comment too.
                getActivity().getContentResolver().update(ActivityTable.buildbyActivityId(mActivityId),
                        mActivityFeedItem.getContentValues(Utils.createGsonParser()), null, null);
            }

            @Override
            protected void handleServerError(ResponseException ex) {
                // Both failure paths re-enable sending and show the same error.
                super.handleServerError(ex);
                showPostError();
            }

            @Override
            protected void handleNoNetwork(ResponseException ex) {
                super.handleNoNetwork(ex);
                showPostError();
            }
        });
    }

    private void showPostError() {
        // Errors arriving after the fragment is gone are ignored.
        if (isAdded()) {
            mSendButton.setEnabled(true);
            Toast.makeText(getActivity(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    private class CommentsAdapter extends ArrayAdapter<CheckinComment> {

        CommentsAdapter() {
            // Resource 0 because getView inflates its own row layout.
            super(getActivity(), 0, mComments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every field below is set on each call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.checkin_comment_list_item, parent, false);
            CheckinComment comment = getItem(position);
            User user = comment.getUser();
            CircularPersonView userImage = (CircularPersonView) view.findViewById(R.id.comment_user_image);
            TextView userName = (TextView) view.findViewById(R.id.comment_user_name);
            TextView text = (TextView) view.findViewById(R.id.comment_text);
            TextView time = (TextView) view.findViewById(R.id.comment_time);
            if (user != null) {
                userImage.setVisibility(View.VISIBLE);
                userImage.setUserData(user, CircularPersonView.TYPE_ATTENDEE, getViewTrackerConstant());
                userName.setText(user.createUserViewName());
            } else {
                // Invisible rather than gone, so the row keeps its layout; the name is blanked so
                // a recycled row does not show the previous user.
                userImage.setVisibility(View.INVISIBLE);
                userName.setText("");
            }
            text.setText(comment.getComment());
            // Blank when the comment has no creation time, which also clears a recycled row.
            time.setText(comment.getCreated() != null ? DateUtils.getFriendlyTime(comment.getCreated()) : "");
            return view;
        }
    }
}
