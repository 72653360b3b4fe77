package me.welretor.views.activityfeed;

import me.welretor.model.activityfeed.ActivityFeedGroup;

/**
 * A feed card that acts on a tap on its row.
 */
public interface ActivityInfoClickListener {
    void onActivityItemClicked(ActivityFeedGroup activityFeedGroup);
}
