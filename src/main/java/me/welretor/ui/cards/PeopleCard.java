/*
 * Shows a list of users as card rows and leaves what happens after a row tap to subclasses.
 * setData puts a count-based plural subtitle in place before the inherited rendering runs. Each
 * row is then built by createRowView, which shows the user's image, name and company. Tapping a
 * row opens that user's profile and then reports the tap through trackUserRowAction.
 * generateTrackedUsers reads the rows that rendering produced, so it is only meaningful after
 * setData.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.User;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Provides a card view for showing users and customizing the row view
 */
public abstract class PeopleCard extends ListCardView<User> {

    public PeopleCard(final Context context) {
        this(context, null);
    }

    public PeopleCard(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeopleCard(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @CallSuper
    @Override
    protected void setData(List<User> data, String viewTrackerConstant) {

        // The subtitle must be assigned before super.setData, because that call renders the header
        // from mSubtitleMessage; a null list leaves the earlier subtitle in place.
        if(data != null){
            mSubtitleMessage = getResources().getQuantityString(R.plurals.people, data.size(), data.size());
        }

        super.setData(data, viewTrackerConstant);
    }

    @Override
    public View createRowView(final User user, final int pos) {
        View view = inflate(mContext, R.layout.user_list_item, null);
        final CircularPersonView userImg = ButterKnife.findById(view, R.id.user_list_item_profile_image);
        TextView userName = ButterKnife.findById(view, R.id.user_list_item_text);
        TextView userDescription = ButterKnife.findById(view, R.id.user_list_item_description);
        final ImageButton followButton = ButterKnife.findById(view, R.id.user_list_item_follow_button);
        // The follow button is always hidden in this card.
        followButton.setVisibility(GONE);

        // Lifts any line cap on the name so that long names wrap instead of being cut off.
        userName.setMaxLines(Integer.MAX_VALUE);

        userImg.setUserData(user, 1, getViewTrackerConstant());

        userName.setText(user.getName());
        userDescription.setText(user.getCompany());
        // A blank or missing company hides the second line rather than leaving an empty gap.
        if (StringUtils.isBlank(user.getCompany())) {
            userDescription.setVisibility(GONE);
        } else {
            userDescription.setVisibility(VISIBLE);
        }

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured user and pos belong to this row, so each row opens its own profile
                // and reports its own index.
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getUserId(), getContext());
                getContext().startActivity(profileIntent);
                trackUserRowAction(user, pos);
            }
        });
        return view;
    }

    protected List<TrackerHelper.TrackedUser> generateTrackedUsers() {
        List<TrackerHelper.TrackedUser> usersToTrack = new ArrayList<>();
        // mNumRows was set during rendering to the shown row count, and it never exceeds
        // mData.size(). With 8 users and a maximum of 3, only indices 0 to 2 are reported.
        for (int i = 0; i < mNumRows; i++) {
            User user = mData.get(i);
            // The follow state is looked up in the shared user cache at the moment this method is
            // called.
            boolean isFollowing = UserContextCacheImpl.getInstance().isFollowing(user.getUserId());
            usersToTrack.add(
                    new TrackerHelper.TrackedUser(user.getUserId(), i, isFollowing, StringUtils.isNotBlank(user.getImageUrl())));
        }
        return usersToTrack;
    }

    public abstract void trackUserRowAction(@NonNull User user, int index);

}
