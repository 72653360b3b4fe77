/*
 * Shows one user's profile screen. On create it takes the user id from the last path segment of
 * the ARGS URI and sends server requests for the user, their followers, who they follow and their
 * badges. It then loads a ProfileV2ViewModel through a restartable loader on every resume and
 * again when the badges arrive. The first model builds the tab ViewPager for the current view, and
 * later models are pushed into the existing pages. Scroll offsets reported by a page move a sticky
 * tab indicator and are replayed to the other pages, and they slide a small toolbar image of the
 * user in or out. Menu items, social buttons and notification counts follow EventBus events, which
 * are registered in onCreate and unregistered in onDestroy.
 */
package me.welretor.ui.user.profilev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.Event;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.events.SocialNetworkStateUpdatedEvent;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.notifications.NotificationsManager;
import me.welretor.social.Twitter;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.channels.FollowRecommendationFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.ui.views.parallexedtabs.StickyTabsIndicator;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class ProfileV2Fragment extends BaseFragment implements StickyScrollListener, LoaderManager.LoaderCallbacks<ProfileV2ViewModel> {
    public static final String ACTIVITY_ID = "ACTIVITY_ID";
    public static final String ARGS = "ARGS";
    public static final double SCREEN_PROPORTION = 0.65;
    /**
     * Id passed to restartLoader; each restart under this id drops the previous load and starts a
     * new ProfileV2Loader.
     */
    private static final int USER_PROFILE_LOADER = 202;
    /**
     * Computed in onCreate before any view exists, then written into the hero container's layout
     * params by setHeroViewHeight once the view is inflated.
     */
    public int heroViewHeight;

    @Inject
    ApiJobManager mApiJobManager;
    /**
     * Null until the getStickers response arrives. onLoadFinished copies this into every loaded
     * model, so a load that finishes before the badge response carries null badges. The response
     * then triggers another load.
     */
    private List<Badge> mAcquiredBadges;
    private Context mContext;
    private Handler mHandler = new Handler();
    private MenuItem mFollowMenuItem;
    /**
     * Read from the user context cache only when the profile is another user's. Each follow tap
     * flips it locally, before the queued job has run.
     */
    private boolean mIsFollowing;
    private MenuItem mNotificationCount;
    private NotificationCountButton mNotificationCountButton;
    private Animation mSlideOutBottomAnimation;
    private Animation mSlidingUpAnimation;
    @InjectView(R.id.profile_v2_hero_layout)
    ProfileHeroShotView mHeroShotContainer;
    @InjectView(R.id.user_profile_v2_pager_indicator)
    PagerSlidingTabStrip mPagerSlidingTabStrip;
    @InjectView(R.id.dockable_indicator)
    StickyTabsIndicator mStickyTabsIndicator;

    @InjectView(R.id.user_profile_v2_view_pager)
    ViewPager mUserViewPager;
    private ProfileV2PagerAdapter mUserPagerAdapter;

    /**
     * Inflated in onCreateOptionsMenu, so it is null until the menu is built; onLoadFinished and
     * onPrepareOptionsMenu check for that.
     */
    CircularPersonView mToolbarUserImg;

    private float mCurrentScrollPosition;
    private MenuItem mUserImageMenuItem;
    private String mUserId;

    private User mUser;
    /**
     * Makes sure the first tab is tracked only once per fragment instance, even when the adapter
     * is rebuilt for a new view.
     */
    private boolean shouldTrackInitialTab = true;

    public void onEventMainThread(NotificationCountUpdateEvent event) {
        // Counts that arrive while the fragment is detached are dropped.
        if (isAdded()) {
            updateNotificationMenuItem(event.getCount());
        }
    }

    public void onEventMainThread(SocialNetworkStateUpdatedEvent event) {
        final User user = event.getUser();
        // Reacts only when the event's user is the signed-in user. The Facebook button follows
        // that user's connection state both ways, but the Twitter and LinkedIn buttons can only be
        // switched on here. The LinkedIn check reads mUser from the last completed load, not the
        // event's user, so nothing changes for LinkedIn before a load has finished.
        if (Utils.isCurrentUser(user.getUserId(), mContext)) {
            if (user.isOAuthConnectedToFacebook())
                mHeroShotContainer.setFacebookButtonEnabled(true);
            else
                mHeroShotContainer.setFacebookButtonEnabled(false);
            if (Twitter.isConnected())
                mHeroShotContainer.setTwitterButtonEnabled(true);
            if (mUser != null && !StringUtils.isEmpty(mUser.getLinkedInId())) {
                mHeroShotContainer.setLinkedinButtonEnabled(true);
            }
        }
    }

    public void onEvent(Event event) {
        // The event type is compared case-insensitively. Success and failure both re-read
        // Twitter.isConnected, so the button matches the real outcome either way.
        if ("TwitterAuthorized".equalsIgnoreCase(event.getEventType()) ||
                "TwitterAuthFailed".equalsIgnoreCase(event.getEventType())) {
            mHeroShotContainer.setTwitterButtonEnabled(Twitter.isConnected());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the animation interpolators, the loader and the current-user checks; onAttach
        // runs before onCreate, which already needs it.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        WelreTorApplication.getInstance().inject(this);
        setHasOptionsMenu(true);
        // Set hero view height  to 65 percent of the screen
        heroViewHeight = (int) (UIUtils.getScreenHeightInPx(getActivity()) * SCREEN_PROPORTION);
        if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARGS))) {
            // Only the last path segment of the URI is kept, so a URI ending in /users/42 gives
            // the id 42.
            final String userId = Uri.parse(getArguments().getString(ARGS)).getLastPathSegment();
            mUserId = userId;
        }
        // With no usable id the activity is closed, and neither the sync nor the animation setup
        // below runs.
        if (StringUtils.isEmpty(mUserId)) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            // Server requests are sent once per fragment creation, while the local reload happens
            // on every resume.
            triggerDataSync();
            if (!Utils.isCurrentUser(mUserId, getActivity())) {
                mIsFollowing = UserContextCacheImpl.getInstance().isFollowing(mUserId);
            }

            // gradually show/hide nav menu image
            mSlidingUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
            mSlidingUpAnimation.setDuration(getResources().getInteger(R.integer.v3_animation_duration_fast));
            mSlidingUpAnimation.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
            mSlideOutBottomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
            mSlideOutBottomAnimation.setDuration(getResources().getInteger(R.integer.v3_animation_duration_fast));
            mSlideOutBottomAnimation.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
            // The image is set INVISIBLE only when the slide-out ends, so it stays visible while
            // sliding down. The show and hide helpers and onPrepareOptionsMenu all decide from
            // that visibility.
            mSlideOutBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolbarUserImg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is released here, in onDestroy. The receiver registered in onCreateView is
        // released in onDestroyView.
        EventBus.getDefault().unregister(this);
        mHeroShotContainer.unRegisterFBCallback();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onCreateView is released before super, while the injected
        // hero container is still bound.
        mHeroShotContainer.unRegisterNetworkStateReceiver();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(
                R.layout.profile_v2_fragment_view, container, false);
        // Binds the @InjectView fields; setHeroViewHeight and the receiver registration below need
        // them, so they must come after this call.
        ButterKnife.inject(this, view);
        setHeroViewHeight();
        mHeroShotContainer.registerNetworkStateReceiver();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_img_menu_item, menu);
        // The toolbar image must exist before it can become the action view of the item found
        // next.
        initToolbarUserImg();
        mUserImageMenuItem = menu.findItem(R.id.menu_user_img);
        mUserImageMenuItem.setActionView(mToolbarUserImg);
        mUserImageMenuItem.setVisible(false); // because not shown by default

        inflater.inflate(R.menu.follow_menu_item, menu);
        mFollowMenuItem = menu.findItem(R.id.menu_follow);
        mFollowMenuItem.setVisible(false); // because not shown by default

        inflater.inflate(R.menu.notification_menu_item, menu);
        mNotificationCount = menu.findItem(R.id.menu_notification_count);
        mNotificationCount.setVisible(false); // because not shown by default
        // Of the follow item and the notification count, only one becomes visible: the follow item
        // on other users' profiles, the count on your own. Count events that reach
        // onEventMainThread are applied to the button created here.
        if (!Utils.isCurrentUser(mUserId, getActivity())) {
            mFollowMenuItem.setVisible(true);
            updateFollowMenuItem();
        }
        if (Utils.isCurrentUser(mUserId, getActivity())) {
            mNotificationCount.setVisible(true);
            mNotificationCountButton = new NotificationCountButton(mContext);
            mNotificationCount.setActionView(mNotificationCountButton);
            NotificationsManager notificationManager = new NotificationsManager(getActivity());
            notificationManager.getNotificationCount();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu item again once the slide-out has finished; showToolbarUserImg makes it
        // visible on the next slide-in.
        if (mToolbarUserImg != null && mToolbarUserImg.getVisibility() == View.INVISIBLE) {
            mUserImageMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_follow) {
            // The recommendation is offered only when going from not following to following. The
            // same FollowerJob is queued for both directions.
            if (!mIsFollowing) {
                // check and show follow recommendation
                FollowRecommendationFragment.setupFollowRecommendationFragment(
                        mUserId, getActivity());
            }

            // follow
            mApiJobManager.addJobInBackground(new FollowerJob(mUserId));
            // update follow button
            mIsFollowing = !mIsFollowing;
            // The flag has already flipped, so the icon and trackFollowButtonTap show the new
            // state: tapping while not following records "on".
            updateFollowMenuItem();
            // tracking
            trackFollowButtonTap();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrollChanged(float offsetY) {
        // The offset comes from the page currently shown, so that page is left out when the other
        // pages are resynced.
        updateScrollPosition(offsetY, true);
    }

    @Override
    public int getCurrentPageIndex() {
        // Returns 0 while the pager is not bound.
        return (mUserViewPager == null) ? 0 : mUserViewPager.getCurrentItem();
    }

    @Override
    public Loader<ProfileV2ViewModel> onCreateLoader(int id, Bundle args) {
        return new ProfileV2Loader(mContext, mUserId);
    }

    @Override
    public void onLoadFinished(Loader<ProfileV2ViewModel> loader, final ProfileV2ViewModel data) {
        // The result is applied on a later main-thread turn through mHandler, and only if the
        // fragment was in a valid state when the loader delivered it.
        if (UIUtils.isFragmentInValidState(this)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null model or status 3 takes the failure path. That path closes the screen
                    // only when there is no network connection; otherwise it leaves the current
                    // content in place.
                    if (data != null && (data.status != 3)) {
                        // mUser is stored before the pages are built, so the LinkedIn check and
                        // the toolbar image use the freshly loaded user. The badges go into the
                        // model before initProfile, so the pages receive them.
                        mUser = data.user;
                        data.acquiredBadges = mAcquiredBadges;
                        initProfile(data);
                        mHeroShotContainer.setUser(data.user);
                        if (mToolbarUserImg != null)
                            mToolbarUserImg.setUserData(data.user, 1, getViewTrackerConstant());
                    } else {
                        if (!Utils.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity(), R.string.unable_to_get_data, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<ProfileV2ViewModel> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including the first, restarts the loader, so coming back to the screen
        // shows fresh local data.
        loadUserData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the hero container unfiltered.
        mHeroShotContainer.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void trackFragmentView() {
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("profile")
                .addMetadata("UserId", mUserId)
                .addMetadata("IsFollowing", Utils.isCurrentUser(mUserId, mContext) ? null : Boolean.valueOf(mIsFollowing))
                .track();
    }

    @Override
    public String getViewTrackerConstant() {
        return "profile";
    }

    /**
     * Only the user request gets a receiver, whose callback ignores all three states. The
     * followers and following requests pass no callback. The badge request reloads the profile
     * when it answers.
     */
    private void triggerDataSync() {
        final SyncStatusUpdaterFragment mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
        mSyncStatusUpdaterFragment.setCallback(new UserApiCallback());
        ServerApi.getUserById(mUserId, mSyncStatusUpdaterFragment.getReceiver());
        ServerApi.getUserFollowedBy(mUserId, null);
        ServerApi.getUserFollowing(mUserId, null);
        getAcquiredBadgesFromServer();
    }

    private void loadUserData() {
        // Called from onResume and from the badge callback; restarting drops any load still in
        // progress for the same id.
        getLoaderManager().restartLoader(USER_PROFILE_LOADER, null, this);
    }

    private void updateFollowMenuItem() {
        if (mFollowMenuItem != null) {
            if (mIsFollowing) {
                mFollowMenuItem.setIcon(R.drawable.ic_following);
            } else {
                mFollowMenuItem.setIcon(R.drawable.ic_follow);
            }
        }
    }

    private void updateNotificationMenuItem(int count) {
        // Only your own profile has the count button, and it is null until the menu has been
        // built.
        if (Utils.isCurrentUser(mUserId, mContext) && mNotificationCountButton != null) {
            mNotificationCountButton.setup(count, "profile");
        }
    }

    private void initToolbarUserImg() {
        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes a menu action view. Tapping it syncs every
        // page, including the current one, back to offset 0, selects the first tab and slides the
        // image out.
        mToolbarUserImg = (CircularPersonView) inflater.inflate(R.layout.user_image_toolbar, null);
        mToolbarUserImg.setContainerMinDimen((int) getResources().getDimension(R.dimen.actionbar_compat_button_width));
        mToolbarUserImg.setUserData(mUser, 1, getViewTrackerConstant());
        mToolbarUserImg.shouldHandleClicks(false);
        mToolbarUserImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScrollPosition(0, false);
                mUserViewPager.setCurrentItem(0);
                hideToolbarUserImg();
            }
        });
        mToolbarUserImg.updateTextCircleBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, 0.7f));
    }

    private void showToolbarUserImg() {
        // Requires the menu to be built, and animates only when the visibility actually changes,
        // so repeated scroll callbacks do not restart the slide-in.
        if (mUserImageMenuItem != null && mToolbarUserImg.getVisibility() != View.VISIBLE) {
            mUserImageMenuItem.setVisible(true);
            mToolbarUserImg.setVisibility(View.VISIBLE);
            mToolbarUserImg.clearAnimation();
            mToolbarUserImg.startAnimation(mSlidingUpAnimation);
        }
    }

    private void hideToolbarUserImg() {
        if (mUserImageMenuItem != null && mToolbarUserImg.getVisibility() == View.VISIBLE) {
            mToolbarUserImg.clearAnimation();
            mToolbarUserImg.startAnimation(mSlideOutBottomAnimation);
        }
    }

    private void setHeroViewHeight() {
        // The cast requires the hero container's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeroShotContainer.getLayoutParams();
        lp.height = heroViewHeight;
        mHeroShotContainer.setLayoutParams(lp);
        mHeroShotContainer.setBackgroundColor(UIUtils.getPrimaryColor(getActivity()));
    }

    private void initProfile(ProfileV2ViewModel profileV2ViewModel) {
        // The adapter is built once per view. Later loads push the new model into the existing
        // pages instead.
        if (mUserPagerAdapter == null || mUserViewPager.getAdapter() == null) {
            // Keeps up to two pages on each side of the shown one alive, so scroll syncing and tab
            // tracking can reach their helpers.
            mUserViewPager.setOffscreenPageLimit(2);
            mUserPagerAdapter = new ProfileV2PagerAdapter(
                    getChildFragmentManager(), ProfileV2Fragment.this, getActivity(), profileV2ViewModel);
            mUserViewPager.setAdapter(mUserPagerAdapter);
            mPagerSlidingTabStrip.setViewPager(mUserViewPager);
            mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    trackTab(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // tracking, since the selected main tab delivers no callback, set view manually
            if (shouldTrackInitialTab) {
                trackTab(0);
                shouldTrackInitialTab = false;
            }
        } else {
            mUserPagerAdapter.updateData(profileV2ViewModel);
        }
    }

    private void trackTab(int pos) {
        // For a page whose helper has not registered yet the helper is null, and nothing is
        // tracked for it.
        final StickyFragmentHelper stickyHelper = mUserPagerAdapter.getRegisteredStickyFragmentHelper(pos);
        if (stickyHelper != null)
            stickyHelper.trackStickyTabFragment(mUserId);
    }

    /**
     * this method is to make sync all the scrollings of the pages with the position of the Indicator
     *
     * @param offsetY          current scrolling position
     * @param ignoreCurrentPage true if offsetY was retrieved from current page
     */
    private void updateScrollPosition(float offsetY, boolean ignoreCurrentPage) {
        // The indicator is moved first. Pages are then synced to getCurrentIndicatorScroll()
        // rather than to offsetY, so every page follows the indicator's own position.
        mStickyTabsIndicator.moveToYCoordinate(offsetY);
        mCurrentScrollPosition = offsetY;

        // update all pages scroll position according to one
        if (mUserPagerAdapter != null && mUserViewPager != null) {
            int pages = mUserPagerAdapter.getCount();
            for (int i = 0; i < pages; i++) {
                // With three pages, page 1 shown and ignoreCurrentPage true, only pages 0 and 2
                // are synced; with false, all three are.
                if ((i != mUserViewPager.getCurrentItem()) || !ignoreCurrentPage) {
                    StickyFragmentHelper stickyHelper = mUserPagerAdapter.getRegisteredStickyFragmentHelper(i);
                    if (stickyHelper != null) {
                        stickyHelper.syncScroll(mStickyTabsIndicator.getCurrentIndicatorScroll());
                    }
                }
            }
        }
        updateToolbarImageVisibility();
    }

    private void updateToolbarImageVisibility() {
        // Which way the image goes depends on whether the hero image is visible, not on the scroll
        // offset itself.
        if (mHeroShotContainer.isHeroShotImageVisible()) {
            hideToolbarUserImg();
        } else {
            showToolbarUserImg();
        }
    }

    // analytics
    private void trackFollowButtonTap() {
        // mIsFollowing has already been flipped when this runs, so ToggledTo records the state the
        // tap switched to.
        MetricBuilder.create().setMetricType("action")
                .addMetadata("View", "profile")
                .addMetadata("UserId", mUserId)
                .addMetadata("ToggledTo", mIsFollowing ? "on" : "off")
                .setIdentifier("followButton")
                .track();
    }


    // Retrieve badges of user
    private void getAcquiredBadgesFromServer() {
        final NetworkRequestCallBack<List<Badge>> networkResponse = new NetworkRequestCallBack<List<Badge>>() {

            @Override
            protected void handleResponse(ApiResponse<List<Badge>> response) {
                // A response that arrives after the fragment has left a valid state is ignored.
                // Otherwise the profile is reloaded so that the model picks up the badges.
                if (UIUtils.isFragmentInValidState(ProfileV2Fragment.this)) {
                    mAcquiredBadges = response.getValue();
                    loadUserData();
                }
            }
        };
        ServerApi.getStickers(mUserId, networkResponse);
    }

    /**
     * Declared static, so it keeps no reference to the fragment.
     */
    private static class UserApiCallback implements SyncStatusUpdaterFragment.OnFinishedCallback {

        @Override
        public void onSuccess(Bundle resultData) {
        }

        @Override
        public void onError(Bundle resultData) {

        }

        @Override
        public void onRunning() {

        }
    }
}
