/*
 * Binds one ItemRating into child views that the constructor finds once after inflating; setData
 * can run again to reuse the card for another review.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.ItemRating;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One review of an item: who wrote it, their stars and their words.
 */
public class ReviewCardView extends BaseCardView {

    private final CircularPersonView mUserImage;
    private final TextView mUserName;
    private final RatingBar mRatingBar;
    private final TextView mComment;

    public ReviewCardView(Context context) {
        this(context, null);
    }

    public ReviewCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.review_card_content, this, true);
        mUserImage = (CircularPersonView) findViewById(R.id.review_card_user_image);
        mUserName = (TextView) findViewById(R.id.review_card_user_name);
        mRatingBar = (RatingBar) findViewById(R.id.review_card_rating);
        mComment = (TextView) findViewById(R.id.review_card_comment);
    }

    public void setData(ItemRating rating, String viewTrackerConstant) {
        User source = rating.getSource();
        mUserImage.setUserData(source, CircularPersonView.TYPE_ATTENDEE, viewTrackerConstant);
        // A review with no source shows an empty name instead of failing.
        mUserName.setText(source != null ? source.createFullUserNameString() : "");
        mRatingBar.setRating(rating.getRating());
        // Blank or whitespace-only comments hide the text, so a review with stars only leaves no
        // empty gap.
        if (StringUtils.isNotBlank(rating.getComments())) {
            mComment.setVisibility(View.VISIBLE);
            mComment.setText(rating.getComments());
        } else {
            // Set to GONE explicitly because a reused card may still show an earlier review's
            // comment.
            mComment.setVisibility(View.GONE);
        }
    }
}
