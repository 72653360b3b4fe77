/*
 * Keeps item details and rating counts that may be set before or after its view exists and hands
 * them to a RatingCardView. The setters only store values in fields, and onCreateView replays them
 * into the new view, so values set early are not lost.
 */
package me.welretor.ui.cards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rating card at the top of an item's reviews: the user's own stars and the item's average.
 */
public class RatingCardFragment extends Fragment {

    private RatingCardView mRatingCardView;
    private String mItemId;
    private String mItemName;
    private String mListId;
    private int mReviewCount = 0;
    /**
     * Zero until setMetaRatingData runs; with zero reviews the view hides the average.
     */
    private double mAverageRating = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRatingCardView = new RatingCardView(getActivity());
        // A setItemInfo call made before the view existed did nothing, so it is repeated here once
        // an id is known.
        if (mItemId != null) {
            setItemInfo();
        }
        mRatingCardView.setMetaRatingData(mReviewCount, mAverageRating);
        return mRatingCardView;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public void setListId(String listId) {
        mListId = listId;
    }

    /**
     * Binds the card to the item set through the setters.
     */
    public void setItemInfo() {
        if (mRatingCardView != null) {
            // Forwards the fixed type "item" and tracker tag "rateCard", which end up in the
            // rating metric.
            mRatingCardView.setItemData(mItemId, mItemName, mListId, "item", "rateCard");
        }
    }

    public void setMetaRatingData(int reviewCount, double averageRating) {
        mReviewCount = reviewCount;
        mAverageRating = averageRating;
        if (mRatingCardView != null) {
            mRatingCardView.setMetaRatingData(reviewCount, averageRating);
        }
    }
}
