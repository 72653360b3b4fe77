/*
 * Draws the profile's About tab from a ProfileV2ViewModel. It shows an interests card for the
 * user's groups and an achievements card that splits the event's badges into those the user
 * acquired and the rest. The model arrives in the arguments and may later be replaced through
 * updateData, and the sticky scroll listener may be set before or after the view exists. Both are
 * stored first and applied once the views are injected, so calls in either order end in the same
 * screen.
 */
package me.welretor.ui.user.profilev2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.Badge;
import me.welretor.ui.cards.AchievementsCard;
import me.welretor.ui.cards.InterestsCardView;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * About tab of the profile: the person's interest groups and the badges they earned, with the
 * event's other badges still to earn.
 */
public class ProfileV2AboutFragment extends BaseProfileV2Fragment {

    @InjectView(R.id.profile_v2_about_scrollview) ObservableScrollView mObservableScrollView;
    @InjectView(R.id.profile_interests_card) InterestsCardView mInterestsCard;
    @InjectView(R.id.profile_achievements_card) AchievementsCard mAchievementsCard;

    /**
     * Read from the arguments in onCreate; init reads its fields, so onCreate has to run before
     * the view is built.
     */
    private ProfileV2ViewModel mProfileV2ViewModel;
    private StickyScrollListener mScrollListener;

    public static ProfileV2AboutFragment createInstance(ProfileV2ViewModel profileV2ViewModel) {
        ProfileV2AboutFragment fragment = new ProfileV2AboutFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS", profileV2ViewModel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileV2ViewModel = (ProfileV2ViewModel) getArguments().getSerializable("ARGS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_v2_about, container, false);
        ButterKnife.inject(this, view);
        // Applies any listener that setFragmentScrollListener stored before the view existed.
        mObservableScrollView.setScrollListener(mScrollListener);
        init();
        return view;
    }

    @Override
    public void updateData(ProfileV2ViewModel profileV2ViewModel) {
        mProfileV2ViewModel = profileV2ViewModel;
        // Without a view only the model is kept, and onCreateView draws it later.
        if (mObservableScrollView != null) {
            init();
        }
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        mScrollListener = scrollListener;
        if (getScrollView() != null) {
            getScrollView().setScrollListener(mScrollListener);
        }
    }

    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    @Override
    public void trackStickyTabFragment(String userId) {
        MetricBuilder.create().setMetricType("view")
                .addMetadata("UserId", userId)
                .setIdentifier("about")
                .track();
    }

    private void init() {
        // The interests card is hidden when the user belongs to no groups.
        if (mProfileV2ViewModel.userGroups.isEmpty()) {
            mInterestsCard.setVisibility(View.GONE);
        } else {
            mInterestsCard.setVisibility(View.VISIBLE);
            mInterestsCard.setup(mProfileV2ViewModel.userGroups, "profile");
        }

        // Null acquired badges count as none.
        List<Badge> unlocked = mProfileV2ViewModel.acquiredBadges != null ? mProfileV2ViewModel.acquiredBadges : new ArrayList<Badge>();
        Set<String> unlockedIds = new HashSet<>();
        for (Badge badge : unlocked) {
            unlockedIds.add(badge.getId());
        }
        // Locked badges are all badges whose id the user has not acquired: with all {a, b, c} and
        // acquired {b}, locked is {a, c}. Badges are matched by id, not by object identity.
        List<Badge> locked = new ArrayList<>();
        for (Badge badge : mProfileV2ViewModel.allBadges) {
            if (!unlockedIds.contains(badge.getId())) {
                locked.add(badge);
            }
        }
        // The card is hidden only when neither group has anything to show.
        if (unlocked.isEmpty() && locked.isEmpty()) {
            mAchievementsCard.setVisibility(View.GONE);
        } else {
            mAchievementsCard.setVisibility(View.VISIBLE);
            mAchievementsCard.setup(unlocked, locked, mProfileV2ViewModel.userId, "profile");
        }
    }
}
