/*
 * Shows the agenda items of one day for one list. onCreate parses the day argument and the event
 * time zone and registers a cache listener. onCreateLoader turns the day into a query window and
 * the loaded cursor feeds AgendaCursorAdapter. The first load scrolls to the first item that has
 * not ended, and when the page shows today, scrolling reports that position to the parent's now
 * button. Every user-context cache update restarts the loader until onDestroy removes the
 * listener.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.LogUtils;

public class AgendaDayListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

	protected static final int AGENDA_LIST_FRAGMENT_IDENTIFIER = 110;
	private static final String DAY_ARGS = "day_args";
	private static final String TAG = LogUtils.getTag(AgendaDayListFragment.class);
	private static final int LIST_PADDING = 12;

	public static final int REQUEST_CODE = 100;

	private ListView mListView;
	private Cursor mAgendaCursor;
	private AgendaCursorAdapter mCursorAdapter;
	private boolean mListInitialized = false;
	private boolean isCurrentDay = false;
	private UserContextCacheListener mUserContextCacheListener;
	private ProgressBar mLoadingView;
	private TextView mEmptyView;
	protected String mListId;
	private Date mDate;
	private int currentEventPosition = -1;
	private String mEventTimeZone;

	/**
	 * The caller's bundle is copied into a new Bundle before the list id and day are added. The
	 * day must be in yyyy-MM-dd form to be parsed in onCreate.
	 */
	public static AgendaDayListFragment createInstance(String listId, String day, Bundle argsBundle) {
		AgendaDayListFragment agendaDayListFragment = new AgendaDayListFragment();
		Bundle bundle = new Bundle(argsBundle);
		bundle.putString("ARGS", listId);
		bundle.putString(DAY_ARGS, day);
		agendaDayListFragment.setArguments(bundle);
		return agendaDayListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserContextCacheListener = new UserContextCacheListener() {
			@Override
			public void userContextCacheUpdated() {
				loadData();
			}
		};

		// Retrieve arguments bundle if it exists
		if (getArguments() != null) {
			this.mListId = getArguments().getString("ARGS");
		}

		String dateString = getArguments().getString(DAY_ARGS);

		// With no event config, the device's own time zone is used, so calcTimezoneOffset returns
		// 0.
		Admin admin = CloudConfigFileManager.getEventConfig(this.getActivity());
		if(admin != null) {
			mEventTimeZone = admin.getTimeZone();
		} else {
			mEventTimeZone = TimeZone.getDefault().getID();
		}

		// If the day is missing or fails to parse, mDate stays null. The query window then
		// collapses to the current time and isCurrentDay stays false.
		if (dateString != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				mDate = sdf.parse(dateString);
			}
			catch (Exception e) {
				DDLog.e(TAG, e.getMessage(), e);
			}
		}

		// The adapter is created here, before onCreateView attaches it to the list, and starts
		// with no cursor until the first load finishes.
		mCursorAdapter = createCursorAdapter();

		UserContextCacheImpl.getInstance().addListener(mUserContextCacheListener);

		// This compares calendar days in the device time zone. Only a page for today updates the
		// now button in onScroll.
		Date now = new Date();
		if(mDate != null) {
			isCurrentDay = org.apache.commons.lang3.repacked.time.DateUtils.isSameDay(now, mDate);
		}
	}

	/**
	 * Restarts the agenda loader, but only while the fragment is attached to an
	 * activity that is not finishing.
	 */
	public void loadData() {
		// The cache listener can fire after the fragment is detached. isAdded is checked first, so
		// getActivity() is not null when isFinishing is called.
		if (isAdded() && !getActivity().isFinishing()) {
			getLoaderManager().restartLoader(AGENDA_LIST_FRAGMENT_IDENTIFIER, null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.generic_listview, container, false);
		mLoadingView = (ProgressBar) root.findViewById(R.id.base_list_progress);
		mLoadingView.setVisibility(View.VISIBLE);

		mListView = (ListView) root.findViewById(R.id.base_list_list);
		mListView.setDivider(getResources().getDrawable(R.color.dark_divider_color));
		mListView.setDividerHeight(1);
		mListView.setOnScrollListener(this);

		int listPadding = getListViewPadding();
		mListView.setPadding(listPadding, 0, listPadding, 0);

		// Set up listview adapter
		mListView.setAdapter(mCursorAdapter);

		mEmptyView = (TextView) root.findViewById(R.id.base_list_empty_text);

		return root;
	}

	public int getListViewPadding() {
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 12 dp to pixels, rounded to nearest: density 2.0 gives 24.5, which becomes 24,
		// and density 1.5 gives 18.5, which becomes 18.
		return (int) (LIST_PADDING * scale + 0.5f);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadData();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		if (id == AGENDA_LIST_FRAGMENT_IDENTIFIER) {

			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			Date beginDay = new Date();
			Date endDay = new Date();
			if (mDate != null) {

				// mDate holds local midnight of the day. Adding the offset moves both bounds onto
				// the event zone's midnight and end of day. Adding milliseconds gives the same
				// instant whatever the Calendar's zone.
				int offset = calcTimezoneOffset();

				beginDay = (org.apache.commons.lang3.repacked.time.DateUtils.truncate(mDate, Calendar.DATE));
				c.setTime(beginDay);
				c.add(Calendar.MILLISECOND, offset);
				beginDay = c.getTime();
				// The end bound is one millisecond before the next midnight (23:59:59.999), so
				// items at the following midnight are excluded.
				endDay = org.apache.commons.lang3.repacked.time.DateUtils.addMilliseconds(
						org.apache.commons.lang3.repacked.time.DateUtils.ceiling(mDate, Calendar.DATE), -1);
				c.setTime(endDay);
				c.add(Calendar.MILLISECOND, offset);
				endDay = c.getTime();
			}

			// getCurrentEventPosition reads column 7 of this projection as the item end time.
			loader = new CursorLoader(getActivity(), ItemTable.buildAgendaUri(mListId, beginDay, endDay), UtilCursor.IAgendaQuery.PROJECTION,
					null, null, null);
		}

		// Any loader id other than AGENDA_LIST_FRAGMENT_IDENTIFIER gets null.
		return loader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setAgendaCursor(cursor);
		mCursorAdapter.swapCursor(cursor);
		mCursorAdapter.notifyDataSetChanged();
		mLoadingView.setVisibility(View.GONE);
		// Auto-scroll runs only on the first load, so reloads caused by cache updates keep the
		// user's scroll position.
		if (!mListInitialized) {
			scrollToCurrentEvent(cursor);
			mListInitialized = true;
		}

		// Recomputed after every load so that onScroll reports a position that matches the current
		// data.
		currentEventPosition = getCurrentEventPosition(mAgendaCursor, -1);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursorAdapter.swapCursor(null);
	}

	private void scrollToCurrentEvent(@NonNull Cursor cursor) {
		currentEventPosition = getCurrentEventPosition(cursor, -1);

		// The scroll puts the item 8 dp below the top and runs for 50 ms. It is skipped when every
		// item has ended (-1) or the view is gone.
		if (currentEventPosition != -1 && getAbsListView() != null && isAdded()) {
			getAbsListView().smoothScrollToPositionFromTop(currentEventPosition, UIUtils.convertDPtoPX(8, getActivity()), 50);
		}

	}

	/**
	 * Counts the leading rows whose end time is set and already past. For example, with end times
	 * past, past, future it returns 2. A row with end time 0 stops the count. An empty cursor, or
	 * one whose rows have all ended, returns defValue. The cursor's position is moved.
	 */
	public static int getCurrentEventPosition(@NonNull Cursor cursor, int defValue) {
		int currentEventPos = 0;
		if (cursor.moveToFirst()) {
			do {
				// column 7 holds the end time
				long endTime = cursor.getLong(7);
				if (endTime > 0 && DateUtils.isInPast(new Date(endTime))) {
					currentEventPos += 1;
				} else {
					break;
				}
			} while (cursor.moveToNext());
		}
		// If all events are in the past return the default value
		currentEventPos = currentEventPos == cursor.getCount() ? defValue : currentEventPos;
		return currentEventPos;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mCursorAdapter != null && mCursorAdapter instanceof AgendaCursorAdapter) {
			mCursorAdapter.tearDown();
		}
	}

	/**
	 * Runs from onCreate, so subclasses that override it or its two helpers can rely on
	 * getActivity().
	 */
	protected AgendaCursorAdapter createCursorAdapter() {
		return new AgendaCursorAdapter(getActivity(), null, 0, showAddToMyAgendaButton(),
				getItemIsOnMyAgendaDrawable());
	}

	protected boolean showAddToMyAgendaButton() {
		return true;
	}

	@Override
	public ListView getAbsListView() {
		return mListView;
	}

	@Override
	public void onDestroy() {
		// Pairs with addListener in onCreate, so the cache stops calling loadData on this
		// fragment.
		UserContextCacheImpl.getInstance().removeListener(mUserContextCacheListener);
		super.onDestroy();
	}

	protected Drawable getItemIsOnMyAgendaDrawable() {
		// When this drawable is non-null, the adapter's bindView leaves the bookmark button's
		// default drawables unset.
		return UIUtils.colorImageDrawablesAndMutate(R.drawable.added_to_agenda, getActivity(),
				UIUtils.getPrimaryColor(getActivity()));
	}

	public Cursor getAgendaCursor() {
		return mAgendaCursor;
	}

	public void setAgendaCursor(Cursor mAgendaItemCursor) {
		this.mAgendaCursor = mAgendaItemCursor;
	}

	/**
	 * Does nothing before the first load finishes.
	 */
	public void goToNow() {
		if (mAgendaCursor != null) {
			scrollToCurrentEvent(mAgendaCursor);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// currentEventPosition is -1 when every item has ended. The instanceof check also covers a
		// null parent.
		if (mAgendaCursor != null && isCurrentDay && getUserVisibleHint()) {
			if (getParentFragment() != null && getParentFragment() instanceof AgendaViewFragment) {
				AgendaNowButton ab = ((AgendaViewFragment) getParentFragment()).mNowButton;
				ab.setSameDayData(currentEventPosition, firstVisibleItem, visibleItemCount);
			}
		}
	}

	/**
	 * Returns the device offset minus the event offset at mDate. Device at UTC+0 with the event at
	 * UTC-5: 0 - (-18000000) = +18000000 ms, so local midnight 00:00 UTC moves to 05:00 UTC, which
	 * is midnight in the event zone.
	 */
	private int calcTimezoneOffset() {
		int offset = TimeZone.getDefault().getOffset(mDate.getTime());
		int offset2 = TimeZone.getTimeZone(mEventTimeZone).getOffset(mDate.getTime());

		// shift by the difference between the phone and the event timezone
		offset2 *= -1;
		offset += offset2;

		return offset;
	}
}
