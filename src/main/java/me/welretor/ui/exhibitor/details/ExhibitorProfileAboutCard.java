/*
 * Renders an exhibitor's about card from an ExhibitorDetailsViewModel: a description web view,
 * category labels, a booth/map button, and request-information and request-meeting buttons. init
 * inflates the layout, binds the child views, reads the colours and stores the button's original
 * label, then wires the click listeners. setData stores the model and calls updateViews, which
 * sets each section's visibility and hides the whole card when no section has content. The
 * request-information button either sends or cancels a request through ServerApi, and each
 * successful response flips hasRequestedInformation and runs updateViews again. The card
 * impression is tracked once per card instance, and each button click records an action metric.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.responses.MeetingAvailability;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.Lead;
import me.welretor.model.User;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.itemlists.RequestInformationHelper;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Compound card view whose children are bound from the card layout by ButterKnife in init, so the
 * injected fields are usable only after a constructor has returned.
 */
public class ExhibitorProfileAboutCard extends BaseCardView {
    @InjectView(R.id.exhibitor_profile_card_description_webview)
    ItemDetailsWebView mDescriptionWebView;

    @InjectView(R.id.exhibitor_profile_card_labels_view)
    CategoryLabelsLayout mLabelsLayout;

    @InjectView(R.id.exhibitor_profile_card_request_layout)
    LinearLayout mRequestLayout;

    @InjectView(R.id.exhibitor_profile_card_request_information_button)
    Button mRequestInformationButton;

    @InjectView(R.id.exhibitor_profile_card_request_meeting_button)
    Button mRequestMeetingButton;

    @InjectView(R.id.exhibitor_profile_card_booth_button)
    Button mBoothButton;

    @InjectView(R.id.exhibitor_profile_card_labels_view_divider)
    View mLabelsDivider;

    @InjectView(R.id.exhibitor_card_description_webview_divider)
    View mDescriptionDivider;

    @InjectView(R.id.exhibitor_card_booth_button_divider)
    View mBoothButtonDivider;

    /**
     * Model passed to setData; it is null until then, and the click handlers check for that before
     * acting. updateViews and the request callbacks read and write this same instance, so
     * hasRequestedInformation is changed in place.
     */
    private ExhibitorDetailsViewModel mData;
    private Context mContext;

    //colors
    @ColorInt
    private int mDisabledColor;
    @ColorInt
    private int mPrimaryColor;

    /**
     * Guards trackCardImpression so that only the first visible updateViews call on this card logs
     * an impression; later setData calls or request toggles do not log it again.
     */
    private boolean mHasBeenTracked = false;

    /**
     * Label taken from the layout before any state change, so updateViews can restore it after the
     * button has shown the request_sent text.
     */
    private CharSequence mRequestInformationText;


    public ExhibitorProfileAboutCard(Context context) {
        super(context);
        init(context);
    }

    public ExhibitorProfileAboutCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExhibitorProfileAboutCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The model must be non-null, because updateViews reads mData fields without checking. Each
     * call works out the visibility of every section again.
     */
    public void setData(ExhibitorDetailsViewModel data)
    {
        mData = data;
        updateViews();
    }

    /**
     * Shared by all three constructors. The layout is inflated into this view before
     * ButterKnife.inject so the injected fields resolve, and the colours are read once here for
     * reuse by updateViews.
     */
    private void init(Context context) {
        mContext = context;

        inflate(mContext, R.layout.card_exhibitor_profile_about, this);
        ButterKnife.inject(this);

        mPrimaryColor = UIUtils.getPrimaryColor(mContext);
        mDisabledColor = mContext.getResources().getColor(R.color.scanned_lead_gray_color);

        mRequestInformationText = mRequestInformationButton.getText();
        mRequestInformationButton.setTextColor(mPrimaryColor);
        UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mPrimaryColor);
        // The current hasRequestedInformation flag decides whether a click sends or cancels.
        // Before setData a click does nothing, because the tracking call also skips while mData is
        // null.
        mRequestInformationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    if (!mData.hasRequestedInformation) {
                        sendInformationRequest();
                    } else {
                        cancelInformationRequest();
                    }
                }
                trackExhibitorProfileButtonAction("requestInfo");
            }
        });

        mRequestMeetingButton.setTextColor(mPrimaryColor);
        UIUtils.updateTextViewDrawableTint(mRequestMeetingButton, mPrimaryColor);
        mRequestMeetingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData != null) {
                    // A meeting click is tracked only when a model is set, and it is tracked
                    // before the activity starts.
                    trackExhibitorProfileButtonAction("requestMeeting");
                    List<User> copyOfBoothStaffList = mData.boothStaff;

                    Intent editProfileIntent = RequestMeetingActivity.createRequestMeetingActivityIntent(mContext,
                            null, mData.itemId, mData.boothIdentifier, copyOfBoothStaffList, mData.name, RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE);
                    mContext.startActivity(editProfileIntent);
                }
            }
        });

        // performViewOnMapsOperation and the tracking call both check mData themselves, so before
        // setData this click does nothing.
        mBoothButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performViewOnMapsOperation();
                trackExhibitorProfileButtonAction("map");
            }
        });
        mDescriptionWebView.loadCardBackgroundColor();
    }

    /**
     * isVisible starts false, and each section with content sets it to true; if none does, the
     * whole card is GONE. A request that was already sent also counts as content, even when the
     * request buttons are hidden. Example: no booth link, a blank description, an empty category
     * list, no sent request and both request features off leave isVisible false, so the card is
     * hidden.
     */
    private void updateViews() {
        boolean isVisible = false;
        // INVISIBLE rather than GONE keeps the button's space in the request row, so the other
        // button does not move.
        mRequestInformationButton.setVisibility(shouldShowRequestInfo() ? VISIBLE : INVISIBLE);
        // Once a request is sent, the button shows a grey "sent" state and stays clickable so the
        // request can be cancelled. The original state is restored after a cancel.
        if (mData.hasRequestedInformation) {
            isVisible = true;
            mRequestInformationButton.setText(R.string.request_sent);
            mRequestInformationButton.setTextColor(mDisabledColor);
            UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mDisabledColor);
            mRequestInformationButton.setClickable(true);
        } else {
            mRequestInformationButton.setText(mRequestInformationText);
            mRequestInformationButton.setTextColor(mPrimaryColor);
            UIUtils.updateTextViewDrawableTint(mRequestInformationButton, mPrimaryColor);
        }

        mRequestMeetingButton.setVisibility(shouldShowRequestMeeting() ? VISIBLE : INVISIBLE);

        // The request row is hidden only when neither button applies. Both checks read the cloud
        // config each time they are called.
        if (!shouldShowRequestInfo() && !shouldShowRequestMeeting()) {
            mRequestLayout.setVisibility(GONE);
        } else {
            isVisible = true;
        }

        // A null or empty category list hides both the labels and their divider. Otherwise
        // CategoryLabelsLayout receives the list together with the item id.
        if (mData.categoryList != null && !mData.categoryList.isEmpty()) {
            isVisible = true;
            mLabelsLayout.setData(mData.categoryList, mData.itemId);
        } else {
            mLabelsLayout.setVisibility(GONE);
            mLabelsDivider.setVisibility(GONE);
        }

        // The booth label is formatted from boothIdentifier through the booth_x string. When the
        // exhibitor is not linked to a booth, the compound drawables are cleared as well as the
        // button being hidden.
        if (mData.isLinkedToBooth()) {
            isVisible = true;
            mBoothButton.setVisibility(View.VISIBLE);
            mBoothButtonDivider.setVisibility(View.VISIBLE);
            mBoothButton.setTextColor(mPrimaryColor);
            mBoothButton.setText(mContext.getString(R.string.booth_x, mData.boothIdentifier));
            UIUtils.updateTextViewDrawableTint(mBoothButton, mPrimaryColor);
        } else {
            mBoothButton.setVisibility(View.GONE);
            mBoothButtonDivider.setVisibility(View.GONE);
            mBoothButton.setCompoundDrawables(null, null, null, null);
        }

        // isNotBlank treats null, empty and whitespace-only descriptions alike, so each of these
        // hides the web view and its divider.
        if (StringUtils.isNotBlank(mData.description)) {
            isVisible = true;
            mDescriptionWebView.setVisibility(VISIBLE);
            mDescriptionDivider.setVisibility(VISIBLE);
            mDescriptionWebView.loadDataWithoutDefaultPadding(mData.description);
        } else {
            mDescriptionWebView.setVisibility(View.GONE);
            mDescriptionDivider.setVisibility(View.GONE);
        }

        // trackCardImpression runs on every visible update but logs only once because of
        // mHasBeenTracked.
        if (!isVisible) {
            setVisibility(View.GONE);
        } else {
            setVisibility(VISIBLE);
            trackCardImpression();
        }
    }

    /**
     * Requires both the cloud config switch and the model's canRequestInformation. mData is read
     * without a null check, so a model must already be set.
     */
    private boolean shouldShowRequestInfo() {
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.EXHIBITOR_REQUEST_INFORMATION_ENABLED)
                && mData.canRequestInformation;
    }

    /**
     * Requires at least one booth staff member and a meeting availability setting that parses to
     * WITH_ANYONE or WITH_EXHIBITORS; any other parsed value hides the button. Unlike
     * shouldShowRequestInfo, this method checks mData for null.
     */
    private boolean shouldShowRequestMeeting() {
        String setting = CloudConfigFileManager.getSetting(getContext(), CloudConfigSetting.MEETING_AVAILABILITY_ENABLED);
        MeetingAvailability availability = MeetingAvailability.parseAvailability(setting);
        return mData != null && mData.boothStaff != null && !mData.boothStaff.isEmpty()
                && (availability == MeetingAvailability.MEETING_AVAILABILITY_WITH_ANYONE || availability == MeetingAvailability.MEETING_AVAILABILITY_WITH_EXHIBITORS);
    }

    /**
     * The progress-dialog callback gets the sending and request_sent strings. On success the flag
     * is set before updateViews, so the button switches to its sent state, and then
     * RequestInformationHelper records that the item has a request. onError leaves the flag and
     * the views unchanged.
     */
    private void sendInformationRequest() {
        ServerApi.sendInformationRequest(mData.itemId, null, new NetworkRequestProgressDialogCallback<List<Lead>>(
                mContext, R.string.sending_information_request_, R.string.request_sent) {
            @Override
            public void onResult(ApiResponse<List<Lead>> response) {
                mData.hasRequestedInformation = true;
                updateViews();
                RequestInformationHelper.updateItem(mContext, mData.itemId, true);
            }

            @Override
            public void onError(ResponseException responseException) {
            }
        });
    }

    /**
     * This mirrors sendInformationRequest, except that it clears the flag.
     */
    private void cancelInformationRequest() {
        // On error nothing changes, so the button stays in its sent state.
        ServerApi.cancelInformationRequest(mData.itemId, new NetworkRequestProgressDialogCallback<List<Lead>>(mContext, R.string.cancelling_information_request_, R.string.request_cancelled) {
            @Override
            public void onResult(ApiResponse<List<Lead>> response) {
                mData.hasRequestedInformation = false;
                updateViews();
                RequestInformationHelper.updateItem(mContext, mData.itemId, false);
            }

            @Override
            public void onError(ResponseException responseException) {
            }
        });
    }

    /**
     * Starts MapsActivity with the item id under the ARGS extra key, and does nothing while no
     * model is set.
     */
    private void performViewOnMapsOperation() {
        if (mData != null) {
            Intent mapsIntent = new Intent(mContext, MapsActivity.class);
            mapsIntent.putExtra("ARGS", mData.itemId);
            mContext.startActivity(mapsIntent);
        }
    }

    /**
     * The Display list records which actions are available at the time of the impression. For
     * example, an exhibitor linked to a booth, with only request info enabled, gives [map,
     * requestInfo]. Each category id is converted with Utils.stringToInt before it is sent.
     */
    private void trackCardImpression() {
        if (mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;

            List<String> displayStates = new ArrayList<>();
            if (mData.isLinkedToBooth()) {
                displayStates.add("map");
            }

            if (shouldShowRequestInfo()) {
                displayStates.add("requestInfo");
            }

            if (shouldShowRequestMeeting()) {
                displayStates.add("requestMeeting");
            }

            List<Integer> categoryIdIntegerList = new ArrayList<>();
            if (mData.categoryList != null) {
                for (ExhibitorDetailsViewModel.Category category : mData.categoryList) {
                    categoryIdIntegerList.add(Utils.stringToInt(category.categoryId));
                }
            }

            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("exhibitorAboutCard")
                    .addMetadata("Display", displayStates)
                    .addMetadata("ItemId", mData.itemId)
                    .addMetadata("CategoryDisplay", categoryIdIntegerList)
                    .track();
        }
    }

    /**
     * Records a click with the item id and the given type, one of requestInfo, requestMeeting or
     * map. Nothing is recorded while mData is null.
     */
    private void trackExhibitorProfileButtonAction(@NonNull String type) {
        if (mData != null) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("exhibitorProfileButton")
                    .addMetadata("ItemId", mData.itemId)
                    .addMetadata("Type", type)
                    .track();
        }
    }
}
