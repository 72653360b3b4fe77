package me.welretor.ui.user.profilev2;

import android.os.Bundle;

import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * Activity tab of the profile: the person's own feed, without the post button. Its list scrolls on
 * its own, so it has no scroll view to keep in step with the other tabs.
 */
public class ProfileV2ActivityFeedFragment extends ActivityFeedFragment implements StickyFragmentHelper {

    private StickyScrollListener mScrollListener;

    public static ProfileV2ActivityFeedFragment createInstance(String userId) {
        ProfileV2ActivityFeedFragment fragment = new ProfileV2ActivityFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", UserTable.buildGetByUserId(userId).toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    @Override
    public ObservableScrollView getScrollView() {
        return null;
    }

    @Override
    public void trackStickyTabFragment(String userId) {
        MetricBuilder.create().setMetricType("view")
                .addMetadata("UserId", userId)
                .setIdentifier("profileActivities")
                .track();
    }

    /**
     * The profile keeps its own title; the feed does not replace it.
     */
    @Override
    protected String getActionBarTitle() {
        CharSequence title = getFlockActionBarTitle();
        return title != null ? title.toString() : "";
    }
}
