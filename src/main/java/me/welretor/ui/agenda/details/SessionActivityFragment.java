package me.welretor.ui.agenda.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.model.Showup;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Fragment for showing a session's activity
 */
public class SessionActivityFragment extends ActivityFeedFragment {

	private static final String ARG_ITEM_NAME = "itemName";
	private OnActivityDataLoadedListener mOnActivityDataLoadedListener;
	private static final int SHOWUP_LOADER_ID = 602;

	/**
	 * Returns a new instance of the SessionActivityFragment from the supplied
	 * parameters.
	 * 
	 * @param itemId
	 *            the ID of the item to load activity for
	 * @param itemName
	 *            The item name for the action bar title
	 * @return a new instance of the fragment
	 */
	public static SessionActivityFragment newInstance(String itemId,
													  String itemName) {
		SessionActivityFragment sessionActivityFragment = new SessionActivityFragment();
		Bundle args = new Bundle();
		// The item ID travels as a full item URI under "ARGS"; onCreateLoader recovers it as the
		// last path segment, so both sides must agree on this format.
		args.putString("ARGS", ItemTable.buildItemUri(itemId).toString());
		args.putString(ARG_ITEM_NAME, itemName);
		sessionActivityFragment.setArguments(args);
		return sessionActivityFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFlockActionBarTitle(getItemName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = super
				.onCreateView(inflater, container, savedInstanceState);
		setFlockActionBarTitle(getItemName());
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the showup loader is built here; any other ID, or missing or blank arguments, falls
		// through to the parent's loader.
		if (id == SHOWUP_LOADER_ID) {
			if (getArguments() != null
					&& StringUtils.isNotBlank(getArguments().getString(
					"ARGS"))) {
				Uri uri = Uri.parse(getArguments().getString("ARGS"));
				String itemId = uri.getLastPathSegment();
				if (StringUtils.isNotBlank(itemId)) {
					return new CursorLoader(getActivity(),
							ShowupTable.buildShowupsForItemUri(itemId),
							UtilCursor.IShowupQuery.PROJECTION, null, null, null);
				}
			}
		}
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The parent always sees the result first, whichever loader finished.
		super.onLoadFinished(loader, cursor);
		// Showups are only collected when a listener is set; with no listener the showup result is
		// dropped.
		if (mOnActivityDataLoadedListener != null
				&& loader.getId() == SHOWUP_LOADER_ID) {
			List<Showup> showups = new ArrayList<Showup>();
			// The cursor is read from its current position onward, so rows already passed by an
			// earlier move are not included.
			while (cursor.moveToNext()) {
				Showup showup = new Showup(cursor);
				showups.add(showup);
			}
			mOnActivityDataLoadedListener.onShowupsLoaded(showups);
		} else if (loader.getId() == 0) {
			getLoaderManager().restartLoader(SHOWUP_LOADER_ID, null, this);
		}
	}

	protected void setActivityDataLoadedListener(
			OnActivityDataLoadedListener listener) {
		mOnActivityDataLoadedListener = listener;
	}

	/**
	 * Callback for when data is loaded.
	 * 
	 */
	public interface OnActivityDataLoadedListener {

		/**
		 * Called when loading the list of showups for a session is complete.
		 * 
		 * @param showups
		 */
		void onShowupsLoaded(List<Showup> showups);
	}

	/**
	 * Returns an empty string rather than null, so callers can pass it straight to the title
	 * setter.
	 */
	protected String getItemName() {
		if (getArguments() != null
				&& StringUtils.isNotBlank(getArguments().getString(ARG_ITEM_NAME))) {
			return getArguments().getString(ARG_ITEM_NAME);
		}
		// all items should have names. return an empty string if, for some
		// reason, the name was not set.
		return "";
	}
}
