/*
 * setItemData stores the item's identity in fields that the star listener reads when the user
 * rates. A user-made rating above zero tracks an action metric and opens a CommentDialogFragment
 * preloaded with the star count. setMetaRatingData works on its own and only shows or hides the
 * average text.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.ItemRating;
import me.welretor.ui.dialog.CommentDialogFragment;
import me.welretor.ui.util.UIUtils;

/**
 * "Rate this" card of an item: the user's own stars, which they set by touching them, and, when
 * known, the item's average rating. Setting stars asks for a review and sends both.
 */
public class RatingCardView extends BaseCardView {

    private final TextView mTitle;
    private final RatingBar mRatingBar;
    private final TextView mAverageText;
    private String mItemId;
    private String mItemName;
    private String mListId;
    private String mType;
    private String mViewTrackerConstant;

    public RatingCardView(Context context) {
        this(context, null);
    }

    public RatingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rating_card_content, this, true);
        mTitle = (TextView) findViewById(R.id.rating_card_title);
        mRatingBar = (RatingBar) findViewById(R.id.rating_card_rating_bar);
        mAverageText = (TextView) findViewById(R.id.rating_card_average);
        mTitle.setTextColor(UIUtils.getPrimaryColor(context));
    }

    public void setItemData(String itemId, String itemName, String listId, String type, String viewTrackerConstant) {
        mItemId = itemId;
        mItemName = itemName;
        mListId = listId;
        mType = type;
        mViewTrackerConstant = viewTrackerConstant;

        // The stars start at the user's cached rating for this item, or 0 when none is cached.
        ItemRating ownRating = UserContextCacheImpl.getInstance().getRating(itemId);
        // Detaching before setRating keeps the programmatic restore from reaching a listener left
        // from an earlier bind.
        mRatingBar.setOnRatingBarChangeListener(null);
        mRatingBar.setRating(ownRating != null ? ownRating.getRating() : 0);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user touches count, and setting the stars back to 0 opens nothing.
                if (fromUser && rating > 0) {
                    MetricBuilder.create().setMetricType("action").setIdentifier(mViewTrackerConstant)
                            .addMetadata("ItemId", mItemId).addMetadata("Type", mType).track();
                    // The float rating is truncated, e.g. 3.5 stars becomes 3. The cast requires
                    // the view's context to be a FragmentActivity.
                    CommentDialogFragment.createInstance(mItemId, mItemName, (int) rating)
                            .show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CommentDialogFragment");
                }
            }
        });
    }

    /**
     * Shows the item's average over its reviews.
     */
    public void setMetaRatingData(int reviewCount, double averageRating) {
        if (reviewCount > 0) {
            mAverageText.setVisibility(View.VISIBLE);
            // reviewCount picks the plural form, and both values fill the format with the average
            // first, e.g. 4.2 and 5 reviews.
            mAverageText.setText(getResources().getQuantityString(R.plurals.average_rating_of_reviews,
                    reviewCount, averageRating, reviewCount));
        } else {
            mAverageText.setVisibility(View.GONE);
        }
    }
}
