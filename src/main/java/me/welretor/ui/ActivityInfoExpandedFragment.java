/*
 * Shows a single activity group in full. The group and a layout resource id arrive as fragment
 * arguments built by createFragment, and onCreateView renders the group at once from that
 * serialized copy. A cursor loader then reads the group's activities from the local table and
 * renders the group again when it delivers. Each user context cache update, which is heard only
 * while the fragment is resumed, restarts the loader so the view is rebuilt from fresh rows.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.activityfeed.ActivityInfoView;

public class ActivityInfoExpandedFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, UserContextCacheListener {
    public static final String ACTIVITY_GROUP = "activity_group";
    public static final String LAYOUT_RESOURCE_ID = "layout_resource_id";

    private ActivityFeedGroup mActivityGroup;
    private ActivityInfoView mInfoView;

    /**
     * The group goes into the arguments as a Serializable, so it outlives fragment recreation.
     * viewId names the row layout that is inflated inside the expanded container.
     */
    public static ActivityInfoExpandedFragment createFragment(ActivityFeedGroup activityGroup, int viewId) {
        ActivityInfoExpandedFragment fragment = new ActivityInfoExpandedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ACTIVITY_GROUP, activityGroup);
        bundle.putInt(LAYOUT_RESOURCE_ID, viewId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivityGroup has to be set before the restart, because onCreateLoader reads its group
        // id. The id matches ActivityFeedFragment's loader, but each fragment has its own loader
        // manager.
        mActivityGroup = (ActivityFeedGroup) getArguments().getSerializable(ACTIVITY_GROUP);

        getLoaderManager().restartLoader(ActivityFeedFragment.GLOBAL_LOADER_ID, null, this);

        // Requires a non-empty activity list whose first entry is an ActivityFeedItem; its source
        // user's name becomes the title.
        setFlockActionBarTitle(((ActivityFeedItem) mActivityGroup.getActivities().get(0)).getSource().createUserViewName());

        ViewGroup container1 = (ViewGroup) inflater.inflate(R.layout.activity_info_expanded, container, false);

        int layoutId = getArguments().getInt(LAYOUT_RESOURCE_ID);

        // The layout is attached to the expanded container and must contain
        // activity_list_item_info.
        mInfoView = (ActivityInfoView) inflater.inflate(layoutId, container1, true).findViewById(R.id.activity_list_item_info);
        // The first render passes true to setInfo; loader results later use the two-argument form.
        mInfoView.setInfo(mActivityGroup, true, getViewTrackerConstant());

        return container1;
    }

    @Override
    public void onResume() {
        super.onResume();

        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        UserContextCacheImpl.getInstance().removeListener(this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(getActivity(),
                ActivityTable.buildbyActivityGroupId(mActivityGroup.getActivityGroupId()), UtilCursor.IActivityQuery.PROJECTION, null, null,
                "created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor activityCursor) {
        // An empty cursor keeps the render built from the arguments.
        if (activityCursor.moveToFirst()) {
            mActivityGroup.initFeedItemList(activityCursor, Utils.createGsonParser());
            mInfoView.setInfo(mActivityGroup, getViewTrackerConstant());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Rereads the activities so the view picks up the updated user context.
     */
    @Override
    public void userContextCacheUpdated() {
        getLoaderManager().restartLoader(ActivityFeedFragment.GLOBAL_LOADER_ID, null, this);
    }

    @Override
    public String getViewTrackerConstant() {
        return "activities";
    }

}
