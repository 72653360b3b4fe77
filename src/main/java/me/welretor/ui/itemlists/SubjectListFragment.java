/*
 * Shows the lists belonging to one subject, sorted by name, with a quick search that switches to a
 * filtered loader. The fragment owns its CursorAdapter and loader callbacks directly. onCreate
 * reads the subject id and update flag from the arguments and builds the adapter,
 * onActivityCreated attaches it and starts the full-list loader, and each finished load swaps in
 * the new cursor. In update mode a tapped list is opened for a result, and a returned item is
 * handed back to the host activity, which then finishes.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListConfig;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.util.SearchHelper;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class SubjectListFragment extends BaseListFragment implements UtilCursor.IListQuery, LoaderManager.LoaderCallbacks<Cursor>, SearchHelper.SearchHandler {
	
	private final static int SUBJECT_LIST_IDENTIFIER = 105;
	private final static int SEARCH_SUBJECT_LIST_IDENTIFIER = 106;
	/**
	 * Bundle key used to pass the search text to the search loader.
	 */
	protected final static String SEARCH_FILTER = "search_filter";
	
	private boolean isUpdate;
	
	private Intent intent;
	private String subjectId;
	private CursorAdapter mAdapter;
	private String mFilter;
	private static final String INTENT_ARGS = "ARGS";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// getIntentArgs reads from this intent, so it must be called after the intent is built.
		intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
		getIntentArgs();

		// Starts with no cursor; rows appear after the first onLoadFinished. Row creation and
		// binding are delegated to newViewImpl and getViewImpl.
		mAdapter = new CursorAdapter(getActivity(), null, 0) {

			@Override
			public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
				return newViewImpl(context, cursor, parent);
			}

			@Override
			public void bindView(final View view, final Context context, final Cursor cursor) {
				getViewImpl(view, context, cursor);
			}
		};
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setActionBarTitle(intent.getStringExtra("TITLE"));
		setListAdapter(mAdapter);
		// restartLoader discards any existing loader with this id and runs a fresh query.
		getLoaderManager().restartLoader(SUBJECT_LIST_IDENTIFIER, null, this);
	}
	
	@Override
	public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
		final Cursor cursor = (Cursor) mAdapter.getItem(position);
		final ListConfig listConfig = new ListConfig(cursor);
		final Intent intent = ItemsWithDescriptionFragmentActivity.createIntent(getActivity(), listConfig, subjectId);

		trackItemClick(listConfig.getId());

		// In update mode the screen is started for a result with request code 0, and
		// onActivityResult receives its answer.
		if (isUpdate) {
			intent.putExtra("isUpdate", true);
			startActivityForResult(intent, 0);
    } else {
			startActivity(intent);
    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only RESULT_OK is acted on. The "item" extra is copied into a new result for the host
		// activity, which then finishes. Any other result leaves this screen open.
		if(resultCode == Activity.RESULT_OK) { 
			final Intent intent = new Intent();
			intent.putExtra("item", data.getSerializableExtra("item"));
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, final Bundle cursorArgs) {
		CursorLoader cursorLoader = null;

		// Both loaders use the same projection and a locale-aware name sort and differ only in
		// URI.
		if (loaderId == SEARCH_SUBJECT_LIST_IDENTIFIER) {
      String filter = cursorArgs.getString(SEARCH_FILTER);
      // An empty or missing filter becomes a single space, so buildListSearchUri never receives an
      // empty filter.
      if (StringUtils.isEmpty(filter)) {
        filter = " ";
      }

			Uri uri = ListTable.buildListSearchUri(subjectId, filter);
			cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IListQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
			
		} else if (loaderId == SUBJECT_LIST_IDENTIFIER) {
			Uri uri = ListTable.buildGetBySubjectId(subjectId);
			cursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IListQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
	  // swapCursor, unlike changeCursor, leaves closing the old cursor to the loader.
	  mAdapter.swapCursor(data);
	  mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
	  // Drops the adapter's reference so it holds no cursor that the loader is about to release.
	  mAdapter.swapCursor(null);		
	}
	
	@Override
	public String getViewTrackerConstant() {
		return "listGroup";
	}

	@Override
	protected void trackFragmentView() {
		MetricBuilder.create()
		.setMetricType("view")
		.setIdentifier(getViewTrackerConstant())
		.addMetadata("ListGroupId", subjectId)
		.track();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SearchHelper.setupQuickSearch(menu, inflater, this);
	}

	@Override
	public void onSearch(final String search) {
		mFilter = search;
		// The full-list loader is destroyed before the search loader starts, so its later results
		// cannot overwrite the filtered rows. onSearchClose does the reverse.
		getLoaderManager().destroyLoader(SUBJECT_LIST_IDENTIFIER);
		final Bundle cursorArgs = new Bundle();
		cursorArgs.putString(SEARCH_FILTER, search);
		getLoaderManager().restartLoader(SEARCH_SUBJECT_LIST_IDENTIFIER, cursorArgs, this);
	}

	@Override
	public void onSearchClose() {
		mFilter = null;
		getLoaderManager().destroyLoader(SEARCH_SUBJECT_LIST_IDENTIFIER);
		getLoaderManager().restartLoader(SUBJECT_LIST_IDENTIFIER, null, this);
	}
	
	protected void getIntentArgs() {
		final String subjectId = intent.getStringExtra(INTENT_ARGS);
		if (subjectId == null) {
			Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		this.subjectId = subjectId;
		// Defaults to false, so without the extra a tap simply opens the list.
		isUpdate = intent.getBooleanExtra("isUpdate", false);
	}

	protected View newViewImpl(final Context context, final Cursor cursor, final ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
	}

	protected void getViewImpl(final View v, final Context context, final Cursor cursor) {
		TextView descriptionView = (TextView)v.findViewById(R.id.generic_list_item_description);		
		
		TextView titleView = (TextView) v.findViewById(R.id.generic_list_item_text);
		// Column 2 holds the name, used both as the title and as the person view's label. Column 3
		// holds HTML description text and column 6 an image URL.
		titleView.setText(cursor.getString(2));

		// Subjects without a description hide the view. Since views are recycled, a row that was
		// hidden is shown again when it is later reused for a subject that has one.
		if (UtilCursor.hasSubjectDescription(cursor)) {
      descriptionView.setVisibility(View.VISIBLE);
      String description = cursor.getString(3);
      descriptionView.setText(Html.fromHtml(description));

    } else {
      descriptionView.setVisibility(View.GONE);
    }

    CircularPersonView personView = (CircularPersonView)v.findViewById(R.id.generic_list_item_icon);
    String imageUrl = cursor.getString(6);
    personView.setGenericData(imageUrl, cursor.getString(2));
	}

  private void trackItemClick(final String rowId) {
    MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("itemButton")
        .addMetadata("ListId", subjectId)
        .addMetadata("View", getViewTrackerConstant())
        .track();
  }
}
