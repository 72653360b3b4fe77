/*
 * Hosts a ViewPager with a tab strip whose pages come from the subclass's getTabsForPager, each
 * page being a fragment class paired with its argument bundle. onCreateView builds the nested
 * PagerAdapter on the child fragment manager and hands it to the pager. It also registers the
 * adapter with the tab strip as the page change listener, which keeps the selected index in
 * mSelectedFragmentPosition. onDestroy hides the pager and removes page fragments by the tags the
 * pager adapter uses.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public abstract class BaseTabsFragment extends BaseFragment {

	/** Tag under which FragmentPagerAdapter stores the page fragment at the given index. */
	public static String makeFragmentName(int index) {
		// For example, index 1 gives "android:switcher:" followed by the pager id and ":1".
		return "android:switcher:" + R.id.pager + ":" + index;
	}

	/**
	 * Key in each tab's bundle whose string is shown as that tab's title.
	 */
	public static final String TAB_TITLE = "tabTitle";

	private MenuInflater mMenuInflater;

	private Menu mMenu;

    private ViewPager mViewPager;

	private PagerSlidingTabStrip mPageIndicator;

	private PagerAdapter mTabsAdapter;

	private List<Pair<Class<?>, Bundle>> mTabs;

	private int mSelectedFragmentPosition;

	public abstract List<Pair<Class<?>, Bundle>> getTabsForPager();

	public void hideViewPager() {
		if (mViewPager != null) {
			mViewPager.setVisibility(View.GONE);
			mViewPager.removeAllViews();
			// Only the tags for indices 0 and 1 are looked up, whatever the number of tabs.
			for (int i = 0; i < 2; i++) {
				Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(i));
				if (fragment != null) {
					getFragmentManager().beginTransaction().remove(fragment).commit();
				}
			}
		}
	}

	public PagerAdapter getmTabsAdapter() {
		return mTabsAdapter;
	}

	public void setmTabsAdapter(PagerAdapter mTabsAdapter) {
		this.mTabsAdapter = mTabsAdapter;
	}

	public void switchToPage(int fragmentPageId) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(fragmentPageId);
		}
	}

	public int getSelectedFragmentPosition() {
		return mSelectedFragmentPosition;
	}

	public void setSelectedFragmentPosition(int mSelectedFragmentPosition) {
		this.mSelectedFragmentPosition = mSelectedFragmentPosition;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// getTabsForPager is called again in onCreateView, and the adapter uses that second list
		// rather than mTabs.
		mTabs = getTabsForPager();

		setSelectedFragmentPosition(0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View extendedView = inflater.inflate(R.layout.fragment_singlepane_empty, container, false);
        mViewPager = (ViewPager) extendedView.findViewById(R.id.pager);
		mViewPager.setVisibility(View.VISIBLE);
		// Built on the child fragment manager, so the page fragments are nested inside this
		// fragment.
		setmTabsAdapter(new PagerAdapter(getChildFragmentManager(), getActivity(), getTabsForPager()));
		mViewPager.setAdapter(getmTabsAdapter());

		mPageIndicator = (PagerSlidingTabStrip) extendedView.findViewById(R.id.pager_indicator);
		mPageIndicator.setVisibility(View.VISIBLE);
		mPageIndicator.setViewPager(mViewPager);
		// The adapter doubles as the page listener, so swiping or tapping a tab updates the
		// selected position.
		mPageIndicator.setOnPageChangeListener(getmTabsAdapter());
		mPageIndicator.setThemeColor(UIUtils.getPrimaryColor(getActivity()));
		return extendedView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideViewPager();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private final Context mContext;
		private List<Pair<Class<?>, Bundle>> mTabs;

		public PagerAdapter(FragmentManager fm, FragmentActivity activity, List<Pair<Class<?>, Bundle>> pages) {
			super(fm);
			mContext = activity;
			mTabs = pages;
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
            // The bundle becomes the new fragment's arguments; FragmentPagerAdapter calls this
            // only when no fragment exists yet under the page's tag.
            return Fragment.instantiate(mContext, mTabs.get(position).first.getName(), mTabs.get(position).second);
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Each tab's bundle must be non-null; a bundle without TAB_TITLE gives a null title.
			return mTabs.get(position).second.getString(TAB_TITLE);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// The menu is rebuilt only when both mMenu and mMenuInflater have been set.
			setSelectedFragmentPosition(position);
			if (mMenu != null && mMenuInflater != null) {
				onCreateOptionsMenu(mMenu, mMenuInflater);
			}

		}
	}

}
