/*
 * Shows users ranked by score in descending order, loaded through a CursorLoader from the full
 * leaderboard URI or a per-group URI chosen by the loader's arguments. Each row shows avatar,
 * name, title and score, plus a shaded bar whose width scales with the score. The top score's bar
 * spans the screen width minus 90dp. That scale, mPixelPerPoint, is shared between row binding and
 * onLoadFinished, and both compute it from the first row. Tapping a row opens that user's profile,
 * and a sync asks ServerApi for fresh leaderboard data.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;
import me.welretor.views.UserGroupsNavigationCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeaderBoardFragment extends CUsersListFragment {

    public static LeaderBoardFragment createFragment() {
        return new LeaderBoardFragment();
    }

    private ListView mListView;
    private Context mContext;
    private static final int USER_POINTS_LIST_LOADER_ID = 205;
    private static final int ALL_GROUP_ID = 1;
    /**
     * Width in pixels for the top score's bar. It is set only when the list is a ListView;
     * otherwise it stays 0 and every bar has zero width.
     */
    private float mMaxWidth = 0;
    private String mLoggedInUserId;
    private int mLinkColor;
    /**
     * Lets only the first bound row set the scale; it is never reset afterwards, so later rebinds
     * rely on onLoadFinished.
     */
    private int mRowId = 0;

    /**
     * Example: a 1080px-wide screen at density 3 gives mMaxWidth 810. With a top score of 405 that
     * is 2 pixels per point, so a score of 100 draws a 200px bar.
     */
    private float mPixelPerPoint = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();
        mLoggedInUserId = StateManager.getUserId(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Styling and width setup only happen for a ListView; other AbsListView types keep their
        // defaults.
        if (getAbsListView() instanceof ListView) {
            mListView = (ListView) getAbsListView();
            mListView.setCacheColorHint(0);
            mListView.setDivider(getResources().getDrawable(R.drawable.transparent_color));
            mListView.setFastScrollEnabled(false);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            // 90dp is converted to pixels with the screen density, leaving room for the avatar and
            // text beside the bar.
            mMaxWidth = width - (90 * displayMetrics.density);
            mLinkColor = UIUtils.getPrimaryColor(mContext);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MetricBuilder.create().setMetricType("view").setIdentifier("leaderboard").track();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLoaderIdentifier() {
        return USER_POINTS_LIST_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {
        ServerApi.getLeaderboard();
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        User user = User.createUserFromCursor(cursor);

        CircularPersonView circularPersonView = (CircularPersonView) view.findViewById(R.id.user_icon);
        circularPersonView.setUserData(user, 1, getViewTrackerConstant());

        TextView nameTextView = (TextView) view.findViewById(R.id.user_name_text);
        nameTextView.setText(user.getFirstName() + " " + user.getLastName());

        TextView titleTextView = (TextView) view.findViewById(R.id.user_title_text);
        // A blank title is hidden with GONE. It is made visible again for titled users because
        // list rows are recycled.
        if (StringUtils.isNotBlank(user.getTitle())) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(user.getTitle());
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        TextView pointsTextView = (TextView) view.findViewById(R.id.user_point_text);
        int points = user.getScore();

        ImageView loaderImageView = (ImageView) view.findViewById(R.id.point_shade);
        loaderImageView.setBackgroundColor(UIUtils.getMediumOpacityPrimaryColor(mContext));
        loaderImageView.setVisibility(View.VISIBLE);

        pointsTextView.setText(points + "");

        // With the "score DESC" order the first bound row holds the highest score, so the top
        // user's bar fills mMaxWidth.
        if (mRowId == 0) {
            calculatePixelPerPoint(points);
            mRowId++;
        }

        setShadeWidth(loaderImageView, points);

        // Both branches set a color because recycled rows would otherwise keep the highlight from
        // a previous user.
        if (user.getId().equals(mLoggedInUserId)) {
            nameTextView.setTextColor(mLinkColor);
            titleTextView.setTextColor(mLinkColor);
        } else {
            nameTextView.setTextColor(getResources().getColor(android.R.color.black));
            titleTextView.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.leaderboard_list_item, parent, false);
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        // Move to user's profile page. We need to pass the user id.
        Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);
        // Column index 1 of the loader's projection is read as the user id.
        String userId = cursor.getString(1);

        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext);
        startActivity(intent);
    }

    @Override
    protected void restartListLoader(Bundle arguments) {
        getLoaderManager().restartLoader(USER_POINTS_LIST_LOADER_ID, arguments, this);
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        if (id == USER_POINTS_LIST_LOADER_ID) {
            Uri baseUri = Uri.EMPTY;
            if ((args == null) || args.isEmpty()) {
                baseUri = UserTable.LEADERBOARD_URI;
            } else {
                long groupId = args.getLong("id");
                if (groupId == ALL_GROUP_ID) {
                    baseUri = UserTable.LEADERBOARD_URI;
                } else {
                    baseUri = UserTable.buildLeaderboardForUserGroupUri(groupId+"");
                }
            }

            cursorLoader = new CursorLoader(getActivity(), baseUri, UtilCursor.IUserDetailsQuery.PROJECTION, null,
                    null, "score DESC");
        } else {
            cursorLoader = super.createCursorLoader(id, args);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // After swapping in the new cursor, the scale is recomputed from the first row's "score"
        // column, which is the highest score, so bars follow the latest data.
        if ((loader.getId() == USER_POINTS_LIST_LOADER_ID) && (data != null) && (getAbstractAdapter() != null)) {
            getAbstractAdapter().swapCursor(data);
            if ((data.getCount() > 0) && data.moveToFirst()) {
                calculatePixelPerPoint(data.getInt(data.getColumnIndex("score")));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // nothing to do
    }

    @Override
    protected Cursor createNavigationCursor(Cursor cursor) {
        return new UserGroupsNavigationCursor(cursor, true, false);
    }

    /**
     * Width is the score times pixels per point, cut to an int; with the example scale of 2, a
     * score of 37 gives 74px.
     */
    private void setShadeWidth(ImageView loaderImageView, float points) {
        ViewGroup.LayoutParams layoutParams = loaderImageView.getLayoutParams();
        layoutParams.width = (int) (mPixelPerPoint * points);
        loaderImageView.setLayoutParams(layoutParams);
    }

    private void calculatePixelPerPoint(int points) {
        // A top score of 0 keeps the previous scale, since float division by zero would give
        // Infinity.
        if(points != 0)
            mPixelPerPoint = mMaxWidth / points;
    }
}
