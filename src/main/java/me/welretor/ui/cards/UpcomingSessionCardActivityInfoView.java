/*
 * Renders an activity-feed item for an upcoming favourite session: start time, name, optional
 * location and an optional row of attendees. Each render records an impression metric and makes
 * the whole view open the session's details, tracking that tap as an action. Times are formatted
 * as hour and minute in the event's configured time zone.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.agenda.UpcomingSessions;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.activityfeed.ActivityInfoView;

import org.apache.commons.lang3.repacked.StringUtils;

public class UpcomingSessionCardActivityInfoView extends ActivityInfoView {
    /**
     * One formatter is shared by every instance, so a time zone set by any render stays in effect
     * for all later renders, including those where the config gives none.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("h:mm a");

    /**
     * Context kept for config lookup, colors, metrics and starting the details screen.
     */
    private Context mContext;

    @InjectView(R.id.upcoming_session_time)
    TextView mSessionTime;
    @InjectView(R.id.upcoming_session_name)
    TextView mSessionName;
    @InjectView(R.id.upcoming_session_location)
    TextView mSessionLocation;
    @InjectView(R.id.upcoming_session_attending_container)
    ViewGroup mSessionAttendingContainer;
    @InjectView(R.id.upcoming_session_attending_textview)
    TextView mSessionAttendingCount;
    @InjectView(R.id.upcoming_session_facepile)
    HorizontalPersonListView mSessionFacepile;

    public UpcomingSessionCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.upcoming_session_card;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        // Views are bound on every render before any checks, so they are bound even when the item
        // is then skipped.
        ButterKnife.inject(this);

        // Without an item or activity context the view returns early, keeping whatever it showed
        // before and its previous click listener.
        if (feedItem == null || feedItem.getActivityContext() == null) {
            return;
        }

        String timezone = CloudConfigFileManager.getEventConfig(mContext).getTimeZone();

        // An empty zone setting leaves the formatter's current zone untouched.
        if (!StringUtils.isEmpty(timezone)) {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        final UpcomingSessions upcomingSessions = feedItem.getActivityContext().getFavorite();

        // An impression is sent each time the item is rendered, not once per session.
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("upcomingSession")
                .addMetadata("ItemId", upcomingSessions.getId())
                .track();

        mSessionTime.setText(getResources().getString(R.string.starting_at_, DATE_FORMAT.format(upcomingSessions.getStartTime())));
        if (StringUtils.isNotBlank(upcomingSessions.getLocation())) {
            mSessionLocation.setVisibility(VISIBLE);
            mSessionLocation.setText(getResources().getString(R.string.where_, upcomingSessions.getLocation()));
        } else {
            mSessionLocation.setVisibility(GONE);
        }
        mSessionName.setText(upcomingSessions.getName());
        mSessionName.setTextColor(UIUtils.getPrimaryColor(mContext));

        // The attendee row needs both a positive count and a non-empty attendee list; a count of 5
        // with no attendee entries hides it.
        if (upcomingSessions.getAttendingCount() > 0 && !upcomingSessions.getAttendees().isEmpty()) {
            mSessionAttendingContainer.setVisibility(VISIBLE);
            mSessionAttendingCount.setText(getResources().getString(R.string.x_attending, upcomingSessions.getAttendingCount()));
            mSessionFacepile.bindData(upcomingSessions.getAttendees(), mViewTrackerConstant);
        } else {
            mSessionAttendingContainer.setVisibility(GONE);
        }

        // The listener captures this render's session, so a later render replaces it with the new
        // session's id.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ItemDetailsFragmentActivity.createItemDetailsIntent(upcomingSessions.getId(), mContext);
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("upcomingSessionButton")
                        .addMetadata("ItemId", upcomingSessions.getId())
                        .addMetadata("View", "activities")
                        .track();
                mContext.startActivity(i);
            }
        });
    }
}
