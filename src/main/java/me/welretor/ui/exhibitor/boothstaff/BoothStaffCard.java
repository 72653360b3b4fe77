/*
 * Shows a card of booth staff users for one exhibitor item on top of PeopleCard, and sends an
 * analytics metric for each card impression, row tap and view-all tap. setup has to run before any
 * of these, because it stores the item id that every metric carries and that the view-all tap uses
 * to open the full staff list for the same item.
 */
package me.welretor.ui.exhibitor.boothstaff;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.cards.PeopleCard;

public class BoothStaffCard extends PeopleCard {

    /**
     * Exhibitor item id for this card; it stays null until setup runs, and it is then sent as
     * ItemId metadata in each metric.
     */
    private String mItemId;

    public BoothStaffCard(Context context) {
        this(context, null);
    }

    public BoothStaffCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoothStaffCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The id is stored before the list and tracker constant go to setData, so the id is already
     * set for anything that setData triggers.
     */
    public void setup(List<User> data, String itemId, String trackerConst) {
        mItemId = itemId;
        setData(data, trackerConst);
    }

    @Override
    public void trackUserRowAction(@NonNull User user, int pos) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("exhibitorProfileButton")
                .addMetadata("ItemId", mItemId)
                .addMetadata("UserId", user.getUserId())
                .addMetadata("Type", "user")
                .track();
    }

    @Override
    public View.OnClickListener createViewAllOnClickListener(List<User> data) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mItemId is the value passed to setup, so the list that opens shows the same
                // item's staff as the card.
                mContext.startActivity(BoothStaffListFragmentActivity.createIntent(mContext, mItemId));
                trackViewAllAction();
            }
        };
    }

    @Override
    public void trackCardImpression() {
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("exhibitorBoothStaffCard")
                .addMetadata("ItemId", mItemId)
                .addMetadata("BoothStaff", generateTrackedUsers())
                .track();
    }

    /**
     * This uses the same "exhibitorProfileButton" identifier as row taps; only the Type metadata
     * ("user" or "boothStaffCardViewAll") tells the two actions apart.
     */
    private void trackViewAllAction() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("exhibitorProfileButton")
                .addMetadata("ItemId", mItemId)
                .addMetadata("Type", "boothStaffCardViewAll")
                .track();
    }
}
