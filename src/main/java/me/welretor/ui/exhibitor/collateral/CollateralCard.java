/*
 * A card that fills itself through setup with at most MAX_ROWS CollateralItemRow views, plus a
 * view-all button leading to CollateralListFragmentActivity. setup stores the item id and
 * exhibitor UID that the view-all click reads later, and rebuilds the rows on every call. The card
 * sends one impression metric per card instance, no matter how often setup runs.
 */
package me.welretor.ui.exhibitor.collateral;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.spec.Collateral;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.util.UIUtils;

/**
 * The first few collateral files of an exhibitor on its profile, with a button to see them all.
 * The card is hidden when the exhibitor has none.
 */
public class CollateralCard extends BaseCardView {

    /**
     * This is the number of rows shown inline. For example, 5 files show 3 rows plus the view-all
     * button, while 3 files show 3 rows and no button.
     */
    private static final int MAX_ROWS = 3;

    private Context mContext;
    private LinearLayout mRowsLayout;
    private Button mViewAllButton;

    private String mItemId;
    private String mExhibitorUID;
    /**
     * Set on the first non-empty setup, so later setup calls on the same card do not track the
     * impression again.
     */
    private boolean mHasBeenTracked = false;

    public CollateralCard(Context context) {
        super(context);
        init(context);
    }

    public CollateralCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollateralCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view so that the row
     * container and the button exist before setup is called.
     */
    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.card_collateral, this);
        mRowsLayout = (LinearLayout) findViewById(R.id.collateral_card_rows);
        mViewAllButton = (Button) findViewById(R.id.collateral_card_view_all_button);
        mViewAllButton.setTextColor(UIUtils.getPrimaryColor(mContext));
        mViewAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the ids stored by the most recent setup call, which are still null if setup
                // has not run yet.
                mContext.startActivity(CollateralListFragmentActivity.createIntent(mContext, mItemId, mExhibitorUID));
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("exhibitorProfileButton")
                        .addMetadata("ItemId", mItemId)
                        .addMetadata("Type", "collateralCardViewAll")
                        .track();
            }
        });
    }

    /**
     * trackerConst is not used by the card itself; it is passed to each row for that row's email
     * metric.
     */
    public void setup(List<Collateral> collateral, String itemId, String exhibitorUID, String trackerConst) {
        mItemId = itemId;
        mExhibitorUID = exhibitorUID;
        // Rows are cleared before the empty check, so an empty list also removes rows left over
        // from an earlier call.
        mRowsLayout.removeAllViews();

        if (collateral == null || collateral.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Stops at whichever is smaller, the list size or MAX_ROWS.
        for (int i = 0; i < collateral.size() && i < MAX_ROWS; i++) {
            CollateralItemRow row = new CollateralItemRow(mContext);
            row.setData(collateral.get(i), itemId, exhibitorUID, trackerConst);
            mRowsLayout.addView(row);
        }
        mViewAllButton.setVisibility(collateral.size() > MAX_ROWS ? VISIBLE : GONE);
        // The impression metric lists every collateral file, not just the rows that are displayed.
        trackCardImpression(collateral);
    }

    private void trackCardImpression(List<Collateral> collateral) {
        if (mHasBeenTracked) {
            return;
        }
        mHasBeenTracked = true;
        List<TrackerHelper.TrackedCollateral> trackedCollateral = new ArrayList<>();
        for (Collateral item : collateral) {
            trackedCollateral.add(new TrackerHelper.TrackedCollateral(item.getName(), item.getFile(), item.getPreviewImageUrl(), item.getCollateralID()));
        }
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("exhibitorCollateralCard")
                .addMetadata("ItemId", mItemId)
                .addMetadata("Collateral", trackedCollateral)
                .track();
    }
}
