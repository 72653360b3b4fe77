/*
 * Shows one day's agenda entries in a vertical list that is loaded in the background and reloaded
 * whenever the user context cache reports a change. onCreate reads the list id, microsession flag,
 * day and parent id from the arguments, resolves the event time zone and registers the cache
 * listener. onActivityCreated and every cache update restart loader 110, and its AgendaLoader
 * result arrives in onLoadFinished, which fills the adapter, scrolls once to the first entry that
 * has not yet ended, and records a view metric. currentEventPosition is refreshed on each load and
 * scroll-to-now, and while the day is today it is handed with the visible range to the parent's
 * now button on every scroll.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.model.Admin;
import me.welretor.model.Item;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class NestedAgendaListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<AgendaViewModel>> {
    public static final String HAS_MICROSESSIONS = "has_microsessions";
    public static final int REQUEST_CODE = 100;
    protected static final String DAY_ARGS = "day_args";
    private static final String TAG = LogUtils.getTag(NestedAgendaListFragment.class);
    protected RecyclerView mRecyclerView;
    protected Context mContext;
    protected NestedAgendaAdapter mAdapter;
    protected String mListId;
    protected boolean mHasMicroSessions;
    protected List<AgendaViewModel> mAgendaViewModels;
    protected DividerItemDecorationAgenda mDividerItemDecorationAgenda;
    private boolean mListInitialized;
    private Date mDate;
    private String mEventTimeZone;
    private ProgressBar mLoadingView;
    private TextView mEmptyView;
    private LinearLayoutManager mLayoutManager;
    private boolean isCurrentDay = false;
    private int currentEventPosition = -1;
    private UserContextCacheListener mUserContextCacheListener;
    private String mParentId;


    /**
     * The caller's bundle is copied into a new Bundle, so the keys added here do not touch it.
     * "parent_id" is read in onCreate but set only through argsBundle. The day must parse with
     * DATE_FORMAT.YEAR_MONTH_DAY; otherwise mDate stays null and the loader gets no date.
     */
    public static NestedAgendaListFragment createInstance(String listId, String day, boolean hasMicroSessions, Bundle argsBundle) {
        NestedAgendaListFragment nestedAgendaListFragment = new NestedAgendaListFragment();
        Bundle bundle = new Bundle(argsBundle);
        bundle.putString("ARGS", listId);
        bundle.putBoolean(HAS_MICROSESSIONS, hasMicroSessions);
        bundle.putString(DAY_ARGS, day);
        nestedAgendaListFragment.setArguments(bundle);
        return nestedAgendaListFragment;
    }

    /**
     * Counts the leading entries whose end time is already past, using the item's end date when
     * there is an item and the meeting's end time otherwise. The count stops at the first entry
     * not yet ended or with an end time of zero or less. Example: at 11:00, entries ending at
     * 9:00, 10:00 and 12:00 stop the loop at index 2, so 2 is returned. If all three had ended,
     * the count 3 equals the size and defValue is returned. An empty list also returns defValue.
     */
    protected int getCurrentEventPosition(@NonNull List<AgendaViewModel> agendaViewModels, int defValue) {
        long endDate = 0;
        int currentEventPosition = 0;
        for (AgendaViewModel agendaViewModel : agendaViewModels) {
            if (agendaViewModel.item != null) {
                endDate = agendaViewModel.item.getEndDate().getTime();
            } else if (agendaViewModel.meeting != null) {
                endDate = agendaViewModel.meeting.getTime().getEndTime().getTime();
            }

            if (endDate <= 0 || !DateUtils.isInPast(new Date(endDate))) {
                break;
            }
            currentEventPosition++;
        }

        if (currentEventPosition != agendaViewModels.size()) {
            return currentEventPosition;
        } else {
            return defValue;
        }
    }

    /**
     * restartLoader drops any earlier result and loads again. isAdded is checked first, so
     * getActivity is only called while the fragment is attached.
     */
    public void loadData() {
        if (isAdded() && !getActivity().isFinishing()) {
            getLoaderManager().restartLoader(110, null, this);
        }
    }

    /**
     * Does nothing until a load has delivered data.
     */
    public void goToNow() {
        if (mAgendaViewModels != null)
            scrollToCurrentEvent(mAgendaViewModels);
    }

    /**
     * Runs on every scroll event of the list. Only for today's list inside an AgendaViewFragment,
     * it passes the parent's now button the current entry index, the first fully visible position
     * and the count from first to last visible. Example: first 4, last 9 gives
     * setSameDayData(currentEventPosition, 4, 5).
     */
    public void onHorizontalScroll() {
        if (mLayoutManager != null) {
            int first = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int last = mLayoutManager.findLastVisibleItemPosition();
            if (mAgendaViewModels != null) {
                if (isCurrentDay && getParentFragment() != null && getParentFragment() instanceof AgendaViewFragment) {
                    AgendaViewFragment parent = (AgendaViewFragment) getParentFragment();
                    AgendaNowButton now = parent.mNowButton;
                    now.setSameDayData(currentEventPosition, first, last - first);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each cache update reloads the list. The listener is added at the end of onCreate and
        // removed in onDestroy.
        mUserContextCacheListener = new UserContextCacheListener() {
            @Override
            public void userContextCacheUpdated() {
                loadData();
            }
        };
        Bundle arguments = getArguments();
        String day = "";
        if (arguments != null) {
            mListId = arguments.getString("ARGS");
            mHasMicroSessions = arguments.getBoolean(HAS_MICROSESSIONS);
            day = arguments.getString(DAY_ARGS);
            mParentId = arguments.getString("parent_id");
        }
        // The event's configured time zone is used when config exists, else the device default;
        // AgendaLoader receives it.
        Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
        if (admin != null) {
            mEventTimeZone = admin.getTimeZone();
        } else {
            mEventTimeZone = TimeZone.getDefault().getID();
        }
        // A parse failure is only logged. mDate stays null and isCurrentDay keeps its false
        // default.
        if (StringUtils.isNotBlank(day)) {
            try {
                mDate = DateUtils.DATE_FORMAT.YEAR_MONTH_DAY.getDate(day);
            } catch (Exception e) {
                DDLog.e(TAG, e.getMessage(), e);
            }
        }
        UserContextCacheImpl.getInstance().addListener(mUserContextCacheListener);
        Date today = new Date();
        // Decided once at creation by comparing calendar days with the current time.
        if (mDate != null) {
            isCurrentDay = org.apache.commons.lang3.repacked.time.DateUtils.isSameDay(today, mDate);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView, so the list, progress and empty views exist
        // when onLoadFinished runs.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public Loader<List<AgendaViewModel>> onCreateLoader(int i, Bundle bundle) {
        // Only loader id 110, as used by loadData, gets an AgendaLoader.
        if (i == 110) {
            return new AgendaLoader(mContext, mDate, mListId, mParentId, mEventTimeZone, i);
        } else {
            return null;
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // mContext is set here, before onCreateView uses it for the layout manager and adapter.
        mContext = activity;
    }

    @Override
    public void onDestroy() {
        UserContextCacheImpl.getInstance().removeListener(mUserContextCacheListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.agenda_day_list_view, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.agenda_list_recycler_view);

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The drawable and the add-button flag come from overridable methods, so subclasses can
        // change them without touching this setup.
        mAdapter = new NestedAgendaAdapter(mContext, getItemIsOnMyAgendaDrawable(), mHasMicroSessions, showAddToMyAgendaButton());
        mAdapter.setViewTrackerConstant("list");
        mRecyclerView.setAdapter(mAdapter);

        // Dividers are added only to lists without microsessions.
        if (!mHasMicroSessions) {
            mDividerItemDecorationAgenda = new DividerItemDecorationAgenda(getActivity(), LinearLayoutManager.VERTICAL);
            mRecyclerView.addItemDecoration(mDividerItemDecorationAgenda);
        }
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onHorizontalScroll();
            }
        });
        mLoadingView = (ProgressBar) rootView.findViewById(R.id.base_list_progress);
        // The progress bar stays visible until the first load finishes.
        mLoadingView.setVisibility(View.VISIBLE);

        mEmptyView = (TextView) rootView.findViewById(R.id.base_list_empty_text);

        return rootView;
    }


    @Override
    public void onLoadFinished(Loader<List<AgendaViewModel>> loader, List<AgendaViewModel> data) {
        mLoadingView.setVisibility(View.GONE);
        if (data != null && data.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mAgendaViewModels = data;
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.setData(data);

            if (!mListInitialized) {
                scrollToCurrentEvent(data);
                mListInitialized = true;
            }
            currentEventPosition = getCurrentEventPosition(data, -1);
            trackFragmentView();
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onLoaderReset(final Loader<List<AgendaViewModel>> loader) {
            /* No op */
    }

    protected Drawable getItemIsOnMyAgendaDrawable() {
        return UIUtils.colorImageDrawablesAndMutate(R.drawable.added_to_agenda, getActivity(), UIUtils.getPrimaryColor(getActivity()));
    }

    /**
     * Always true here; the value goes to the adapter in onCreateView.
     */
    protected boolean showAddToMyAgendaButton() {
        return true;
    }

    /**
     * -1 means empty or all entries ended, and then there is no scroll. Offset 0 places the
     * current entry at the top.
     */
    protected void scrollToCurrentEvent(@NonNull List<AgendaViewModel> agendaViewModels) {
        currentEventPosition = getCurrentEventPosition(agendaViewModels, -1);
        if (currentEventPosition != -1 && isAdded()) {
            mLayoutManager.scrollToPositionWithOffset(currentEventPosition, 0);
        }
    }

    @Override
    protected void trackFragmentView() {
        if (!StringUtils.isEmpty(mListId)) {
            if (mAgendaViewModels != null && mAgendaViewModels.size() > 0) {
                if (StringUtils.isNotEmpty(mParentId)) {
                    trackSessionView();
                } else {
                    MetricBuilder.create().setMetricType("view").setIdentifier("list").addMetadata("ListId", mListId).addMetadata("FirstItemId", mAgendaViewModels.get(0).item.getId()).track();
                }
            }
        }
    }

    /**
     * Ids that are not integers are logged and left out, so ids "12", "ab", "30" give Items [12,
     * 30].
     */
    private void trackSessionView() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < mAgendaViewModels.size(); i++) {
            Item item = mAgendaViewModels.get(i).item;
            try {
                ids.add(Integer.parseInt(item.getId()));
            } catch (NumberFormatException e) {
                DDLog.e(TAG, "Problems parsing " + item.getId());
            }
        }
        MetricBuilder.create().setMetricType("view").setIdentifier("list").addMetadata("Items", ids).addMetadata("Type", "Sessions").addMetadata("AssociatedViewItemId", mParentId).track();
    }


}
