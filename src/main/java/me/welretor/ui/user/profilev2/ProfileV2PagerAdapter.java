/*
 * Serves three fixed profile pages to a ViewPager and tracks the live ones by position. getItem
 * creates a page from the current model only when the fragment manager has none. instantiateItem
 * covers both new and restored pages: it hands each one the shared scroll listener and records it.
 * destroyItem forgets the page. updateData swaps the model and pushes it to the recorded pages.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * The profile's tabs: about, networking and activity. Every tab reports its scrolling to the
 * profile screen, and the tabs that show the view model get each newer one.
 */
public class ProfileV2PagerAdapter extends FragmentPagerAdapter {

    /**
     * Positions shared by getItem and getPageTitle; any other position falls through to the about
     * page.
     */
    private static final int ABOUT_POSITION = 0;
    private static final int NETWORKING_POSITION = 1;
    private static final int ACTIVITY_POSITION = 2;
    private static final int PAGE_COUNT = 3;

    private final StickyScrollListener mScrollListener;
    private final Context mContext;
    /**
     * Replaced by updateData, so pages created later by getItem start from the newest model.
     */
    private ProfileV2ViewModel mProfileV2ViewModel;
    /**
     * Holds each page from instantiateItem until destroyItem, keyed by its position.
     */
    private final SparseArray<StickyFragmentHelper> mRegisteredFragments = new SparseArray<>();

    public ProfileV2PagerAdapter(FragmentManager fragmentManager, StickyScrollListener scrollListener, Context context, ProfileV2ViewModel profileV2ViewModel) {
        super(fragmentManager);
        mScrollListener = scrollListener;
        mContext = context;
        mProfileV2ViewModel = profileV2ViewModel;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case NETWORKING_POSITION:
                return ProfileV2NetworkingFragment.createInstance(mProfileV2ViewModel);
            case ACTIVITY_POSITION:
                // This page gets only the user id, not the model.
                return ProfileV2ActivityFeedFragment.createInstance(mProfileV2ViewModel.userId);
            default:
                return ProfileV2AboutFragment.createInstance(mProfileV2ViewModel);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page restored by the fragment manager does not come through getItem, so the listener
        // is handed to every page here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Each page class must implement StickyFragmentHelper, or this cast throws
        // ClassCastException.
        StickyFragmentHelper stickyFragmentHelper = (StickyFragmentHelper) fragment;
        stickyFragmentHelper.setFragmentScrollListener(mScrollListener);
        mRegisteredFragments.put(position, stickyFragmentHelper);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // From here on getRegisteredStickyFragmentHelper returns null for this position.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null for a position whose page is not currently instantiated.
     */
    public StickyFragmentHelper getRegisteredStickyFragmentHelper(int position) {
        return mRegisteredFragments.get(position);
    }

    /**
     * Pages whose views exist are redrawn; the others read the model when they are created.
     */
    public void updateData(ProfileV2ViewModel profileV2ViewModel) {
        // Stored first so that pages getItem creates later also receive the new model.
        mProfileV2ViewModel = profileV2ViewModel;
        for (int i = 0; i < mRegisteredFragments.size(); i++) {
            StickyFragmentHelper page = mRegisteredFragments.valueAt(i);
            if (page instanceof BaseProfileV2Fragment) {
                BaseProfileV2Fragment fragment = (BaseProfileV2Fragment) page;
                // A page with a view redraws from the new model right away.
                if (fragment.getView() != null) {
                    fragment.updateData(profileV2ViewModel);
                } else if (fragment.getArguments() != null) {
                    // Writes into the existing bundle, since setArguments is not allowed on a
                    // fragment that is already active.
                    fragment.getArguments().putSerializable("ARGS", profileV2ViewModel);
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case NETWORKING_POSITION:
                return mContext.getString(R.string.Networking);
            case ACTIVITY_POSITION:
                return mContext.getString(R.string.activity);
            default:
                return mContext.getString(R.string.about);
        }
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the three positions.
        return PAGE_COUNT;
    }
}
