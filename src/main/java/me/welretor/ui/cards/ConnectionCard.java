/*
 * Specializes the people card for either the users someone follows or their followers, chosen by
 * the ConnectionCardType passed to setup. That type picks the metric identifiers, the metadata
 * group name and which page the view-all screen opens on. The stored user id tells that screen
 * whose connections to list. Row taps and the view-all tap both report through trackUserAction.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.phone.ConnectionsFragmentActivity;

public class ConnectionCard extends PeopleCard {

    public static final int FOLLOWING_CARD = 0;
    public static final int FOLLOWERS_CARD = 1;

    @IntDef({FOLLOWING_CARD, FOLLOWERS_CARD})
    public @interface ConnectionCardType {}

    @ConnectionCardType
    private int mPeopleCardType;
    private String mUserId;

    public ConnectionCard(Context context) {
        this(context, null);
    }

    public ConnectionCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectionCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Type and user id are stored before setData, so the overrides below, which read them, see
     * this card's values.
     */
    public void setup(List<User> data, String viewTrackerConstant, @ConnectionCardType int peopleCardType, String userId) {
        mPeopleCardType = peopleCardType;
        mUserId = userId;
        setData(data, viewTrackerConstant);
    }

    @Override
    public void trackUserRowAction(@NonNull User user, int pos) {
        trackUserAction(user.getUserId(), pos);
    }

    @Override
    public OnClickListener createViewAllOnClickListener(List<User> data) {
        // A following card opens page 1 of the connections screen; any other type opens page 0.
        final int pageId = mPeopleCardType == FOLLOWING_CARD ? 1 : 0;
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.valueOf turns a null user id into the text "null" rather than throwing.
                mContext.startActivity(ConnectionsFragmentActivity.createConnectionsActivityIntent(String.valueOf(mUserId), mContext, pageId));
                // Passing nulls marks the view-all case: with no row index, Type becomes "viewAll"
                // and Index is null.
                trackUserAction(null, null);
            }
        };
    }

    @Override
    public void trackCardImpression() {
        String identifier = mPeopleCardType == FOLLOWING_CARD ?
                "followingCard" : "followerCard";
        String groupName = mPeopleCardType == FOLLOWING_CARD ?
                "Followings" : "Followers";

        // Count takes mNumRows while Total takes the full size of mData; the group name picks the
        // metadata key for the tracked users.
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier(identifier)
                .addMetadata(groupName, generateTrackedUsers())
                .addMetadata("Count", mNumRows)
                .addMetadata("Total", mData.size());
        metricBuilder.track();
    }

    /**
     * rowIndex decides the Type: a row tap passes its position and reports "item", while the
     * view-all tap passes null and reports "viewAll".
     */
    private void trackUserAction(String itemId, Integer rowIndex) {
        String identifier = mPeopleCardType == FOLLOWING_CARD ?
                "followingButton" : "followerButton";

        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier(identifier)
                .addMetadata("Type", rowIndex != null ?
                        "item" : "viewAll")
                .addMetadata("ItemId", itemId)
                .addMetadata("Index", rowIndex != null ? rowIndex.intValue() : null)
                .addMetadata("View", getViewTrackerConstant());
        metricBuilder.track();
    }
}
