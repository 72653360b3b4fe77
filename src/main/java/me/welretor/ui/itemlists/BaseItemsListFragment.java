/*
 * Shows the items of one list, read from a content provider through two loaders: the full list
 * (ITEM_LIST_FRAGMENT_IDENTIFIER) and a filtered search (SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER).
 * reloadFromFragment turns the fragment arguments into an intent, takes the list id from it and
 * builds a fresh adapter. onActivityCreated attaches that adapter and starts the full-list loader.
 * onSearch swaps to the search loader, and onSearchClose swaps back, so both loaders feed the same
 * adapter. Rows are built by the inner CustomCursorAdapter, which calls back into newViewImpl and
 * getViewImpl. Taps open item details, and views, searches and clicks send metrics.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.model.ListType;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.util.SearchHelper;
import me.welretor.views.CircularPersonView;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.repacked.StringUtils;

public class BaseItemsListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, UtilCursor.IItemsQuery, SearchHelper.SearchHandler {

    /**
     * Header layout handed to the section adapter for the separator rows between groups.
     */
    public static final int LIST_SECTION_SEPERATOR = R.layout.list_section_separator;

    /**
     * The two loader ids must differ, because onCreateLoader and onLoadFinished tell the full list
     * from search only by id.
     */
    protected static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;

    protected static final int SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER = 103;

    private CursorSectionAdapter mAdapter;

    private String mListId;

    private Context mContext;

    private ListType listType = ListType.REGULAR;

    private String mFilter;

    private boolean isSearchEnabled = true;

    /**
     * Passed as the args when the full-list loader restarts after a search, then cleared;
     * onCreateLoader ignores args for that id.
     */
    protected Bundle mPreSearchBundle;

    /**
     * Key under which onSearch stores the filter and onCreateLoader reads it back.
     */
    protected static final String SEARCH_FILTER = "search_filter";

    private String mtopBarTitle;

    private String mEventTimeZone;

    private View mLoadingView;

    private TextView mEmptyView;

    private Intent mIntent;

    /**
     * Makes trackSearchTextChange fire only on the first onSearch call of this fragment instance.
     */
    private boolean isTextViewEnterTextTracked = false;

    /**
     * The intent must be set first, because getIntentArgs, isSearch and the title lookup all read
     * it. When an adapter already exists, the list is detached and the old loader destroyed, so
     * the next restart queries the new list id instead of reusing old results.
     */
    public void reloadFromFragment(Bundle args) {
        setIntent(BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(args));
        getIntentArgs();
        mtopBarTitle = getIntent().getStringExtra("TITLE");
        if (getAdapter() != null) {
            setListAdapter(null);
            getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
        }
        setAdapter(createCursorAdapter());
        setFlockActionBarTitle(mtopBarTitle);
        // In search mode list navigation is turned off and its callbacks cleared.
        if (isSearch()) {
            setActionBarNavigationMode(0);
            setActionBarListNavigationCallbacks(null, null);
        }
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent mIntent) {
        this.mIntent = mIntent;
    }

    /**
     * attachToRoot is false, so the row takes layout params from the parent but the adapter stays
     * in charge of adding it.
     */
    public View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
    }

    /**
     * Column indices are positions in UtilCursor.IItemsQuery.PROJECTION, which both loaders use: 4
     * is the name shown as the title and passed to the icon, 3 is the image URL.
     */
    public void getViewImpl(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(cursor.getString(4));
        TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);

        setItemDescriptionView(descTextView, cursor);

        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        String imageUrl = cursor.getString(3);
        imageView.setGenericData(imageUrl, cursor.getString(4));
    }

    public CursorSectionAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(CursorSectionAdapter adapter) {
        mAdapter = adapter;
    }

    public String getListId() {
        return mListId;
    }

    public void setListId(String listId) {
        this.mListId = listId;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType type) {
        this.listType = type;
    }

    public boolean isSearchEnabled() {
        return isSearchEnabled;
    }

    public void setSearchEnabled(boolean isSearchEnabled) {
        this.isSearchEnabled = isSearchEnabled;
    }

    /**
     * mContext is set before reloadFromFragment because getIntentArgs uses it for its Toast. The
     * event time zone is read only for setItemDescriptionView, which runs after data loads.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
        reloadFromFragment(getArguments());
        Admin admin = CloudConfigFileManager.getEventConfig(mContext);
        if (admin != null) {
            mEventTimeZone = admin.getTimeZone();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single choice is set only when the view is a ListView; fast scroll applies to any
        // AbsListView.
        if (getAbsListView() instanceof ListView) {
            getAbsListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        getAbsListView().setFastScrollEnabled(true);

        setListAdapter(getAdapter());

        // restartLoader, not initLoader, so the query always runs again for the current list id.
        getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, null, this);

        // Runs after the list view exists, because the empty view is added to the list's parent.
        createCustomEmptyView();
    }

    /**
     * For the search id, no activity or no bundle yields a null loader. An empty filter becomes a
     * single space so the search URI still gets a value, and results are sorted by name with
     * localized collation. Only the full-list id gives the unsorted by-topic query; any other id
     * returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> retLoader = null;
        if (id == SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER) {
            if (getActivity() == null || bundle == null)
                return null;

            String filter = bundle.getString(SEARCH_FILTER);
            if (StringUtils.isEmpty(filter))
                filter = " ";

            retLoader = new CursorLoader(getActivity(), ItemTable.buildSearchUri(getListId(), filter), UtilCursor.IItemsQuery.PROJECTION, null, null,
                    "items.name COLLATE LOCALIZED");

        } else {
            if (id == ITEM_LIST_FRAGMENT_IDENTIFIER) {
                Uri uri = ItemTable.buildGetByTopicUri(getListId());
                retLoader = new CursorLoader(getActivity(), uri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
            }
        }

        return retLoader;

    }

    /**
     * Both loaders deliver here, and the adapter shows whichever finished last. Once any load
     * finishes, the spinner is hidden and the empty text shown; since they sit in the list's empty
     * view, the text appears only when the cursor has no rows.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        getAdapter().changeCursor(cursor);

        // track search metric
        if (loader.getId() == SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER) {
            trackListItemSearch(cursor);
        }

        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Remove our reference to the old cursor so it can be disposed of.
        getAdapter().changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The quick-search menu is added only while search is enabled.
        if (isSearchEnabled()) {
            SearchHelper.setupQuickSearch(menu, inflater, this);
        }
    }

    /**
     * The full-list loader is destroyed so a late full-list result cannot overwrite search results
     * in the shared adapter. A new bundle with the text is passed to restartLoader so each call
     * runs a fresh query for that filter.
     */
    @Override
    public void onSearch(String s) {
        if (!isTextViewEnterTextTracked) {
            trackSearchTextChange();
            isTextViewEnterTextTracked = true;
        }
        mFilter = s;
        getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_FILTER, s);
        getLoaderManager().restartLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER, bundle, this);
    }

    @Override
    public void onSearchClose() {
        // Clearing the filter keeps onPrepareOptionsMenu from expanding the search view again.
        mFilter = null;
        getLoaderManager().destroyLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER);
        getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, mPreSearchBundle, this);
        mPreSearchBundle = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (StringUtils.isNotBlank(mFilter)) {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            if (searchMenuItem != null) {
                SearchView searchView = (SearchView) searchMenuItem.getActionView();
                if (searchView != null) {
                    searchView.setIconified(false);
                    searchView.setQuery(mFilter, false);
                }
            }
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        startItemOnClickActivity(l, v, position, id);
    }

    public void onResume() {
        super.onResume();
    }



    @Override
    public String getViewTrackerConstant() {
        return "list";
    }

    @Override
    protected void trackFragmentView() {
        // View metrics are sent only for REGULAR list types.
        if (getListType() == ListType.REGULAR) {
            MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ListId", mListId).track();
        }
    }

    /**
     * Builds a centered container holding a hidden text view and a loading spinner, adds it next
     * to the list and registers it as the list's empty view. While the adapter is empty the
     * spinner shows until onLoadFinished swaps it for the text.
     */
    protected void createCustomEmptyView() {
        LinearLayout mLayout = new LinearLayout(getActivity());
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.setGravity(Gravity.CENTER);

        mEmptyView = new TextView(getActivity());
        mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEmptyView.setId(R.id.empty_list_textview);
        mEmptyView.setText(getEmptyViewText());
        mEmptyView.setVisibility(View.GONE);
        mLayout.addView(mEmptyView);

        mLoadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, null);
        mLoadingView.setId(R.id.loading_spinner);
        mLayout.addView(mLoadingView);

        ((ViewGroup) getAbsListView().getParent()).addView(mLayout);
        getAbsListView().setEmptyView(mLayout);
    }

    protected String getEmptyViewText() {
        // With a title, the text is the R.string.no text, a space, then the title; without one,
        // R.string.nothing_here_ is used.
        return getFlockActionBarTitle() != null ? getString(R.string.no) + " " + getFlockActionBarTitle() : getString(R.string.nothing_here_);
    }

    protected CursorSectionAdapter createCursorAdapter() {
        // Group column 4 is the name column, so sections follow item names.
        return new CustomCursorAdapter(getActivity(), null, LIST_SECTION_SEPERATOR, 4);
    }

    public class CustomCursorAdapter extends CursorSectionAdapter {

        public CustomCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
            // Takes the section flag from isSectionEnabled, so subclasses can turn sections off by
            // overriding it.
            super(context, c, headerLayout, groupColumn, BaseItemsListFragment.this.isSectionEnabled());
        }

        public CustomCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn, boolean isSectionEnabled) {
            super(context, c, headerLayout, groupColumn, isSectionEnabled);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return BaseItemsListFragment.this.newViewImpl(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            BaseItemsListFragment.this.getViewImpl(view, context, cursor);
        }

    }

    /**
     * Adding is possible only in a bundled app, and then unless the cloud setting
     * DISABLE_ITEM_ADDITIONS is on (it defaults to off).
     */
    protected boolean getCanAdd() {
        if (StateManager.isBundledApp(getActivity())) {
            return !CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
        }

        return false;
    }

    /**
     * In search mode the list id is path segment index 2 of the intent's data URI; otherwise it is
     * the ARGS extra. With no ARGS, a Toast is shown and the host activity is asked to finish.
     */
    protected void getIntentArgs() {
        if (isSearch()) {
            Uri uri = getIntent().getData();
            setListId(uri.getPathSegments().get(2));
        } else {
            String args = getIntent().getStringExtra("ARGS");
            if (args == null) {
                Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            setListId(args);
        }
    }

    /**
     * True only when the intent carries a data URI that ItemTable recognizes as a business search.
     */
    protected boolean isSearch() {
        boolean result = false;

        if (getIntent() != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                result = ItemTable.isBusinessSearch(uri);
            }
        }
        return result;
    }

    protected boolean isSectionEnabled() {
        return true;
    }

    protected void setItemDescriptionView(TextView descriptionTextView, Cursor cursor) {
        // Recycled rows may have been hidden for an item without description
        descriptionTextView.setVisibility(View.VISIBLE);
        // Columns 19 and 20 hold start and end as epoch milliseconds. An item that has not ended
        // shows its period in the event time zone in the dark color; a past item shows a friendly
        // end time in the normal color. Both branches set the color because rows are recycled.
        if (UtilCursor.hasTimigs(cursor)) {
            Date endDate = new Date(cursor.getLong(20));
            Date startDate = new Date(cursor.getLong(19));
            boolean isInPast = DateUtils.isInPast(endDate);
            if (!isInPast) {
                descriptionTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
                descriptionTextView.setText(DateUtils.getPeriod(startDate, endDate, mEventTimeZone));
            } else {
                descriptionTextView.setText(DateUtils.getFriendlyTime(endDate));
                descriptionTextView.setTextColor(getResources().getColor(R.color.text_color));
            }
        } else if (UtilCursor.hasSummary(cursor)) {
            // Column 24 holds the summary shown when there are no timings.
            String summary = cursor.getString(24);
            descriptionTextView.setText(summary);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
    }

    protected void startItemOnClickActivity(AbsListView l, View v, int position, long id) {
        // The adapter returns its cursor moved to the clicked row, and column 1 supplies the id
        // for the details screen. The metric gets the position as mapped by getPositionInAdaptor.
        Cursor c = (Cursor) getAdapter().getItem(position);
        String businessId = c.getString(1);
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, mContext);
        trackItemClick(businessId, getAdapter().getPositionInAdaptor(position));
        startActivity(intent);
    }

    private void trackSearchTextChange() {
        MetricBuilder.create().setMetricType("action").setIdentifier("enterListSearchTextField").addMetadata("ListId", mListId).addMetadata("View", getViewTrackerConstant()).track();
    }

    protected void trackItemClick(String itemId, int itemPos) {
        // track click metric
        MetricBuilder.create().setMetricType("action").setIdentifier("itemButton").addMetadata("ItemId", itemId).addMetadata("View", getViewTrackerConstant()).track();

    }

    private void trackListItemSearch(Cursor cursor) {
        // add list identifier
        MetricBuilder metricBuilder = buildListSearchMetric(cursor, mFilter, "submitListSearch");
        if (metricBuilder != null) {
            metricBuilder.addMetadata("ListId", mListId);
            metricBuilder.track();
        }
    }

}
