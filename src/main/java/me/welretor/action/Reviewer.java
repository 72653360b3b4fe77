/*
 * Posts a rating and comment for one item through ServerApi.rateItem and passes the stored rating
 * or the server error to the listener given to review.
 */
package me.welretor.action;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.ItemRating;

/**
 * Sends the user's rating and review of an item to the server.
 */
public class Reviewer {

    public interface ReviewerListener {
        void onReviewSuccess(ItemRating rating);

        void onReviewError(ResponseException exception);
    }

    private final String mItemId;

    public Reviewer(String itemId) {
        mItemId = itemId;
    }

    /**
     * The listener is called without a null check, so it must be non-null. A missing network is
     * left to the callback's default handling, and the listener is not told.
     */
    public void review(int rating, String comment, final ReviewerListener listener) {
        ServerApi.rateItem(mItemId, rating, comment, new NetworkRequestCallBack<ItemRating>() {
            @Override
            protected void handleResponse(ApiResponse<ItemRating> response) {
                listener.onReviewSuccess(response.getValue());
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                listener.onReviewError(exception);
            }
        });
    }
}
