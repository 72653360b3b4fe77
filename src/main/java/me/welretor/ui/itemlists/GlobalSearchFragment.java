/*
 * Runs a full-text search over items and people as the user types. Each text change restarts
 * loader 803 with the text in a bundle, and onCreateLoader turns it into a search URI. Results go
 * into a sectioned cursor adapter whose rows show either an item with its date period or a person
 * with name, company and picture. Tapping a row opens item details or a profile. A custom empty
 * view shows a hint until a load returns no rows. One metric marks the first text entry, and
 * another is built after every finished load.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.util.UserHelper;
import me.welretor.views.CircularPersonView;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.repacked.StringUtils;

public class GlobalSearchFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * onCreateLoader builds a loader only for this id and returns null for any other.
	 */
	private static final int GLOBAL_SEARCH_IDENTIFIER = 803;
	private static final String SEARCH_FILTER = "search_filter";	
	private Context mContext;		
	private CursorAdapter mAdapter;
	private SearchView mSearchView ;
	private TextView mEmptyView; 
	/**
	 * Both flags are set together on the first text change, so the text-entry metric is sent at
	 * most once per fragment instance.
	 */
	private boolean isTextViewEnterTextTracked = false;
	private boolean mIsTracked = false ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setHasOptionsMenu(true);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarHomeButtonEnabled(true);
				
		getAbsListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		getAbsListView().setFastScrollEnabled(true);		
		// Column 9 groups rows into sections; the cursor stays null until the first load.
		mAdapter = new CustomCursorAdapter(getActivity(), null, R.layout.list_section_separator, 9, true);
		setListAdapter(mAdapter);
		
		createCustomEmptyView();
		
		InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open when the screen appears.
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader = null;
		
		if(id == GLOBAL_SEARCH_IDENTIFIER){
			// args comes from handleSearchFilter, the only shown caller of restartLoader, so it
			// always holds the filter key.
			String filter = args.getString(SEARCH_FILTER);		
						
			// A null or empty filter becomes a single space before building the URI.
			if(StringUtils.isEmpty(filter)){				
				filter = " ";
			} 
			
			cursorLoader = new CursorLoader(mContext, GlobalSearchFTSTable.builSearchUriI(filter), 
					UtilCursor.IGlobalSearchQuery.PROJECTION, null, null, GlobalSearchFTSTable.GLOBAL_SEARCH_SORT_ORDER);			
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor also closes the previous cursor.
		mAdapter.changeCursor(cursor);
		
		// mEmptyView already exists here because createCustomEmptyView runs in onActivityCreated;
		// once it reads "no results" it keeps that text.
		if (cursor == null || cursor.getCount() == 0) {
			mEmptyView.setText(getString(R.string.no_results_found_));
		} 		
		
		if(mEmptyView != null){
			mEmptyView.setVisibility(View.VISIBLE);
		}			
		
		// Runs after every load, so each keystroke that reloads can produce a search metric.
		trackGlobalSearch(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to a cursor the loader is about to close.
		mAdapter.changeCursor(null);
	}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.search_menu_items, menu);
			
		    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		    mSearchView = (SearchView) searchMenuItem.getActionView();
		    mSearchView.setQuery("", true);
		    mSearchView.setOnQueryTextListener(mQueryTextListener);
			mSearchView.setQueryHint(getActivity().getString(R.string.type_to_search));
			// Not iconified keeps the search field expanded and ready for input.
			mSearchView.setIconifiedByDefault(false);		    
		    UIUtils.showKeyboard(getActivity(), mSearchView);
		    super.onCreateOptionsMenu(menu, inflater);		   
		    		    
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {		
		    switch(item.getItemId()) {
	        // Home closes the screen, and the item still goes to super, whose result is returned.
	        case android.R.id.home:
	            getActivity().finish();
	            break;
		    }
		    return super.onOptionsItemSelected(item);
		}
		
		@Override
		public void onListItemClick(AbsListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			UIUtils.hideKeyboard(getActivity());
			
			// getItem returns the adapter's cursor moved to this position.
			Cursor c = (Cursor) mAdapter.getItem(position);
			
			// Column 1 holds the row type: 1 opens item details with column 3; any other value
			// opens a profile with column 2.
			int type = c.getInt(1);
			if(type == 1) {
				Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(c.getString(3), mContext);				
				startActivity(intent);
			} else {
				Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(c.getString(2), mContext);				
				startActivity(intent);
			}				
		}

	@Override
	public String getViewTrackerConstant() {
		return "globalSearch";
	}
	
	private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
       
        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
        	handleSearchFilter(newText);
        	//we track only when the user enter any text. 
        	if(!isTextViewEnterTextTracked){
        		if(!mIsTracked){
            		trackGlobalSearchTextChange();
            		mIsTracked = true;
            	}        		
        		isTextViewEnterTextTracked = true;
        	}
            return true;
        }
    };
	
	protected void createCustomEmptyView() {
		LinearLayout mLayout = new LinearLayout(getActivity());		
		// FILL_PARENT lets the centering layout span the list's area.
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mLayout.setGravity(Gravity.CENTER);			
				
		mEmptyView = new TextView(getActivity());		
		mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mEmptyView.setId(R.id.empty_list_textview);
		mEmptyView.setText(getString(R.string.type_to_search));
		mEmptyView.setVisibility(View.VISIBLE);

		mLayout.addView(mEmptyView);

		// The layout is added beside the list and set as its empty view, so it shows only while
		// the adapter has no rows.
		ViewGroup mLayoutParent =  ((ViewGroup) getAbsListView().getParent());
		mLayoutParent.addView(mLayout);
		getAbsListView().setEmptyView(mLayout);
	}

	private void handleSearchFilter(String filter) {
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_FILTER, filter);
		// restartLoader discards the previous query, so each text change starts a new one.
		getLoaderManager().restartLoader(GLOBAL_SEARCH_IDENTIFIER, bundle, this);
	}	

	View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
	}

	void getViewImpl(View view, Context context, Cursor cursor) {
		
		final TextView descTextView     = (TextView) view.findViewById(R.id.generic_list_item_description);
		final TextView nameTextView    = (TextView) view.findViewById(R.id.generic_list_item_text);	
		final CircularPersonView profileImageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
		final int type = cursor.getInt(1);
		String desc = "";
		
		// Type 2 is a person: columns 5 and 7 hold name parts, 4 the company, 6 the image URL.
		// Rows of another type outside 1 and 2 bind nothing and keep a recycled view's old
		// content.
		if(type == 2) {
			final String fullName = UserHelper.createUserFullName(cursor.getString(5), cursor.getString(7), "");
			nameTextView.setText(fullName);
			
			String company = cursor.getString(4);
			// Explicitly blanked so a recycled view never shows another person's company.
			if(company!=null){
				descTextView.setText(company);
			} else {
				descTextView.setText("");
			}
			String urlImage = cursor.getString(6);
			desc = fullName;
			profileImageView.setGenericData(urlImage, desc);
			profileImageView.setVisibility(View.VISIBLE);
		} else if(type == 1) {
			Long startDate = cursor.getLong(12);
			Long endDate = cursor.getLong(13);
			
			// Both times must be positive; a start of 0 falls back to the text in column 11.
			if(startDate >0 && endDate >0) {				
				Date shortStartDate = new Date(startDate.longValue());
				Date shortEndDate = new Date(endDate.longValue());	
				
				desc = DateUtils.getPeriod(shortStartDate, shortEndDate);
				descTextView.setText(desc);
			} else {
				desc = cursor.getString(11);
				descTextView.setText(desc);
			}

			String itemTitle = cursor.getString(10);
			
			nameTextView.setText(itemTitle);
			// Hidden for items and shown again for people, which recycling requires.
			profileImageView.setVisibility(View.GONE);
		}		
	}	

	/**
	 * Sectioned adapter that delegates row creation and binding to the fragment's newViewImpl and
	 * getViewImpl.
	 */
	protected class CustomCursorAdapter extends CursorSectionAdapter {
		public CustomCursorAdapter(Context mContext, Cursor mCursor,int resource, int groupcolumn) {
			this(mContext, mCursor, resource, groupcolumn, false);
		}

		public CustomCursorAdapter(Context mContext, Cursor mCursor,int resource, int groupcolumn, boolean headerFullTextMode) {
			super(mContext, mCursor, resource, groupcolumn, headerFullTextMode);
			// Full header text is forced on whatever flag the constructor received.
			setIsFullHeaderText(true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return GlobalSearchFragment.this.newViewImpl(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			GlobalSearchFragment.this.getViewImpl(view, context, cursor);
		}
	}
	
	private void trackGlobalSearchTextChange(){
		MetricBuilder.create()
			.setMetricType("action")
			.setIdentifier("enterGlobalSearchTextField")
			.addMetadata("View", getViewTrackerConstant())
			.track();
	}

	private void trackGlobalSearch(Cursor cursor) {
		// buildListSearchMetric may return null, and then nothing is tracked.
		MetricBuilder metricBuilder = buildListSearchMetric(cursor, mSearchView, "submitGlobalSearch");	        	       
		if (metricBuilder != null) {
			metricBuilder.track();
		}	       	        
	} 	
	
}
