/*
 * Supplies the session detail pages to a ViewPager. Position 0 is the about page, position 1 is
 * either the messaging or the activity fragment, and position 2 is polls. Each constructor fills
 * only one of the two middle fields. getItem and getPageTitle recheck sessionChannelEnabled on
 * every call to decide which middle page to use.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.ui.channels.SessionMessagingFragment;
import me.welretor.util.CloudConfigFileManager;

/**
 * ViewPagerAdapter for the session details view pager
 */
public class SessionDetailsViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Position of the middle page. The session details fragment's page listener compares the
     * selected page against this value.
     */
    public static final int SESSION_CHANNEL_FRAGMENT_POSITION = 1;
    private final SessionAboutFragment mSessionAboutFragment;
    private final SessionPollListFragment mSessionPollsFragment;
    private static final int MAX_FRAGMENT_COUNT = 3;
    private final boolean mHasPolls;
    /**
     * Fragments keyed by position, as returned by the fragment manager in instantiateItem.
     */
    SparseArray<Fragment> registeredFragment = new SparseArray<>(MAX_FRAGMENT_COUNT);
    private SessionActivityFragment mSessionActivityFragment = null;
    private SessionMessagingFragment mSessionMessagingFragment = null;


    public SessionDetailsViewPagerAdapter(FragmentManager fragmentManager, SessionAboutFragment aboutFragment,
                                          SessionActivityFragment activityFragment, SessionPollListFragment pollsFragment, boolean hasPolls) {
        super(fragmentManager);

        this.mSessionAboutFragment = aboutFragment;
        this.mSessionActivityFragment = activityFragment;
        this.mSessionPollsFragment = pollsFragment;
        this.mHasPolls = hasPolls;
    }

    public SessionDetailsViewPagerAdapter(FragmentManager fragmentManager, SessionAboutFragment aboutFragment,
                                          SessionPollListFragment pollsFragment, SessionMessagingFragment messagingFragment, boolean hasPolls) {
        super(fragmentManager);

        this.mSessionAboutFragment = aboutFragment;
        this.mSessionPollsFragment = pollsFragment;
        this.mSessionMessagingFragment = messagingFragment;
        this.mHasPolls = hasPolls;
    }

    public static boolean sessionChannelEnabled() {
        Context context = WelreTorApplication.getInstance().getApplicationContext();
        // True only when both the identity service and the session channels cloud setting are
        // enabled. The value is read fresh on each call.
        return Utils.isIdentityServiceEnabled(context) && CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.SESSION_CHANNELS_ENABLED);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return mSessionAboutFragment;
            // If the middle fragment for the current setting is null, nothing is returned here.
            // Control falls through to case 2 and the polls fragment is returned.
            case 1:
                if(sessionChannelEnabled()) {
                    if (mSessionMessagingFragment != null) {
                        return mSessionMessagingFragment;
                    }
                } else if (mSessionActivityFragment != null) {
                    return mSessionActivityFragment;
                }
            case 2:
                return mSessionPollsFragment;
            // Any other position, including negative ones, maps to the about fragment.
            default:
                return mSessionAboutFragment;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        // The superclass may reuse a fragment already attached under this position's tag instead
        // of calling getItem. The stored value is therefore the fragment actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragment.put(position,fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = WelreTorApplication.getInstance().getString(R.string.about);
                break;
            case 1:
                if (sessionChannelEnabled()) {
                    title = WelreTorApplication.getInstance().getString(R.string.channel);
                } else {
                    title = WelreTorApplication.getInstance().getString(R.string.activity);
                }
                break;
            case 2:
                title = WelreTorApplication.getInstance().getString(R.string.polls);
                break;
            default:
                title = WelreTorApplication.getInstance().getString(R.string.about);
        }
        return title;
    }

    @Override
    public int getCount() {
        // Three pages when the item has polls, otherwise two, so position 2 is never reached when
        // hasPolls is false.
        return mHasPolls ? MAX_FRAGMENT_COUNT : MAX_FRAGMENT_COUNT - 1;
    }
}
