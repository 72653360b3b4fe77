/*
 * Lists the booth staff users of one exhibitor item through a CursorLoader and logs one view
 * metric with each user's list position, follow state and whether they have an image. The item id
 * comes from the fragment arguments in getIntentArgs; a missing or blank id shows an error toast
 * and finishes the activity. The fragment registers with the user context cache in onCreate and
 * unregisters in onDestroy, and each cache update restarts the loader so that follow state is read
 * again. Search, data sync and the options menu are turned off through empty overrides and
 * isSearch returning false.
 */
package me.welretor.ui.exhibitor.boothstaff;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.model.User;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class BoothStaffListFragment extends BaseUserListFragment implements UserContextCacheListener {

	private Context mContext;

	public static final String ARG_ITEM_ID = "itemId";
	private String mItemId;

	/**
	 * Limits the view metric to the first cursor delivered to this fragment instance, even though
	 * cache updates reload the list.
	 */
	private boolean hasViewBeenTracked = false;

	/**
	 * The id goes into the arguments Bundle rather than a field, so getIntentArgs can read it back
	 * from getArguments.
	 */
	public static BoothStaffListFragment newInstance(String itemId) {
		BoothStaffListFragment fragment = new BoothStaffListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ITEM_ID, itemId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void userContextCacheUpdated() {
		if (isAdded()) {
			// restartLoader runs the query again under the same loader id, so a follow change made
			// elsewhere shows up in the list.
			getLoaderManager().restartLoader(getLoaderIdentifier(), null, this);
		}
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		// The list is ordered by last name with locale-aware collation, and user.user_id breaks
		// ties, so two staff named "Lee" keep a fixed order.
		return new CursorLoader(getActivity(),
				UserExhibitorMappingTable.buildGetLocalBoothStaffUsersByExhibitorId(mItemId),
				UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
				"last_name COLLATE LOCALIZED, user.user_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// super hands the cursor to the list first; the metric is then built from the same cursor,
		// but only on the first non-null delivery.
		trackViewWithFollowersMetadata(data);
	}

	@Override
	public int getCircularPersonViewType() {
		return 1;
	}

	@Override
	protected int getLoaderIdentifier() {
		return 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored so that getIntentArgs can build its error toast and read the error string.
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFlockActionBarTitle(R.string.booth_staff);
		// Paired with removeListener in onDestroy, so the cache stops calling back once the
		// fragment is destroyed.
		UserContextCacheImpl.getInstance().addListener(this);
	}

	@Override
	protected void getIntentArgs() {
		// Both a missing key and a blank value end the activity; for example, an id of "  " passes
		// containsKey but fails the isBlank check.
		if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {
			mItemId = getArguments().getString(ARG_ITEM_ID);
			if (StringUtils.isBlank(mItemId)) {
				Toast.makeText(mContext, mContext.getString(R.string.error),
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.error),
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	@Override
	protected void triggerDataSync() {
	}

	@Override
	protected void goSearch() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	protected CursorAdapter createCursorAdapter() {
		return new AbstractListView.CustomCursorAdapter(getActivity(), getCursor(),
				getHeaderLayout(), getGroupColumn(), false);
	}

	@Override
	public String getViewTrackerConstant() {
		return "list";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserContextCacheImpl.getInstance().removeListener(this);
	}

	private void trackViewWithFollowersMetadata(Cursor cursor) {
		// A null cursor returns before the flag is set, so a later non-null load can still be
		// tracked.
		if (hasViewBeenTracked || cursor == null)
			return;

		hasViewBeenTracked = true;
		List<TrackerHelper.TrackedUser> followersToTrack = new ArrayList<TrackerHelper.TrackedUser>();

		try {
			int followerPosition = 0;
			// Positions are counted here from 0, so if three rows are read they get positions 0, 1
			// and 2.
			while (cursor.moveToNext()) {
				final User user = User.createUserFromCursor(cursor);
				boolean isFollowed = UserContextCacheImpl.getInstance().isFollowing(
						user.getUserId());

				followersToTrack.add(new TrackerHelper.TrackedUser(user.getUserId(), followerPosition++,
						isFollowed, StringUtils.isNotBlank(user.getImageUrl())));
			}
		} catch (Exception e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			return;
		}

		MetricBuilder metricBuilder = MetricBuilder.create();
		metricBuilder.setMetricType("view")
				.setIdentifier("list");
		// A load with no rows sends nothing, so no view metric with an empty Users list is ever
		// recorded.
		if (followersToTrack.size() > 0) {
			metricBuilder.addMetadata("Users", followersToTrack);
			metricBuilder.track();
		}
	}

}
