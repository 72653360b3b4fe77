/*
 * getView binds a user_list_item row to a User: name, company line, profile picture and a follow
 * button. The button's icon comes from the follow state in UserContextCacheImpl when the row is
 * bound. A tap reads that state again, flips the icon at once, queues a FollowerJob in the
 * background and records a metric. Rows are reused through convertView, so every view field is set
 * on each bind.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Rows of recommended people, each with a follow button that toggles the follow through a
 * FollowerJob, as the attendee list does.
 */
public class FollowRecommendationListAdapter extends ArrayAdapter<User> {

    /**
     * Filled by the inject call in the constructor; the follow click uses it to queue jobs.
     */
    @Inject
    ApiJobManager mApiJobManager;

    private Context mContext;

    public FollowRecommendationListAdapter(Context context, List<User> users) {
        super(context, R.layout.user_list_item, users);
        mContext = context;
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field below is set on each call.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.user_list_item, parent, false);
        }
        final User user = getItem(position);

        ((TextView) view.findViewById(R.id.user_list_item_text)).setText(user.getName());
        TextView descTextView = (TextView) view.findViewById(R.id.user_list_item_description);
        // A blank company hides the description line, so a recycled row does not keep the previous
        // person's text.
        if (StringUtils.isNotBlank(user.getCompany())) {
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(user.getCompany());
        } else {
            descTextView.setVisibility(View.GONE);
        }
        ((CircularPersonView) view.findViewById(R.id.user_list_item_profile_image)).setUserData(user, 1, null);

        final ImageButton followButton = (ImageButton) view.findViewById(R.id.user_list_item_follow_button);
        followButton.setVisibility(View.VISIBLE);
        updateFollowButton(followButton, UserContextCacheImpl.getInstance().isFollowing(user.getUserId()));
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state comes from the cache at tap time, not from the icon. The icon is
                // flipped to the opposite before the job runs, and the metric records "on" when
                // the person was not followed.
                boolean wasFollowing = UserContextCacheImpl.getInstance().isFollowing(user.getUserId());
                updateFollowButton(followButton, !wasFollowing);
                // FollowerJob gets only the user id, so which way it toggles is decided inside the
                // job.
                mApiJobManager.addJobInBackground(new FollowerJob(user.getUserId()));
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("followButton")
                        .addMetadata("UserId", user.getUserId())
                        .addMetadata("ToggledTo", wasFollowing ? "off" : "on")
                        .addMetadata("View", "followRecommendation")
                        .track();
            }
        });
        return view;
    }

    private void updateFollowButton(ImageButton followButton, boolean isFollowing) {
        followButton.setImageResource(isFollowing ? R.drawable.ic_following : R.drawable.ic_follow);
    }
}
