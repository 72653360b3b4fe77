/*
 * Shows one targeted offer from an exhibitor to the signed-in user, with both profile pictures,
 * text, an optional image and two buttons. The constructor inflates the layout and binds its
 * views, after which setData fills them and installs the click handlers. The redeem button always
 * notifies the server, then either queues a background job to email collateral or opens the
 * meeting-request screen, depending on whether the offer has a collateral URL. The location button
 * opens the map for the offer's exhibitor, and every button tap records an action metric tagged
 * with the tracker view set.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.job.ApiJobManager;
import me.welretor.job.EmailCollateralJob;
import me.welretor.model.TargetedOffer;
import me.welretor.model.User;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class TargetedOfferCard extends BaseCardView {
    @InjectView(R.id.exhibitor_user)
    CircularPersonView exhibitorUserProfilePic;
    @InjectView(R.id.offer_title)
    TextView titleText;
    @InjectView(R.id.exhibitor_name)
    TextView exhibitorNameText;
    @InjectView(R.id.offer_description)
    TextView descriptionText;
    @InjectView(R.id.offer_location_finder)
    Button offerLocationButton;
    @InjectView(R.id.redeem_offer_button)
    Button redeemOfferButton;
    @InjectView(R.id.offer_enticement_image)
    ImageView offerEnticementImageView;
    @InjectView(R.id.target_user)
    CircularPersonView targetUserProfilePic;
    /**
     * Context from construction, used for inflation, image loading, config lookup and starting
     * activities.
     */
    private Context mContext;
    /**
     * View name sent as the View metadata on every button metric; it stays null unless
     * setTrackerViewSet is called first.
     */
    private String mTrackerViewSet;

    public TargetedOfferCard(Context context) {
        this(context, null);
    }

    public TargetedOfferCard(Context context, AttributeSet attrs) {
        // Views are inflated and bound here, so setData can only be called once construction has
        // finished.
        super(context, attrs);
        this.mContext = context;
        setup();
    }

    public int getLayoutIdToInflate() {
        return R.layout.targeted_offer_card_view;
    }

    public void setTrackerViewSet(String trackerViewSet) {
        mTrackerViewSet = trackerViewSet;
    }

    public void setData(final TargetedOffer targetedOffer) {
        // The signed-in user's picture is shown as the offer's target next to the exhibitor's
        // logo.
        User user = StateManager.getUser(mContext);
        targetUserProfilePic.setGenericData(user.getImageUrl(), user.getName());

        String exhibitorName = targetedOffer.getExhibitorName();
        exhibitorUserProfilePic.setGenericData(targetedOffer.getExhibitorLogoUrl(), exhibitorName);

        // When the exhibitor name or description is empty, that text view keeps whatever it
        // already showed instead of being cleared.
        if (StringUtils.isNotEmpty(exhibitorName)) {
            exhibitorNameText.setText(exhibitorName);
        }

        String offerTitle = targetedOffer.getName();
        if (StringUtils.isNotEmpty(offerTitle)) {
            titleText.setText(offerTitle);
        } else {
            titleText.setText(R.string.untitled_offer);
        }

        String offerDescription = targetedOffer.getDescription();
        if (StringUtils.isNotEmpty(offerDescription)) {
            descriptionText.setText(offerDescription);
        }

        // Picasso loads the image asynchronously and shows the placeholder meanwhile; without an
        // image URL the whole view is hidden.
        if (StringUtils.isNotEmpty(targetedOffer.getImageUrl())) {
            Picasso.with(mContext).load(targetedOffer.getImageUrl()).placeholder(R.drawable.ic_default_prod_image).into(offerEnticementImageView);
            offerEnticementImageView.setVisibility(VISIBLE);
        } else {
            offerEnticementImageView.setVisibility(GONE);
        }

        final String collateralURL = targetedOffer.getCollateralUrl();
        // Button text has three cases: redeemed with a collateral URL shows email sent, an
        // unredeemed offer with a collateral URL offers the collateral, and no collateral URL
        // always means a meeting.
        if (targetedOffer.isRedeemed() && StringUtils.isNotEmpty(collateralURL)) {
            redeemOfferButton.setText(R.string.email_sent);
        } else if (StringUtils.isNotEmpty(collateralURL)) {
            redeemOfferButton.setText(R.string.collateral_offer);
        } else {
            redeemOfferButton.setText(R.string.meet_to_redeem_button_text);
        }

        final int primaryColor = UIUtils.getPrimaryColor(mContext);
        redeemOfferButton.setTextColor(primaryColor);

        redeemOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackMetricOnButtonClick("targetedOffer", targetedOffer);
                // The redeem call's response is ignored, so the button's next step runs
                // immediately and does not wait for or depend on the server.
                ServerApi.redeemTargetedOffer(targetedOffer.getOfferId(), targetedOffer.getExhibitorId(), targetedOffer.getCollateralId(), new NetworkRequestCallBack<Boolean>() {
                    @Override
                    protected void handleResponse(ApiResponse<Boolean> result) {
                    }
                });

                if (StringUtils.isNotEmpty(collateralURL)) {
                    emailCollateral(targetedOffer.getExhibitorId(), targetedOffer.getCollateralId());
                    // The label changes locally right after the job is queued; it does not reflect
                    // whether the email was actually sent.
                    redeemOfferButton.setText(R.string.email_sent);
                } else {
                    startExhibitorMeetingFlow(targetedOffer);
                }
            }
        });


        // The map button is shown only when the offer has a booth name.
        if (StringUtils.isEmpty(targetedOffer.getBoothName())) {
            offerLocationButton.setVisibility(GONE);
        } else {
            offerLocationButton.setVisibility(VISIBLE);
        }

        offerLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackMetricOnButtonClick("targetedOfferMapButton", targetedOffer);
                Intent i = new Intent(mContext, MapsActivity.class);
                // The map screen receives the exhibitor id under the ARGS key.
                i.putExtra("ARGS", targetedOffer.getExhibitorId());
                mContext.startActivity(i);

            }
        });
    }

    private void setup() {
        // Binding must follow inflation, because ButterKnife looks the annotated views up in the
        // child that was just added.
        addView(inflate(mContext, getLayoutIdToInflate(), null));
        ButterKnife.inject(this);
    }

    private void trackMetricOnButtonClick(String identifier, TargetedOffer targetedOffer) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier(identifier)
                .addMetadata("View", mTrackerViewSet)
                .addMetadata("OfferId", targetedOffer.getOfferId());

        // Only the redeem metric carries CallToAction, chosen by whether a collateral id exists,
        // whereas the button's own branch tests the collateral URL.
        if (identifier.equals("targetedOffer")) {
            if (targetedOffer.getCollateralId() != null) {
                metricBuilder.addMetadata("CallToAction", "collateral");
            } else {
                metricBuilder.addMetadata("CallToAction", "meeting");
            }
        }

        metricBuilder.track();
    }

    private void startExhibitorMeetingFlow(final TargetedOffer targetedOffer) {
        // The exhibitor item id is converted to a string, the fifth argument is left null, and the
        // exhibitor profile is named as the calling screen.
        Intent scheduleMeetingIntent = RequestMeetingActivity.createRequestMeetingActivityIntent(mContext,
                targetedOffer.getOfferId(),
                String.valueOf(targetedOffer.getExhibitorItemId()),
                targetedOffer.getBoothName(),
                null,
                targetedOffer.getExhibitorName(),
                RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE);
        mContext.startActivity(scheduleMeetingIntent);
    }

    private void emailCollateral(String exhibitorUID, String collateralID) {
        // The email request runs as a background job through the shared job manager, so it is not
        // bound to this view's lifetime.
        ApiJobManager.getInstance(mContext).addJobInBackground(new EmailCollateralJob(exhibitorUID, collateralID));
    }

}
