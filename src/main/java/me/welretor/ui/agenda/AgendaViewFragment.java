/*
 * Shows an agenda as swipeable pages, one per calendar day, with a title indicator, a button that
 * jumps to today, a filter menu and, when enabled, a slide-up panel holding a personal agenda
 * list. Loaders drive the screen. On resume the micro-session count loader runs first, or the days
 * loader runs directly when a parent id is set. Its result sets hasMicroSessions and then restarts
 * the days loader, whose epoch values become distinct day strings. A new pager adapter is built
 * only when those strings change. A separate filter-status loader toggles the filter menu and the
 * subtitle. A content observer, registered from onResume to onPause, restarts this chain when
 * agenda data changes, and a result receiver drives the refresh spinner and the network error
 * frame.
 */
package me.welretor.ui.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.ReceiverImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.DDParentContainer;
import me.welretor.ui.DDToolbar;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.LogUtils;
import me.welretor.views.MyAgendaSlidingUpPanelView;
import me.welretor.views.TitlePageIndicator;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One onCreateLoader/onLoadFinished pair serves all three loaders and branches on the loader id.
 */
public class AgendaViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String PARENT_ID = "parent_id";
    private static final String IS_FILTERED = "%d as isFilters";
    private static final String HAS_FILTERS = "%d as hasFilters";
    /**
     * Loader ids only need to be distinct from each other within this fragment's LoaderManager.
     */
    private static final int DAYS_LOADER_ID = 123;
    private static final int HAS_MICROSESSIONS_LOADER_ID = 144;
    private static final int AGENDA_FILTER_STATUS_LOADER_ID = 124;
    private static final String TAG = LogUtils.getTag(AgendaViewFragment.class);
    /**
     * Request code under which the filter dialog is set as targeting this fragment.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Set by the micro-session loader just before it restarts the days loader, and passed to each
     * day page when the adapter first creates it. Pages already cached in the current adapter keep
     * the value they were created with.
     */
    private boolean hasMicroSessions;

    /**
     * The index constants must follow PROJECTION order: HAS_FILTERS is column 0 and IS_FILTERED is
     * column 1.
     */
    public interface IFilterStatusQuery {
        int HAS_FILTERS_INDEX = 0;
        int IS_FILTERED_INDEX = 1;

        String[] PROJECTION = {
                HAS_FILTERS,
                IS_FILTERED,
        };
    }

    @InjectView(R.id.agenda_now_button)
    AgendaNowButton mNowButton;

    @InjectView(R.id.pager_indicator)
    TitlePageIndicator mPageIndicator;

    @InjectView(R.id.pager)
    ViewPager mViewPager;

    @InjectView(R.id.loading_agenda_progressBar)
    ProgressBar mLoadingIndicator;

    @InjectView(R.id.loading_agenda_empty)
    TextView mEmptyView;

    @InjectView(R.id.sliding_layout)
    MyAgendaSlidingUpPanelView mSlidingUpPanelView;

    @InjectView(R.id.panel_header)
    View mDragPanel;

    @InjectView(R.id.my_agenda_textView)
    TextView myAgendaTextView;

    @InjectView(R.id.agenda_container)
    View mAgendaContainer;

    DDParentContainer mDDParentContainer;
    /**
     * Top padding applied to the agenda container in onResume. It comes from the toolbar, or from
     * the theme's actionBarSize when a parent id is set.
     */
    private int mToolBarHeight;
    protected String mListId;

    /**
     * Decides whether onCreateOptionsMenu inflates the filter menu. A change in its value triggers
     * a menu rebuild.
     */
    protected boolean mFiltersExist = false;


    /**
     * Read by setFilterSubtitle to choose between the "filtering on" subtitle and no subtitle.
     */
    private boolean mIsCurrentlyFiltering = false;
    /**
     * Written by the result receiver and read in onPrepareOptionsMenu to swap the refresh item's
     * action view.
     */
    private boolean mSyncing = false;
    private ContentObserver mContentObserver;
    /**
     * The day list currently bound to the pager. It is null until the first days load and is
     * compared against new loads to skip rebuilding the adapter.
     */
    private List<String> mDays;
    /**
     * Kept so the previous listener can be removed before a new one is added. Otherwise listeners
     * holding older day lists would stack up.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private String mParentId;

    private String mEventTimeZone;

    /**
     * Ensures the personal agenda list fragment is added only on the first expansion of the panel.
     */
    private boolean isMyAgendaInflated;
    /**
     * While true, back presses are reported as handled without any action.
     */
    private boolean mShowcaseVisible = false;
    private static final String AGENDA_SHOWCASE_VIEW = "agenda_showcase";
    /**
     * Read once, when the instance is created, so a showcase marked during this instance's
     * onActivityCreated only affects later instances.
     */
    private boolean isShowCaseAlreadyShown = StateManager.getIsShowCaseShown(WelreTorApplication.getInstance(), AGENDA_SHOWCASE_VIEW);

    /**
     * Stores the list id under "ARGS" and the title under "TITLE". With no parent id, mParentId
     * stays null and the micro-session loader path is used.
     */
    public static AgendaViewFragment createInstance(String id, String title) {
        AgendaViewFragment vf = new AgendaViewFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", id);
        args.putString("TITLE", title);
        vf.setArguments(args);
        return vf;
    }

    /**
     * A non-empty parent id makes onCreateView use the theme's action bar height. Any non-null
     * parent id also makes restartMicroSessionCountLoader go straight to the days loader.
     */
    public static AgendaViewFragment createInstance(String id, String title, String parent_id) {
        AgendaViewFragment vf = new AgendaViewFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", id);
        args.putString("TITLE", title);
        args.putString(PARENT_ID, parent_id);

        vf.setArguments(args);
        return vf;
    }

    /**
     * Created in onCreate and detached in onDestroy through clearReceiver.
     */
    private CResultReceiver mReceiver;
    private NoNetworkConnectionFragment mNetworkErrorFragment;
    /**
     * Called after each filter-status load and each menu creation, so the subtitle follows
     * mIsCurrentlyFiltering.
     */
    public void setFilterSubtitle(){
        if (mIsCurrentlyFiltering){
            getFlockActionBar().setSubtitle(R.string.filtering_on);
        } else {
            getFlockActionBar().setSubtitle(null);
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Handler is bound to the thread running onCreate, which is the main thread, so
        // receiver callbacks arrive on the UI thread.
        mReceiver = new CResultReceiver(new Handler());
        mReceiver.setReceiver(new ReceiverImpl(getActivity()) {
            @Override
            protected void updateRefreshIconStatus(boolean syncing) {
                mSyncing = syncing;
                if(isAdded()){
                getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void updateCustomEmptyView(Fragment fragment, boolean isSyncing) {
            }

            @Override
            protected void showNetworkErrorFrame(){
                // The error fragment is created in onCreateView, so calls made before that are
                // ignored.
                if (mNetworkErrorFragment!=null){
                    mNetworkErrorFragment.showNoNetworkErrorFrame();
                }
            }

            @Override
            protected void hideNetworkErrorFrame(){
                if (mNetworkErrorFragment!=null){
                    mNetworkErrorFragment.hideNoNetworkErrorFrame();
                }
            }
        });

        Bundle args = getArguments();
        mListId = args.getString("ARGS");
        // Posting to the main looper means loader restarts triggered by data changes run on the UI
        // thread.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                // Forwards to the two-argument form so both delivery paths restart the loaders.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                restartMicroSessionCountLoader();
            }
        };
        mParentId = args.getString(PARENT_ID);
        // Without a list id no loader URI can be built, so the user sees a toast and the host
        // activity finishes.
        if (mListId == null) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_,
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // When no event config is available, mEventTimeZone stays null and day strings are
        // formatted in the device's default time zone.
        Admin config = CloudConfigFileManager.getEventConfig(getActivity());
        if (config != null) {
            mEventTimeZone = config.getTimeZone();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (refresh != null) {
            if (mSyncing) {
                refresh.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.agenda_fragment_pager, container, false);
        ButterKnife.inject(this, v);
        // Panel setup uses the injected views, so it must come after ButterKnife.inject.
        initializeMyAgendaSlidingPanel(v);
        mPageIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.TRIANGLE);
        mPageIndicator.setFooterColor(UIUtils.getPrimaryColor(getActivity()));
        mPageIndicator.setTextColor(UIUtils.getPrimaryColor(getActivity()));
        mPageIndicator.setSelectedColor(UIUtils.getPrimaryColor(getActivity()));
        // The spinner stays visible until the first days load hides it.
        mLoadingIndicator.setVisibility(View.VISIBLE);
        mNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // mDays is null before the first days load, so the button does nothing until then.
                if (mDays != null) {
                    autoScrollToCurrentDay(mDays);
                }
            }
        });
        String title = getArguments().getString("TITLE");
        String emptyText = getString(R.string.nothing_here_);
        // For example, the title "Sessions" turns the empty text into the "no" string, a space,
        // then "Sessions".
        if (title != null) {
            setFlockActionBarTitle(title);
            emptyText = getString(R.string.no) + " " + title;
        }
        mEmptyView.setText(emptyText);
        mEmptyView.setVisibility(View.GONE);
        // A new error fragment replaces the frame content each time the view is created, and the
        // receiver's error callbacks go to this latest instance.
        mNetworkErrorFragment = new NoNetworkConnectionFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.no_network_error_frame, mNetworkErrorFragment).commit();

        mDDParentContainer = (DDParentContainer) getActivity().findViewById(R.id.parent_container);
        DDToolbar ddToolbar = (DDToolbar) getActivity().findViewById(R.id.toolbar);
        // Default top padding. It is overwritten by the theme's actionBarSize when the parent id
        // is non-empty.
        mToolBarHeight = ddToolbar.getToolbarHeight();
        if (StringUtils.isNotEmpty(mParentId)) {
            getActionBarHeight();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting instead of initialising makes each return to the screen reload the data. The
        // micro-session count is loaded first and then chains into the days loader.
        restartMicroSessionCountLoader();
        getLoaderManager().restartLoader(AGENDA_FILTER_STATUS_LOADER_ID, null, this);
        // Registration happens only when there is a list id, because the observed URI is built
        // from it. onPause unregisters it.
        if (StringUtils.isNotEmpty(mListId)) {
            getActivity().getContentResolver().registerContentObserver(ItemTable.buildAgendaUri
                    (mListId, null, null), false, mContentObserver);
        }

        // These padding changes are reversed in onStop.
        mDDParentContainer.removeContentFramePadding();
        mDDParentContainer.setSideNavigationContainerPadding();
        mAgendaContainer.setPadding(0, mToolBarHeight, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * Maps each loader id to its query URI. Unknown ids get null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        if (id == DAYS_LOADER_ID) {
            // The single "Days" column is read as column 0 in onLoadFinished and treated as epoch
            // milliseconds.
            return new CursorLoader(getActivity(), ItemTable.buildDaysInAgendaUri(mListId, mParentId), new String[]{"Days"}, null, null, null);
        } else if (id == AGENDA_FILTER_STATUS_LOADER_ID) {
            return new CursorLoader(getActivity(), ItemTable.buildAgendaFilterStatusUri(mListId),
                    IFilterStatusQuery.PROJECTION, null, null, null);
        } else if (id == HAS_MICROSESSIONS_LOADER_ID) {
            return new CursorLoader(getActivity(), ItemTable.buildHasMicroSessionUri(mListId), null, null, null, null);
        }

        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoaderHolder, Cursor data) {
        // A null cursor is ignored for all loaders.
        if (data != null) {
            if (cursorLoaderHolder.getId() == DAYS_LOADER_ID) {
                List<Long> daysEpoch = new ArrayList<Long>();
                // A fresh cursor starts before the first row, so moveToNext visits every row.
                while (data.moveToNext()) {
                    daysEpoch.add(data.getLong(0));
                }

                final List<String> days = getDaysListFromDates(daysEpoch);
                mLoadingIndicator.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                // List.equals compares the strings in order. An unchanged list keeps the current
                // adapter and page, while the first load always builds one because mDays is null.
                if (!days.equals(mDays)) {

                    mViewPager.setVisibility(View.VISIBLE);
                    mPageIndicator.setVisibility(View.VISIBLE);
                    // A fresh adapter per day list drops the page fragments cached for the old
                    // list. The child fragment manager is used because the pages are nested in
                    // this fragment.
                    mViewPager.setAdapter(new AgendaViewPagerAdapter(getChildFragmentManager(), days));

                    if (mPageChangeListener != null) {
                        mViewPager.removeOnPageChangeListener(mPageChangeListener);
                    }
                    mPageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Reports the list and the new position to the now button, then tells
                            // the page now shown that a horizontal swipe happened. instantiateItem
                            // returns the page the adapter already holds for that position.
                            mNowButton.setDifferentDayData(days, position);
                            int index = mViewPager.getCurrentItem();
                            AgendaViewPagerAdapter adapter = (AgendaViewPagerAdapter) mViewPager.getAdapter();
                            NestedAgendaListFragment nestedAgendaListFragment = (NestedAgendaListFragment) adapter.instantiateItem(mViewPager, index);
                            nestedAgendaListFragment.onHorizontalScroll();

                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    };
                    mViewPager.addOnPageChangeListener(mPageChangeListener);

                    mPageIndicator.setViewPager(mViewPager);
                    mPageIndicator.notifyDataSetChanged();
                    // Selects the page closest to today and scrolls its list to the current time.
                    autoScrollToCurrentDay(days);
                    mDays = days;
                }
                // getDaysListFromDates always returns a list, so in practice only the empty case
                // applies: the pager has no pages and the empty text is shown.
                if (days == null || days.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);

                }
            } else if (cursorLoaderHolder.getId() == AGENDA_FILTER_STATUS_LOADER_ID) {
                // Only the first row is read. Any value above zero counts as true.
                if (data.moveToFirst()) {
                    boolean hasFilter = (data.getInt(IFilterStatusQuery.HAS_FILTERS_INDEX) > 0) ? true : false;
                    // The menu is invalidated only when the flag flips, and the rebuild then
                    // inflates or omits the filter menu.
                    if (hasFilter != mFiltersExist) {
                        mFiltersExist = hasFilter;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    mIsCurrentlyFiltering = (data.getInt(IFilterStatusQuery.IS_FILTERED_INDEX) > 0) ? true : false;
                    setFilterSubtitle();
                }
            } else if (cursorLoaderHolder.getId() == HAS_MICROSESSIONS_LOADER_ID) {
                if (data != null && data.moveToFirst()) {
                    // A count above zero means micro sessions exist. The days loader restarts
                    // afterwards so newly created pages receive this flag.
                    hasMicroSessions = (data.getInt(0) > 0) ? true : false;

                    restartDayLoader();

                }
            }

        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false)) {
        }


        // The filter item appears only when the status loader reported filters.
        if (mFiltersExist) {
            inflater.inflate(R.menu.filter_menu, menu);
            menu.findItem(R.id.menu_filter).setVisible(true);
        }

        setFilterSubtitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog gets the list id and targets this fragment with REQUEST_CODE. The result is
        // still delegated to the base class.
        if (item.getItemId() == R.id.menu_filter) {
            AgendaFilterDialogFragment filterDialog = AgendaFilterDialogFragment.createInstance(mListId);
            filterDialog.setTargetFragment(this, REQUEST_CODE);
            filterDialog.show(getFragmentManager(), "filter");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the agenda showcase as shown the first time, so later instances read true at field
        // initialisation.
        if (!isShowCaseAlreadyShown) {
            StateManager.keepShowCaseSingleShotShown(getActivity(), AGENDA_SHOWCASE_VIEW);
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the shared action bar and toolbar in their default state and stops receiver
        // callbacks from reaching this fragment.
        setFlockActionBarSubTitle(null);
        showFlockActionBar();
        mReceiver.clearReceiver();
        showToolbar();
        super.onDestroy();
    }

    BaseNavigationDrawerFragmentActivity navigationDrawerFragmentActivity;

    @Override
    public void onStart() {
        super.onStart();
        // Cached only when the host is a navigation-drawer activity, otherwise the field stays
        // null.
        if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
            navigationDrawerFragmentActivity = (BaseNavigationDrawerFragmentActivity) getActivity();

        }
    }

    @Override
    public boolean onBackButtonPressed(int keycode) {
        // Back is consumed while the showcase is visible. Otherwise, if the panel is expanded,
        // back collapses it and is consumed. In all other cases the base class decides.
        boolean handled = true;
        if (!mShowcaseVisible) {
            if (mSlidingUpPanelView != null && mSlidingUpPanelView.isPanelExpanded()) {
                mSlidingUpPanelView.collapsePanel();
            } else {
                handled = super.onBackButtonPressed(keycode);
            }
        }
        return handled;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverses the padding changes made in onResume.
        mDDParentContainer.removeSideNavPadding();
        mDDParentContainer.setContentFramePadding();
    }

    /**
     * Resolves the theme's actionBarSize and converts it to pixels for the current display. If the
     * attribute isn't found, the toolbar height stays in place.
     */
    private void getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mToolBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
    }

    private void initializeMyAgendaSlidingPanel(final View v) {

        final DDToolbar toolbar = (DDToolbar) getActivity().findViewById(R.id.toolbar);

        // The slider is hidden when the personal agenda is disabled, or when the
        // USE_AGENDA_FOR_MYAGENDA setting is on.
        if (!isMyAgendaEnabled() || CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA)) {

            mSlidingUpPanelView.findViewById(R.id.slider).setVisibility(View.GONE);

        } else {
            final int primaryColor = UIUtils.getPrimaryColor(getActivity());
            // Extracts the alpha byte. The unsigned shift keeps the result between 0 and 255; for
            // 0xFF3366CC it is 255.
            final int baseAlpha = (primaryColor & 0xff000000) >>> 24;
            myAgendaTextView.setTextColor(primaryColor);
            mSlidingUpPanelView.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.my_agenda_panel_height));
            mSlidingUpPanelView.setDragView(mDragPanel);
            mSlidingUpPanelView.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

                float previousSlideOffset = 0;

                @Override
                public void onPanelSlide(View view, float v) {
                    // Fade the drag panel background in with the slide offset
                    int imag = (int) (baseAlpha * v);
                    // Scales the alpha by the slide offset and keeps the RGB bits. With base alpha
                    // 255 and an offset of 0.5, imag is 127 and the color becomes 0x7F3366CC.
                    int baseColor = (imag << 24) | (primaryColor & 0x00ffffff);
                    mDragPanel.setBackgroundColor(baseColor);
                    int whiteBalancedColor = UIUtils.getWhiteScaledPrimaryColor(getActivity(), v);
                    myAgendaTextView.setTextColor(whiteBalancedColor);
                    previousSlideOffset = v;
                    // An offset of exactly 1.0 means fully expanded, and only then is the slide-up
                    // event sent.
                    if (v == 1.0) {
                        mSlidingUpPanelView.sendSlideUpEvent();
                    }
                }

                @Override
                public void onPanelExpanded(View view) {
                    // On expansion the drawer is locked and the toolbar hidden. showToolbar
                    // reverses both when the panel collapses.
                    if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                        BaseNavigationDrawerFragmentActivity navDrawerActivity = (BaseNavigationDrawerFragmentActivity) getActivity();
                        navDrawerActivity.lockNavDrawer();
                    }
                    toolbar.hide();
                    if (!isMyAgendaInflated) {
                        isMyAgendaInflated = true;

                        MyAgendaListFragment myAgendaListFragment = new MyAgendaListFragment();
                        mSlidingUpPanelView.setListener(myAgendaListFragment);

                        Bundle bundle;
                        // The child receives this fragment's arguments plus the current action bar
                        // title under "TITLE".
                        if (getArguments() != null) {
                            bundle = getArguments();
                        } else {
                            bundle = new Bundle();
                        }

                        bundle.putString("TITLE", "" + getFlockActionBar().getTitle());
                        myAgendaListFragment.setArguments(bundle);

                        FragmentManager fragmentManager = getChildFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.my_agenda_fragment_container, myAgendaListFragment, null);
                        // commitAllowingStateLoss avoids an exception if the panel expands after
                        // the fragment's state has been saved.
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                }

                @Override
                public void onPanelAnchored(View view) {

                }

                @Override
                public void onPanelHidden(View view) {

                }

                @Override
                public void onPanelCollapsed(View view) {
                    // Resets the panel header to its fixed color and brings back the toolbar,
                    // which also unlocks the drawer.
                    mDragPanel.setBackgroundColor(getResources().getColor(R.color.v3_button_color));
                    showToolbar();


                }
            });
        }
    }

    /**
     * The drawer is unlocked only after the toolbar's show animation ends.
     */
    private void showToolbar() {
        DDToolbar toolbar = (DDToolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.show(new DDToolbar.DDToolBarAnimationListener() {
            @Override
            public void onAnimationEnd() {
                if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                    BaseNavigationDrawerFragmentActivity navDrawerActivity = (BaseNavigationDrawerFragmentActivity) getActivity();
                    navDrawerActivity.unlockNavDrawer();
                }
            }
        });
    }

    /**
     * Guarded by isAdded because it is reached from observer and loader callbacks that can arrive
     * after detach.
     */
    private void restartDayLoader() {
        if (isAdded()) {
            getLoaderManager().restartLoader(DAYS_LOADER_ID, null, this);
        }
    }

    private void restartMicroSessionCountLoader() {
        // Without a parent id the micro-session count is queried first. With one, the days loader
        // runs directly and hasMicroSessions keeps its current value.
        if (isAdded() && mParentId == null) {
            getLoaderManager().restartLoader(HAS_MICROSESSIONS_LOADER_ID, null, this);
        } else {
            restartDayLoader();
        }
    }

    private void autoScrollToCurrentDay(List<String> days) {
        // An empty list would have no page to select, so nothing is done.
        if (!days.isEmpty()) {
            int autoScrollIndex = DateUtils.getClosestToTodayPos(days);
            mViewPager.setCurrentItem(autoScrollIndex, true);
            mPageIndicator.setCurrentItem(autoScrollIndex);
            AgendaViewPagerAdapter adapter = (AgendaViewPagerAdapter) mViewPager.getAdapter();
            NestedAgendaListFragment currentFrag = (NestedAgendaListFragment) adapter.instantiateItem(mViewPager, autoScrollIndex);
            if (currentFrag != null) {
                currentFrag.goToNow();
            }
        }
    }

    /**
     * Formats each epoch value as yyyy-MM-dd in the event time zone. The LinkedHashSet merges rows
     * that fall on the same day and keeps first-seen order, so three rows spread over two
     * event-zone days produce two entries.
     */
    private List<String> getDaysListFromDates(List<Long> dateList) {
        SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The time zone decides which day an instant near midnight falls on. Without a time zone
        // the device default is used.
        if (!StringUtils.isEmpty(mEventTimeZone)) {
            db.setTimeZone(TimeZone.getTimeZone(mEventTimeZone));
        }
        Set<String> dateSet = new LinkedHashSet<>();
        for (long epochDate : dateList) {
            final Date date = new Date((long) epochDate);
            dateSet.add(db.format(date));
        }

        List<String> dates = new ArrayList<String>();
        for (String s : dateSet) {
            dates.add(s);
        }

        return dates;
    }

    /**
     * Returns false when the fragment is detached or the activity is finishing, so the config is
     * read only with a live activity.
     */
    private boolean isMyAgendaEnabled() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false);
        } else {
            return false;
        }
    }

    /**
     * A state-saving pager adapter over day strings. fragmentMap caches one page fragment per day,
     * so within this adapter getItem always returns the same fragment for a given day.
     */
    @SuppressLint("SimpleDateFormat")
    private class AgendaViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<String> days;
        private Map<String, NestedAgendaListFragment> fragmentMap = new HashMap<String, NestedAgendaListFragment>();

        /**
         * Uses the default locale and default time zone, unlike the US-locale formatter that
         * builds the day strings.
         */
        @SuppressLint("SimpleDateFormat")
        private final DateFormat titleFormat = new SimpleDateFormat("EEE, MMM dd");

        public AgendaViewPagerAdapter(FragmentManager fm, List<String> days) {
            super(fm);
            this.days = days;
        }

        @Override
        public Fragment getItem(int position) {
            if (!fragmentMap.containsKey(days.get(position))) {
                fragmentMap.put(days.get(position), NestedAgendaListFragment
                        .createInstance(mListId, days.get(position), hasMicroSessions, getArguments()));
            }
            return fragmentMap.get(days.get(position));
        }

        @Override
        public int getCount() {
            return days.size();
        }

        /**
         * Parses the day string with DateUtils.mAgendaDateFormat and reformats it as a weekday
         * abbreviation, a month abbreviation and a two-digit day. If parsing fails, the raw day
         * string is the title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = days.get(position);
            try {
                DateFormat dateFormat = DateUtils.mAgendaDateFormat;
                title = titleFormat.format(dateFormat.parse(days.get(position)));
            } catch (ParseException e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            } catch (NullPointerException e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            }
            return title;
        }
    }


}
