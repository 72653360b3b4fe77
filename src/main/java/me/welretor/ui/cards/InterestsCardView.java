/*
 * Lists a user's groups by name as a simple list card, with one text row per UserGroup. Setup
 * keeps the view tracker constant and passes the groups to setData. The impression metric reports
 * the ids of the first mNumRows groups, and no view-all listener is supplied.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.UserGroup;

public class InterestsCardView extends ListCardView<UserGroup> {

    private String mViewTrackerConstant;

    public InterestsCardView(Context context) {
        this(context, null);
    }

    public InterestsCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterestsCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(@NonNull List<UserGroup> userGroups, String viewTrackerConstant) {
        mViewTrackerConstant = viewTrackerConstant; // kept for the impression metric
        setData(userGroups, viewTrackerConstant);
    }

    @Override
    public View createRowView(UserGroup userGroup, int pos) {
        View view = inflate(mContext, R.layout.list_card_simple_item, null);
        TextView text = ButterKnife.findById(view, R.id.list_card_simple_item_text);
        text.setText(userGroup.getName());
        return view;
    }

    @Override
    public void trackCardImpression() {
        List<Integer> groupsToTrack = new ArrayList<Integer>();
        // Reads entries 0 to mNumRows - 1 of mData, so mNumRows must not exceed the list size.
        // With mNumRows of 4, the ids of the first four groups are sent as Groups, with Count 4.
        for(int i = 0; i < mNumRows; i++) {
            groupsToTrack.add(Integer.valueOf(mData.get(i).getId()));
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("interestCard")
                .addMetadata("Groups", groupsToTrack)
                .addMetadata("Count", mNumRows)
                .addMetadata("View", mViewTrackerConstant);
        metricBuilder.track();
    }

    @Override
    @Nullable
    public OnClickListener createViewAllOnClickListener(List<UserGroup> data) {
        // Returning null means this card supplies no view-all click handler.
        return null;
    }
}
