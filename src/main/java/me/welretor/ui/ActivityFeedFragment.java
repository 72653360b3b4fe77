/*
 * Shows a paged, pull-to-refresh feed of activity groups read from a local content provider. The
 * feed is either global or filtered to one user, item or hashtag, chosen from the host intent's
 * data URI or the "ARGS" argument. Server syncs go through ServerApi with a result receiver, and
 * their result codes drive the refresh spinner, the loading footer, the network error frame and
 * whether paging continues. Two cursor loaders run in a chain: a finished group load restarts the
 * activity loader, and only then does the adapter get both cursors and mModifiedBefore move to the
 * oldest group's "updated" time. Event bus events, a compose-screen result or a swipe reset
 * mModifiedBefore to null and sync from the first page again.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.util.Date;

import me.welretor.R;
import me.welretor.action.ApiErrorHandler;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.cache.cursoradaptors.ActivityCursorAdapter;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserTable;
import me.welretor.events.Event;
import me.welretor.events.PhotoUploadedEvent;
import me.welretor.image.Utils;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.user.profilev2.ProfileV2ActivityFeedFragment;
import me.welretor.ui.util.FabInfiniteScrollListener;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.activityfeed.ActivityInfoClickListener;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

import org.apache.commons.lang3.repacked.StringUtils;

public class ActivityFeedFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CResultReceiver.Receiver, UserContextCacheListener {
    /**
     * Loader id for the activities table; it is restarted every time the group loader delivers.
     */
    private static final int FEED_ITEMS_LOADER = 1;
    /**
     * Loader id for the activity groups; ActivityInfoExpandedFragment reuses the same number in
     * its own loader manager.
     */
    public static final int GLOBAL_LOADER_ID = 0;
    /**
     * Request code for the compose screen; onActivityResult reacts only to this code.
     */
    public static final int REFRESH_RESULT_CODE = 1;
    /**
     * Used both as an event type, compared ignoring case, and as the boolean extra read from the
     * compose screen's result.
     */
    public static final String SHOULD_REFRESH_KEY = "shouldRefresh";

    private ActivityCursorAdapter mAdapter;

    /**
     * Set in onCreate; for USER, ITEM and HASHTAG feeds its last path segment is the id or tag
     * used for queries, syncs and metrics.
     */
    protected Uri mLoaderUri;

    private FloatingActionButton mFloatingActionButton;
    /**
     * Sent with every sync. doRefresh sets it to null, updateModifiedBefore sets it from the last
     * loaded group row, and onLoadMore syncs only while it is non-null.
     */
    private Date mModifiedBefore;
    private View mFooterView;
    private SwipeRefreshLayout mPullToRefreshLayout;

    protected Context mContext;
    protected FeedType mFeedType = FeedType.DEFAULT;
    /**
     * Set to true by onLoadMore and back to false when the activity loader delivers; only read
     * through isSyncing().
     */
    private boolean mIsSyncing = false;
    /**
     * Cleared by a code 3 result that ends the list, and set again by doRefresh.
     */
    private boolean mHasMore = true;

    private CResultReceiver mReceiver;
    /**
     * Persists across results: code 2 with error code 1000 sets it, and only code 1 clears it.
     * After every result it decides whether the error frame is shown.
     */
    private boolean isNetworkSyncError = false;
    /**
     * Latest group cursor, kept so the activity loader's callback can swap it in again and read
     * its last row.
     */
    private Cursor mGroupFeedCursor;

    /**
     * Orientation the host requested before this fragment forced sensor portrait; onDestroy
     * restores it.
     */
    private int mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Shows exactly one of the loading and empty views. onReceiveResult passes true only for a
     * code 1 result. Any exception from these view calls is swallowed.
     */
    public void updateCustomEmptyView(boolean showLoading) {
        try {
            if (showLoading) {
                mLoadingView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * USER, ITEM and HASHTAG feeds query groups by mLoaderUri's last path segment; DEFAULT reads
     * the whole group table.
     */
    public Loader<Cursor> createActivitiesLoader() {
        Uri uri;

        if (mFeedType == FeedType.ITEM || mFeedType == FeedType.USER || mFeedType == FeedType.HASHTAG) {
            uri = ActivityGroupTable.buildActivitiesByActivityGroupingIdUri(mLoaderUri.getLastPathSegment());
        } else {
            uri = ActivityGroupTable.CONTENT_URI;
        }

        // Sorted by last update, newest first
        return new CursorLoader(getActivity(), uri, UtilCursor.IActivityGroupsQuery.PROJECTION, null, null,
                "updated DESC");
    }

    public boolean isSyncing() {
        return mIsSyncing;
    }

    public void setIsSyncing(boolean syncing) {
        mIsSyncing = syncing;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    public void setHasMore(boolean more) {
        mHasMore = more;
    }

    /**
     * EventBus picks this handler by parameter type once onCreate has registered the fragment. A
     * finished photo upload restarts the feed from the first page.
     */
    public void onEvent(PhotoUploadedEvent photoUploadedEvent) {
        doRefresh();
    }

    /**
     * Refreshes only when the type is "shouldRefresh" in any letter case; every other type is
     * ignored.
     */
    public void onEvent(Event event) {
        if (SHOULD_REFRESH_KEY.equalsIgnoreCase(event.getEventType())) {
            doRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved before it is overridden, so that onDestroy can put it back.
        mPreviousOrientation = getActivity().getRequestedOrientation();
        //Allow fragment to dictate specific screen orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        //Generic Results Receiver
        mReceiver = new CResultReceiver(new Handler());
        // Sync results come back to onReceiveResult through this receiver. Its Handler binds to
        // the thread running onCreate, so callbacks arrive on the main thread.
        mReceiver.setReceiver(this);

        mContext = getActivity();

        setHasOptionsMenu(true);

        informActionBarModeChange(0);

        // Intent data takes priority, then a non-blank "ARGS" argument parsed as a URI. With
        // neither, the global group table URI is used, which leaves the feed DEFAULT.
        mLoaderUri = getActivity().getIntent().getData();

        if (mLoaderUri == null && getArguments() != null && StringUtils.isNotBlank(getArguments().getString("ARGS"))) {
            mLoaderUri = Uri.parse(getArguments().getString("ARGS"));
        } else if (mLoaderUri == null) {
            mLoaderUri = ActivityGroupTable.CONTENT_URI;
        }

        // Checked in the order user, item, hashtag; a URI matching none of them keeps
        // FeedType.DEFAULT.
        if (UserTable.isUserUri(mLoaderUri)) {
            mFeedType = FeedType.USER;
        } else if (ItemTable.isItemUri(mLoaderUri)) {
            mFeedType = FeedType.ITEM;
        } else if (HashtagTable.isHashtagUri(mLoaderUri)) {
            mFeedType = FeedType.HASHTAG;
        }

        // Stays registered for the fragment's whole life and is unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Context context = getActivity();

        setFlockActionBarTitle(getActionBarTitle());

        // A swipe calls doRefresh, which also shows the spinner; endRefresh hides it once a result
        // other than code 1 arrives.
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh_layout);
        mPullToRefreshLayout.setColorSchemeColors(UIUtils.getPrimaryColor(mContext));
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefresh();
            }
        });

        // The button is found here and attached to the list in onActivityCreated, so this step
        // must run first.
        setupFloatingActionButton(rootView, context);

        return rootView;
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.pull_to_refresh_list_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Inflated without a parent. triggerDataSync shows it; hideLoadingView hides it when the
        // list ends or a refresh ends.
        mFooterView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.loading_more,
                null,
                false);

        final ListView listView = (ListView) getAbsListView();
        final ColorDrawable transparentDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));

        // The footer is added before setAdapter because older Android releases reject
        // addFooterView on a list that already has an adapter.
        listView.addFooterView(mFooterView);
        listView.setDivider(transparentDrawable);

        // A view made again, from a pager or the back stack, gets a new adapter; the one before it
        // leaves the event bus.
        if (mAdapter != null) {
            EventBus.getDefault().unregister(mAdapter);
        }
        mAdapter = createAdapter();

        // Wraps the adapter so that rows swing in from the bottom; the wrapper is told which list
        // it animates.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
        swingBottomInAnimationAdapter.setAbsListView(listView);

        listView.setAdapter(swingBottomInAnimationAdapter);

        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        listView.setBackgroundColor(
                getResources().getColor(R.color.card_holder_background_color));

        listView.setClipToPadding(false);
        // One dimension sets both the list padding and the divider height, so the gap between
        // cards matches the gap at the edges. Because clipToPadding is off, rows scroll under the
        // padding.
        final int padding = getResources().getDimensionPixelSize(R.dimen.feed_list_padding);
        listView.setPadding(padding, padding, padding, padding);
        listView.setDividerHeight(padding);

        // Filtered feeds show the list immediately. The global feed keeps it hidden until the
        // activity loader delivers and calls setListShown(true).
        if ((mFeedType == FeedType.USER) || (mFeedType == FeedType.ITEM) || (mFeedType == FeedType.HASHTAG)) {
            setListShown(true);
        } else {
            setListShown(false);
        }

        // The first sync uses the current mModifiedBefore, which is null when the fragment is
        // first created, so the newest page is requested.
        triggerDataSync();

        //Disabling the ListView selection highlight
        listView.setSelector(android.R.color.transparent);

        // The scroll listener is built with 10 and calls onLoadMore as the user nears the end; the
        // floating button hides and shows on scroll and passes each scroll on to it.
        mFloatingActionButton.attachToListView(getAbsListView(), null, new FabInfiniteScrollListener(10) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Marks the fragment as syncing, but fetches a page only after a completed load
                // has set mModifiedBefore. A refresh clears it, so scrolling does nothing until
                // the fresh page lands.
                setIsSyncing(true);

                if (mModifiedBefore != null) {
                    triggerDataSync();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader discards the previous group loader, so every resume reruns the query and
        // onLoadFinished chains the activity loader again.
        getLoaderManager().restartLoader(GLOBAL_LOADER_ID, null, this);

        // Paired with removeListener in onPause and onDestroy.
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public String getViewTrackerConstant() {
        return "activities";
    }

    @Override
    protected void trackFragmentView() {
        // Always tracks a "view" metric with "Type" set to global, item, hashtag or user, plus one
        // id key for filtered feeds. For example, an item feed adds ItemId with the URI's last
        // segment and Type=item.
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant());
        String targetId;
        String type = "global";
        if (mFeedType == FeedType.ITEM) {
            type = "item";
            targetId = mLoaderUri.getLastPathSegment();
            metricBuilder.addMetadata("ItemId", targetId);
        } else if (mFeedType == FeedType.HASHTAG) {
            type = "hashtag";
            targetId = mLoaderUri.getLastPathSegment();
            metricBuilder.addMetadata("Hashtag", targetId);
        } else if (mFeedType == FeedType.USER) {
            type = "user";
            targetId = mLoaderUri.getLastPathSegment();
            metricBuilder.addMetadata("UserId", targetId);
        }

        metricBuilder.addMetadata("Type", type);

        metricBuilder.track();
    }

    @Override
    public void onPause() {
        super.onPause();

        UserContextCacheImpl.getInstance().removeListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The activity loader is not filtered by group: it reads every activity, newest created
        // first. Unknown ids return null.
        if (i == GLOBAL_LOADER_ID) {
            return createActivitiesLoader();
        } else if (i == FEED_ITEMS_LOADER) {
            return new CursorLoader(getActivity(), ActivityTable.CONTENT_URI,
                    UtilCursor.IActivityQuery.PROJECTION, null, null,
                    "created DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == GLOBAL_LOADER_ID) {
            // Groups are swapped in at once so they can render, and then the activity loader is
            // restarted to fetch the rows for those groups.
            mGroupFeedCursor = cursor;
            //Once we load activities Groups, let's get their corresponding Activities
            getLoaderManager().restartLoader(FEED_ITEMS_LOADER, null, this);

            mAdapter.swapCursor(mGroupFeedCursor);
        } else if (loader.getId() == FEED_ITEMS_LOADER && !mGroupFeedCursor.isClosed()) {
            mAdapter.setItemCursor(cursor);

            EventBus.getDefault().post(new ActivityItemCursorDataChangedEvent(mModifiedBefore));

            updateModifiedBefore(mGroupFeedCursor);
            mAdapter.swapCursor(mGroupFeedCursor);

            mAdapter.notifyDataSetChanged();

            setIsSyncing(false);
            setListShown(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only a group loader reset clears the adapter; it drops both cursors together.
        if (loader.getId() == GLOBAL_LOADER_ID) {
            mAdapter.setItemCursor(null);
            mGroupFeedCursor = null;
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions at or past the group count, such as the loading footer, are ignored. The
        // clicked row must hold an activity_list_item_info view, which receives the group built
        // from this row plus its activities from the adapter's activity cursor.
        Cursor activityGroupCursor = mAdapter.getCursor();
        if (position < activityGroupCursor.getCount()) {
            ActivityInfoClickListener activityInfoClickListener = (ActivityInfoClickListener) v.findViewById(R.id.activity_list_item_info);
            if (activityInfoClickListener != null) {
                activityGroupCursor.moveToPosition(position);
                ActivityFeedGroup activityFeedGroup = new ActivityFeedGroup(activityGroupCursor, Utils.createGsonParser());
                activityFeedGroup.initFeedItemList(mAdapter.getItemCursor(), Utils.createGsonParser());

                activityInfoClickListener.onActivityItemClicked(activityFeedGroup);
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive after the fragment detaches are dropped. Code 1 keeps syncing on and
        // clears the error flag. Code 2 sets the flag for error code 1000 and always passes the
        // EXTRA_TEXT message to ApiErrorHandler. Code 3 may stop paging. Any other code still runs
        // the shared steps after the switch.
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        if (activity != null) {
            boolean syncing = false;
            switch (resultCode) {
                case 1:
                    syncing = true;
                    isNetworkSyncError = false;
                    activity.hideNetworkErrorFrame();
                    break;

                case 2:
                    int errorCode = resultData.getInt("ERROR_CODE", 0);

                    if (errorCode == 1000) {
                        isNetworkSyncError = true;
                    }

                    ApiErrorHandler errorHandler = new ApiErrorHandler(activity);
                    ResponseException exception = new ResponseException(resultData.getString(Intent.EXTRA_TEXT), errorCode);

                    errorHandler.onError(exception);

                    break;

                case 3:
                    // EMPTY_LIST counts whenever the key is present, whatever its value; PAGE_END
                    // counts only when it is true.
                    if (resultData.containsKey("EMPTY_LIST")
                            || resultData.getBoolean("PAGE_END")) {
                        setHasMore(false);

                        hideLoadingView();
                    }
                    break;
            }

            // Because the flag persists, a code 3 result after an error still shows the frame
            // until a later code 1 result clears it.
            if (isNetworkSyncError) {
                activity.showNetworkErrorFrame();
            } else {
                activity.hideNetworkErrorFrame();
            }
            activity.updateRefreshStatus(syncing);
            updateCustomEmptyView(syncing);

            // Only a code 1 result leaves the swipe spinner running. Example: code 2 with error
            // 1000 shows the error frame, shows the empty view and ends the refresh.
            if (!syncing) {
                endRefresh();
            }

        }
    }

    @Override
    public void userContextCacheUpdated() {
        // User Context cache updated
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Puts back the orientation saved in onCreate, ends both event bus subscriptions and
        // clears the receiver, so late sync results no longer reach this fragment.
        getActivity().setRequestedOrientation(mPreviousOrientation);

        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(mAdapter);

        UserContextCacheImpl.getInstance().removeListener(this);
        mReceiver.clearReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* Callback for activityForResult Update Status */
        if (requestCode == REFRESH_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // Only an OK result from the compose screen whose shouldRefresh extra is true scrolls
            // to the top and refreshes; every other result is ignored.
            if (data.getBooleanExtra(SHOULD_REFRESH_KEY, false)) {
                getAbsListView().setSelection(0);

                doRefresh();
            }
        }
    }

    /**
     * Subclasses can override this to retitle the action bar.
     */
    protected String getActionBarTitle() {
        return getString(R.string.activity_feed);
    }

    private boolean isNotProfileFragment() {
        // Profile feeds, which are this subclass, never show the post button.
        return !(this instanceof ProfileV2ActivityFeedFragment);
    }

    private void setupFloatingActionButton(View rootView, Context context) {
        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        // The button is styled and clickable only outside profile feeds and while the cloud
        // setting DISABLE_STATUS_UPDATE is off; otherwise it is removed from the layout. The
        // pressed color is the primary color darkened by a factor of 0.9 in HSB.
        final boolean isStatusUpdateDisabled = CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.DISABLE_STATUS_UPDATE);
        boolean shouldDisplayPostButton = isNotProfileFragment() && !isStatusUpdateDisabled;

        if (shouldDisplayPostButton) {
            mFloatingActionButton.setColorNormal(UIUtils.getPrimaryColor(context));
            mFloatingActionButton.setColorPressed(UIUtils.getDarkerPrimaryColorWithHSB(context, 0.9f));
            mFloatingActionButton.setColorRipple(UIUtils.getAccentColor(context));

            mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNewPostClick();
                }
            });
        } else {
            mFloatingActionButton.setVisibility(View.GONE);
        }
    }

    private void handleNewPostClick() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("newStatusUpdateButton")
                .addMetadata("View", "activities")
                .track();

        Intent updateIntent;
        // Item feeds pass their item id to the compose screen. Its result returns to
        // onActivityResult under REFRESH_RESULT_CODE.
        if (mFeedType == FeedType.ITEM) {
            String itemId = mLoaderUri.getLastPathSegment();
            updateIntent = UpdateFragmentActivity.createIntent(getActivity(), itemId);
        } else {
            updateIntent = new Intent(getActivity(), UpdateFragmentActivity.class);
        }
        startActivityForResult(updateIntent, REFRESH_RESULT_CODE);
    }

    protected void doRefresh() {
        // Cleared before syncing so the newest page is fetched. Every refresh path, including
        // events and compose results, tracks the metric as "refreshButton".
        mModifiedBefore = null;

        triggerDataSync();
        setHasMore(true);
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        mPullToRefreshLayout.setRefreshing(true);

        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("refreshButton")
                .addMetadata("View", "activities")
                .track();
    }

    /**
     * Stops the swipe spinner and hides the footer.
     */
    protected void endRefresh() {
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        mPullToRefreshLayout.setRefreshing(false);
        hideLoadingView();
    }

    protected ActivityCursorAdapter createAdapter() {
        // Subclasses can override this to supply another adapter; onActivityCreated calls it each
        // time the view is built.
        return new ActivityCursorAdapter(mContext);
    }

    protected void triggerDataSync() {
        // Shows the footer, then calls the sync endpoint that matches the feed type, using the
        // URI's last path segment where there is one. Results arrive through mReceiver in
        // onReceiveResult.
        mFooterView.setVisibility(View.VISIBLE);
        if (mFeedType == FeedType.USER) {
            String userId = mLoaderUri.getLastPathSegment();
            ServerApi.getActivityFeedForUser(mModifiedBefore, userId, mReceiver);
        } else if (mFeedType == FeedType.ITEM) {
            String itemId = mLoaderUri.getLastPathSegment();
            ServerApi.getActivityFeedForItem(mModifiedBefore, itemId, mReceiver);
        } else if (mFeedType == FeedType.HASHTAG) {
            String hashTag = mLoaderUri.getLastPathSegment();
            ServerApi.getActivityFeedForHashTag(mModifiedBefore, hashTag, mReceiver);
        } else {
            ServerApi.getActivityFeedGroups(mModifiedBefore, mReceiver);
        }
    }

    private void updateModifiedBefore(Cursor activityGroupCursor) {
        // The group cursor is sorted by "updated" descending, so its last row is the oldest group,
        // read as epoch milliseconds. An empty cursor leaves mModifiedBefore unchanged. Whatever
        // the comparison gives, the value ends as the last row's time.
        if (activityGroupCursor.moveToLast()) {
            int updatedColumn = activityGroupCursor.getColumnIndex("updated");
            Date updatedAt = new Date(activityGroupCursor.getLong(updatedColumn));

            if (mModifiedBefore == null || (mModifiedBefore.compareTo(updatedAt) > 0)) {
                mModifiedBefore = updatedAt;
            }
            mModifiedBefore = updatedAt;
        }
    }

    private void hideLoadingView() {
        // Hides only the footer; the empty and loading views are left as they are.
        mFooterView.setVisibility(View.GONE);
    }

    /**
     * Set once in onCreate. Selects the loader URI, the sync endpoint, the metric metadata and the
     * compose intent.
     */
    protected enum FeedType {
        DEFAULT, USER, ITEM, HASHTAG
    }
}
