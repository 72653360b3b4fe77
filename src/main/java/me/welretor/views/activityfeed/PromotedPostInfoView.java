/*
 * Binds a promoted post from the activity feed into a layout with text, an optional image and an
 * optional call-to-action button, and sends impression and action metrics. setInfo reads only the
 * first activity of the group and shows or hides the image and button based on that activity's
 * first image and first call to action. On a button click, a targeted ad whose route ends in a
 * non-empty segment opens the meeting request screen with that segment as the exhibitor id.
 * Otherwise the route becomes an intent, an action metric is sent and the intent is started.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.model.Image;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.CallToAction;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class PromotedPostInfoView extends ActivityInfoView {

	public PromotedPostInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.promoted_post_activity_info;
	}

	@Override
	public void setInfo(ActivityFeedGroup activityGroup,
						String viewTrackerConstant) {

		mViewTrackerConstant = viewTrackerConstant;
		// Only the first activity is shown; an empty activity list makes get(0) throw
		// IndexOutOfBoundsException, so callers must pass a group with at least one activity.
		final ActivityFeedItem activity = activityGroup.getActivities().get(0);

		TextView promotedText = (TextView) findViewById(R.id.promoted_text);
		promotedText.setText(activity.getNotes());

		List<Image> images = activity.getImages();
		// The image is shown only when the list exists, is non-empty and its first entry is
		// non-null; otherwise it is set to GONE.
		if (images != null && !images.isEmpty() && images.get(0) != null) {
			makePromotedImageVisible(true);

			ImageView imageView = (ImageView) this
					.findViewById(R.id.promoted_image);
			String imageUrl = images.get(0).getUrl();

			// fit() scales the picture to the view's measured bounds and centerInside keeps all of
			// it visible; an IllegalArgumentException from starting the load is logged and
			// swallowed, leaving the image view visible but with no new picture.
			try {
				Picasso.with(mContext).load(imageUrl).fit().centerInside().into(imageView);
			} catch (IllegalArgumentException e) {
				DDLog.e("Image URL is null", e);
			}

		} else {
			makePromotedImageVisible(false);
		}

		final List<CallToAction> callToActions = activity.getCallToAction();
		// The button stays hidden unless the first call to action exists and has a non-empty
		// title, since that title is the button's only label.
		if (callToActions == null || callToActions.isEmpty() || callToActions.get(0) == null
                || StringUtils.isEmpty(callToActions.get(0).getTitle())) {
			makePromotedCallToActionVisible(false);
		} else {
			ColoredButton callToActionButton = (ColoredButton) this.findViewById(R.id.promoted_call_to_action);
			callToActionButton.setMaxLines(1);
			makePromotedCallToActionVisible(true);

			callToActionButton.setData(callToActions.get(0).getTitle(), UIUtils.getPrimaryColor(mContext),
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The exhibitor id is the text after the last slash: route
							// "a/exhibitors/42" gives "42", a route with no slash gives the whole
							// route (lastIndexOf returns -1, plus 1 is 0), and a route ending in a
							// slash gives an empty id.
							String uri = callToActions.get(0).getRoute();
							String exhibitId = null;
							if(StringUtils.isNotEmpty(uri)){
								exhibitId = uri.substring(uri.lastIndexOf("/") + 1);
							}
							// If this is an exhibitor promoted post, open meeting scheduling flow
							if (activity.isTargetedAd() && StringUtils.isNotEmpty(exhibitId)) {
								startExhibitorMeetingFlow(exhibitId);
							}
							else {
								// Non-targeted posts, and targeted ones without a usable id,
								// follow the route; the action metric is sent only on this path,
								// never for the meeting flow.
								Intent intent = RouteHelper.getIntentFromRoute(
										callToActions.get(0).getRoute(), mContext, activity.getActivityId());
								trackPromotedPostAction(activity);
                                intent.putExtra("TITLE", callToActions.get(0).getTitle());
								intent.putExtra("TITLE", callToActions.get(0).getTitle());
								intent.putExtra("embedGoogleDocUrl", true);
								mContext.startActivity(intent);
							}
						}
					});
		}

		// Sent on every setInfo call, after the views are bound, so rebinding the same view
		// records another impression.
		trackPromotedPostImpression(activity);
	}

	/**
	 * GONE rather than INVISIBLE, so the layout closes the space the hidden view would use.
	 */
	private void makePromotedCallToActionVisible(boolean makeVisible) {
		int visibleType = makeVisible ? View.VISIBLE : View.GONE;
		findViewById(R.id.promoted_call_to_action).setVisibility(visibleType);
	}

	private void makePromotedImageVisible(boolean makeVisible) {
		int visibleType = makeVisible ? View.VISIBLE : View.GONE;
		findViewById(R.id.promoted_image).setVisibility(visibleType);
	}

	/**
	 * Targeted ads are reported as targetedOffer keyed by OfferId; other posts are reported as
	 * promotedPost with ActivityId and an Image flag computed by the same test setInfo uses to
	 * show the image.
	 */
	private void trackPromotedPostImpression (ActivityFeedItem activity) {
		MetricBuilder metricBuilder = MetricBuilder.create();
		metricBuilder.setMetricType("impression");
		if (activity.isTargetedAd()) {
			metricBuilder.setIdentifier("targetedOffer");
			metricBuilder.addMetadata("OfferId", activity.getActivityId());
		} else {
			metricBuilder.addMetadata("ActivityId", activity.getActivityId());
			List<Image> images = activity.getImages();
			metricBuilder.addMetadata("Image", images != null && !images.isEmpty() && images.get(0) != null);
			metricBuilder.setIdentifier("promotedPost");
		}
		metricBuilder.track();
	}

	/**
	 * Uses the same identifier split as the impression metric, without the Image flag.
	 */
	private void trackPromotedPostAction (ActivityFeedItem activity) {
		MetricBuilder metricBuilder = MetricBuilder.create();
		metricBuilder.setMetricType("action");
		if (activity.isTargetedAd()) {
			metricBuilder.setIdentifier("targetedOffer")
					.addMetadata("OfferId", activity.getActivityId());
		} else {
			metricBuilder.setIdentifier("promotedPost")
					.addMetadata("ActivityId", activity.getActivityId());
		}
		metricBuilder.track();
	}

	/**
	 * Only the exhibitor id and the EXHIBITOR_PROFILE caller tag are passed; the other arguments
	 * are null.
	 */
	private void startExhibitorMeetingFlow(String exhibitorId) {
		Intent scheduleMeetingIntent = RequestMeetingActivity.createRequestMeetingActivityIntent(mContext, null, exhibitorId, null, null, null, RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE);
		mContext.startActivity(scheduleMeetingIntent);
	}
}
