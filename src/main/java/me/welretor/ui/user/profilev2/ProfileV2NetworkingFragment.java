/*
 * Shows the networking tab of a profile: a card of users being followed, a card of followers, and
 * a placeholder card. The model is passed in serialized under "ARGS" by createInstance, read back
 * in onCreate and replaced by updateData, which redraws the cards. Scrolls of its observable
 * scroll view go to the listener the parent page set, and tracking the tab records an action
 * metric and a view metric.
 */
package me.welretor.ui.user.profilev2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.cards.ConnectionCard;
import me.welretor.ui.cards.NoFollowersCard;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

public class ProfileV2NetworkingFragment extends BaseProfileV2Fragment {

    @InjectView(R.id.profile_v2_networking_scrollview) ObservableScrollView mObservableScrollView;
    @InjectView(R.id.profile_no_followers_card)        NoFollowersCard mNoFollowersCard;
    @InjectView(R.id.profile_following_card)           ConnectionCard mFollowingCard;
    @InjectView(R.id.profile_followers_card)           ConnectionCard mFollowersCard;

    private ProfileV2ViewModel mProfileV2ViewModel;
    private StickyScrollListener mScrollListener;

    public static ProfileV2NetworkingFragment createInstance(ProfileV2ViewModel profileV2ViewModel) {
        ProfileV2NetworkingFragment profileNetworkingFragment = new ProfileV2NetworkingFragment();
        Bundle bundle = new Bundle();
        // The model must be Serializable, and the key must match the one onCreate reads back.
        bundle.putSerializable("ARGS", profileV2ViewModel);
        profileNetworkingFragment.setArguments(bundle);
        return profileNetworkingFragment;
    }


    @Override
    public void updateData(ProfileV2ViewModel profileV2ViewModel) {
        // init uses the injected cards, so this requires the view to have been created already.
        mProfileV2ViewModel = profileV2ViewModel;
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileV2ViewModel = (ProfileV2ViewModel) getArguments().getSerializable("ARGS");
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        // The listener is stored so that onCreateView can attach it if the view does not exist
        // yet; if the view already exists, it is attached right away.
        mScrollListener = scrollListener;
        if (getScrollView() != null)
            getScrollView().setScrollListener(mScrollListener);
    }

    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    @Override
    public void trackStickyTabFragment(String userId) {
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("profileNetworkButton")
                .addMetadata("UserId", userId)
                .addMetadata("View", "profile")
                .track();

        // tracking view
        MetricBuilder.create().setMetricType("view")
                .addMetadata("UserId", userId)
                .setIdentifier("network")
                .track();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.profile_v2_networking, container, false);
        ButterKnife.inject(this, view);
        // The listener may still be null here if the parent has not set it yet.
        mObservableScrollView.setScrollListener(mScrollListener);
        init();
        return view;
    }

    private void init() {
        // init calls isEmpty on both lists, so the model must hold non-null following and
        // followers lists.
        initFollowingCard(mProfileV2ViewModel.following);
        initFollowersCard(mProfileV2ViewModel.followers);

        // The placeholder is hidden whenever either list has entries, or when the profile belongs
        // to another user. Otherwise it is shown.
        if (!mProfileV2ViewModel.following.isEmpty() ||
                !mProfileV2ViewModel.followers.isEmpty() ||
                !Utils.isCurrentUser(mProfileV2ViewModel.userId, getActivity())) {
            mNoFollowersCard.setVisibility(View.GONE);
        } else {
            mNoFollowersCard.setVisibility(View.VISIBLE);
        }
    }

    private void initFollowingCard(List<User> following) {
        mFollowingCard.setup(following, "profile", 0, mProfileV2ViewModel.userId);
    }

    private void initFollowersCard(List<User> followers) {
        mFollowersCard.setup(followers, "profile", 1, mProfileV2ViewModel.userId);
    }
}
