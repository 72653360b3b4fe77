/*
 * Supplies the speaker screen's single pager page, a SpeakerSessionsFragment built from the shared
 * SpeakerViewModel, and keeps a map from position to each page currently instantiated. Every
 * instantiated page gets the sticky scroll listener, and the map lets the screen reach a live
 * page, for example to sync its scroll.
 */
package me.welretor.ui.speaker.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * Pages of the speaker screen: the speaker's sessions.
 */
public class SpeakerDetailsPagerAdapter extends FragmentPagerAdapter {

    private final StickyScrollListener mScrollListener;
    private final SpeakerViewModel mSpeakerViewModel;
    /**
     * Holds a page only between instantiateItem and destroyItem.
     */
    private final SparseArray<SpeakerBaseFragment> mRegisteredFragments = new SparseArray<>();

    public SpeakerDetailsPagerAdapter(FragmentManager fragmentManager, StickyScrollListener scrollListener, SpeakerViewModel speakerViewModel) {
        super(fragmentManager);
        mScrollListener = scrollListener;
        mSpeakerViewModel = speakerViewModel;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored because getCount is 1; each call builds a new fragment from the
        // same view model.
        return SpeakerSessionsFragment.newInstance(mSpeakerViewModel);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page restored by the fragment manager is not created through getItem, so the listener
        // is handed to every page here, before its view exists.
        SpeakerBaseFragment fragment = (SpeakerBaseFragment) super.instantiateItem(container, position);
        fragment.setFragmentScrollListener(mScrollListener);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before the page is torn down, so getRegisteredFragment never hands
        // out a destroyed page.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public SpeakerBaseFragment getRegisteredFragment(int position) {
        // Returns null for a position that is not instantiated, so callers must check the result.
        return mRegisteredFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return WelreTorApplication.getInstance().getString(R.string.sessions);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
