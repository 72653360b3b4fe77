/*
 * Shows the first targeted offer of a feed item in an offer card and records an impression metric
 * tagged with the activities view.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.util.AttributeSet;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.TargetedOffer;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.cards.TargetedOfferCard;

public class TargetedOfferActivityInfoView extends ActivityInfoView {

    @InjectView(R.id.targeted_offer_card_activity_style)
    TargetedOfferCard mTargetedOfferCard;

    public TargetedOfferActivityInfoView(Context context) {
        this(context, null);
    }

    public TargetedOfferActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.targeted_offer_activity_style_item;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        // Binds the annotated card field from this view's hierarchy on each render, before it is
        // used below.
        ButterKnife.inject(this);
        // Items that are null or carry no offers leave the card unchanged and send no metric.
        if (feedItem != null && feedItem.getTargetedOffers() != null && !feedItem.getTargetedOffers().isEmpty()) {
            TargetedOffer targetedOffer = feedItem.getTargetedOffers().get(0);

            MetricBuilder.create().setMetricType("impression").setIdentifier("targetedOffer")
                    .addMetadata("View", "activities")
                    .addMetadata("OfferId", targetedOffer.getOfferId())
                    .track();

            mTargetedOfferCard.setData(targetedOffer);
            // Gives the card the same activities tag used in the impression metric.
            mTargetedOfferCard.setTrackerViewSet("activities");
        }
    }
}
