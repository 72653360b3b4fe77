/*
 * Shows one agenda item as a set of tabbed pages. The item id from the arguments drives an
 * AgendaLoader. When the loader delivers a usable result, a posted task sets the title, builds the
 * about, activity, poll and messaging child fragments, and hands them to a
 * SessionDetailsViewPagerAdapter. A page listener on the pager pauses the messaging page when the
 * user leaves it and tracks a view when the user enters it. The activity fragment is kept so its
 * data listener, which points at the about fragment, can be cleared when this fragment is
 * destroyed.
 */
package me.welretor.ui.agenda.details;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.channels.SessionMessagingFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CustomViewPager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A fragment showing a session's details in tabs.
 */
public class SessionDetailsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<AgendaDTO> {

    /**
     * Loader id passed to restartLoader. onCreateLoader ignores the id it is given and always
     * builds the agenda loader.
     */
    private static final int SESSION_DETAILS_LOADER_ID = 101;
    private CustomViewPager mViewPager;
    /**
     * Created on the thread that constructs the fragment, normally the main thread. onLoadFinished
     * posts the pager setup through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Assigned only inside the posted setup. It stays null, and onDestroy skips it, if the
     * fragment is destroyed before the load completes.
     */
    private SessionActivityFragment mSessionActivityFragment;
    private SessionDetailsViewPagerAdapter mSpeakerPagerAdapter;
    TabLayout mTabLayout;
    private String mItemId;

    /**
     * Host activity saved in onAttach and used for the loader, the toast and the colour lookup.
     */
    private Context mContext;

    /**
     * Return an instance of this fragment with proper arguments
     *
     * @param itemId
     * @param activityId
     * @return new instance of the fragment
     */
    public static SessionDetailsFragment createInstance(String itemId,
                                                        String activityId) {
        SessionDetailsFragment sessionDetailFragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        // Stores the raw item id under this key, whereas SessionActivityFragment stores an item
        // URI under the same key.
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        sessionDetailFragment.setArguments(args);
        return sessionDetailFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments built by createInstance. Without them getArguments returns null and
        // this line throws.
        mItemId = getArguments().getString("ARGS");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.session_fragment_view,
                container, false);
        mViewPager = (CustomViewPager) root.findViewById(R.id.session_view_pager);

        // The title stays blank until onLoadFinished sets the loaded item's name.
        setFlockActionBarTitle("");

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Page that was showing before the latest selection. It starts at 0, the about page.
            private int currentPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no-op
            }

            @Override
            public void onPageSelected(int position) {
                // Release resources if we're leaving currentPosition
                if (SessionDetailsViewPagerAdapter.sessionChannelEnabled() && currentPosition == SessionDetailsViewPagerAdapter.SESSION_CHANNEL_FRAGMENT_POSITION) {
                    // This runs only when channels are enabled and the page being left is position
                    // 1. The fragment the adapter returns there must implement
                    // FragmentLifecycleListener, or this cast fails.
                    FragmentLifecycleListener fragment = (FragmentLifecycleListener) mSpeakerPagerAdapter.getItem(currentPosition);
                    if (fragment != null) {
                        fragment.onPauseFragment();
                    }
                }

                // Entering position 1 with channels on records a view on the messaging fragment.
                // Selecting positions 0 or 2 triggers neither call.
                if (SessionDetailsViewPagerAdapter.sessionChannelEnabled() && position == SessionDetailsViewPagerAdapter.SESSION_CHANNEL_FRAGMENT_POSITION) {
                    SessionMessagingFragment fragment = (SessionMessagingFragment) mSpeakerPagerAdapter.getItem(position);
                    if (fragment != null) {
                        // user scrolled to the Session Channel. Track an analytic event
                        fragment.trackRoomViewing();
                    }
                }
                // Update the current showing position
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no-op
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier result for id 101, so the item is loaded again each
        // time the activity is created.
        getLoaderManager().restartLoader(SESSION_DETAILS_LOADER_ID, null,
                this);
        int primaryColor = UIUtils.getPrimaryColor(mContext);
        // The tab layout is looked up in the host activity's view, not in this fragment's root.
        // The host layout must contain tab_layout, or the next line throws.
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        mTabLayout.setBackgroundResource(R.color.background_color);
        mTabLayout.setTabTextColors(primaryColor, primaryColor);
        UIUtils.setupTabSelectorColor(mTabLayout, primaryColor);
    }

    @Override
    public Loader<AgendaDTO> onCreateLoader(int id, Bundle args) {
        // mItemId, read in onCreate, is turned into the item URI. The args bundle is not
        // consulted.
        Uri agendaDetailsUri = ItemTable.buildItemUri(mItemId);
        return new AgendaLoader(mContext, agendaDetailsUri);
    }

    /**
     * Unregister the activity data loaded listener to avoid leaks after the
     * Sessionfragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This field is null when the load never finished or when the posted setup returned early.
        if (mSessionActivityFragment != null) {
            mSessionActivityFragment.setActivityDataLoadedListener(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<AgendaDTO> loader, final AgendaDTO data) {
        // A null result or status 3 changes nothing. Status 2 shows a toast. Any other status
        // builds the pager.
        if (data != null && data.getQueryStatus() != 3) {
            if (data.getQueryStatus() == 2) {
                Toast.makeText(mContext,
                        "Unable to retrieve data for this item",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Items with a parent id get a fixed view: swiping is turned off here, and the
                // tabs are hidden later in the posted setup.
                if (StringUtils.isNotEmpty(data.getItem().getParentItemId())) {
                    mViewPager.setSwipeEnabled(false);
                }

                // The setup runs as a later message on the main thread rather than inside the
                // loader callback, where Android does not allow the fragment transactions that a
                // FragmentPagerAdapter performs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // this fragment can be backgrounded before this queued message is handled, when that happens, abort this handler
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        setFlockActionBarTitle(data.getItem().getName());

                        final SessionAboutFragment sessionAboutFragment = SessionAboutFragment
                                .createInstance(data);

                        // This must be created before initializeSessionDetailsPageAdapter runs,
                        // because that method passes this field to the adapter when channels are
                        // off.
                        mSessionActivityFragment = SessionActivityFragment
                                .newInstance(mItemId, data.getItem().getName());
                        // Showups loaded by the activity fragment are delivered to the about
                        // fragment through this listener.
                        mSessionActivityFragment
                                .setActivityDataLoadedListener(sessionAboutFragment);

                        initializeSessionDetailsPageAdapter(sessionAboutFragment,data);
                        mViewPager.setAdapter(mSpeakerPagerAdapter);

                        // Uses the same parent test as above. Child items hide the tabs; other
                        // items link the tabs to the pager, so the tab titles come from
                        // getPageTitle.
                        if (!StringUtils.isEmpty(data.getItem().getParentItemId())) {
                            mTabLayout.setVisibility(View.GONE);
                        } else {
                            mTabLayout.setupWithViewPager(mViewPager);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<AgendaDTO> loader) {
    }

    /**
     * With channels enabled the pages are about, messaging and polls; with channels disabled they
     * are about, activity and polls. The two constructors take the fragments in different orders,
     * and hasPolls decides whether the third page is counted.
     */
    private void initializeSessionDetailsPageAdapter(SessionAboutFragment sessionAboutFragment, AgendaDTO data){
        if(SessionDetailsViewPagerAdapter.sessionChannelEnabled()) {
            mSpeakerPagerAdapter = new SessionDetailsViewPagerAdapter(getChildFragmentManager(),
                    sessionAboutFragment,
                    SessionPollListFragment.createInstance(mItemId),
                    SessionMessagingFragment.newInstance(mItemId),
                    data.hasPolls());
        } else {
            mSpeakerPagerAdapter = new SessionDetailsViewPagerAdapter(getChildFragmentManager(),
                    sessionAboutFragment,
                    mSessionActivityFragment,
                    SessionPollListFragment.createInstance(mItemId),
                    data.hasPolls());
        }
    }
}
