/*
 * Base for fragments that show an AbsListView (a list or a grid) together with an empty-text view
 * and a progress view, all found by fixed ids in the layout from getViewIdToInflate. onCreate
 * builds an item click listener that forwards to the overridable onListItemClick. onCreateView
 * wires that listener to the list, and onDestroyView drops both. setListShown toggles between the
 * list and the empty and loading views, and setting the first adapter switches to the list. The
 * buildListSearchMetric pair builds an action metric for a search over the list but does not send
 * it.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;

import org.apache.commons.lang3.repacked.StringUtils;

public class BaseListFragment extends BaseFragment {
    /**
     * Hides the BaseFragment fields that have the same names and values.
     */
    public static final String ARGS = "ARGS";
    public static final String MAIN_FRAGMENT_TAG = "main";

    private AdapterView.OnItemClickListener mOnClickListener;

    /**
     * Does nothing by default; subclasses override it to react to taps.
     */
    public void onListItemClick(AbsListView parent, View view, int position, long id) {}

    private AbsListView mList;
    protected View mLoadingView;
    protected TextView mEmptyView;

    private ListAdapter mAdapter;

    private boolean mListShown;

    /**
     * Base list xml, use this to inflate or override this method, and inflate another layout.
     */
    public int getViewIdToInflate() {
        // A replacement layout must still contain the ids base_list_list, base_list_empty_text and
        // base_list_progress. The list view must exist because a click listener is set on it at
        // once, while the other two are null-checked.
        return R.layout.exception_eating_list_view;
    }

    public void setSelection(int position) {
        // Valid only between onCreateView and onDestroyView, since mList is null outside that
        // span.
        mList.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return mList.getSelectedItemPosition();
    }

    public long getSelectedItemId() {
        return mList.getSelectedItemId();
    }

    /**
     * @return an AbsListView, base class of ListView, GridView.
     */
    public AbsListView getAbsListView() {
        return mList;

    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        // hadAdapter records whether an adapter was set before, because only the first adapter
        // reveals the list; replacing an adapter leaves visibility as it is. When there is no view
        // yet, the adapter is only stored.
        boolean hadAdapter = mAdapter != null;

        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
            if (!mListShown && !hadAdapter) {
                setListShown(true);
            }
        }
    }

    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }

    }

    /**
     * Shown means the list is visible and both the empty text and the progress view are gone; not
     * shown makes those two visible together.
     */
    public void setListShown(boolean shown) {
        if (mList != null) {
            mList.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards item clicks to onListItemClick.
        mOnClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((AbsListView) parent, view, position, id);
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getViewIdToInflate(), container, false);
        mList = (AbsListView) view.findViewById(R.id.base_list_list);
        mEmptyView = (TextView) view.findViewById(R.id.base_list_empty_text);
        mLoadingView = view.findViewById(R.id.base_list_progress);

        // Uses the listener made in onCreate, which a view built again from the back stack shares.
        mList.setOnItemClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mListShown = false;
        super.onDestroyView();
    }

    @Override
    public String getViewTrackerConstant() {
        return "list";
    }

    /**
     * Builds a search metric from the search view's current query, or null if there is no query.
     */
    @Nullable
    protected MetricBuilder buildListSearchMetric(@Nullable Cursor cursor, @Nullable SearchView searchView, @NonNull String identifier) {
        // Returns null when the search view is missing or its query is empty; otherwise it passes
        // the query text on. For example, a query of "tea" with a 4-row cursor yields a builder
        // with Text "tea" and Count 4.
        return (searchView == null || StringUtils.isEmpty(searchView.getQuery())) ? null :
                buildListSearchMetric(cursor, searchView.getQuery().toString(), identifier);
    }

    @Nullable
    protected MetricBuilder buildListSearchMetric(@Nullable Cursor cursor, @Nullable String searchViewQuery, @NonNull String identifier) {
        MetricBuilder metric = null;
        // Count falls back to 0 when no cursor is given; the caller must call track() on the
        // result before anything is recorded.
        if (!TextUtils.isEmpty(searchViewQuery)) {
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            metric = MetricBuilder.create().setMetricType("action")
                    .setIdentifier(identifier)
                    .addMetadata("View", getViewTrackerConstant())
                    .addMetadata("Text", searchViewQuery)
                    .addMetadata("Count", count);
        }
        return metric;
    }

}
