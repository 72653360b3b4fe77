/*
 * Shows the items of one list on top of AbstractListView, which drives loading through the hooks
 * overridden here: getLoaderIdentifier, createCursorLoader, getIntentArgs and isSearch. Normally
 * the loader queries items by topic for the list id. When the intent's data URI is a search URI,
 * that URI is queried as given. goSearch starts the platform search UI with a search URI for this
 * list, rows are bound in getViewImpl, and a tap opens item details.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

public class CItemBaseListFragment extends AbstractListView implements UtilCursor.IItemsQuery {

    public static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;
    public static final String INTENT_ARGS = "ARGS";
    private String listId;
    private Context mContext;
    private String mEventTimeZone;

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    /**
     * mContext is assigned before super.onCreate so it is already set if the superclass calls
     * overridden methods that read it, such as the Toast in getIntentArgs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();

        super.onCreate(savedInstanceState);

        Admin admin = CloudConfigFileManager.getEventConfig(mContext);
        if (admin != null) {
            mEventTimeZone = admin.getTimeZone();
        }
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        startItemOnClickActivity(l, v, position, id);
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        // Uses the same projection columns as the list above: 4 is the name, 3 the image URL, 19
        // and 20 start and end milliseconds, 24 the summary.
        TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);

        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(cursor.getString(4));

        // Recycled rows may have been hidden for an item without description
        descTextView.setVisibility(View.VISIBLE);
        // Items that have not ended show their period in the event time zone in the dark color;
        // past items show a friendly end time. The color is set in both branches because rows are
        // recycled.
        if (UtilCursor.hasTimigs(cursor)) {
            Date endDate = new Date(cursor.getLong(20));
            Date startDate = new Date(cursor.getLong(19));
            boolean isInPast = DateUtils.isInPast(endDate);
            if (!isInPast) {
                descTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
                descTextView.setText(DateUtils.getPeriod(startDate, endDate, mEventTimeZone));
            } else {
                descTextView.setText(DateUtils.getFriendlyTime(endDate));
                descTextView.setTextColor(getResources().getColor(R.color.text_color));
            }

        } else if (UtilCursor.hasSummary(cursor)) {
            String summary = cursor.getString(24);
            descTextView.setText(summary);
        } else {
            descTextView.setVisibility(View.GONE);
        }

        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        String imageUrl = cursor.getString(3);
        imageView.setGenericData(imageUrl, cursor.getString(4));
    }

    @Override
    protected boolean getCanAdd() {
        if (StateManager.isBundledApp(getActivity())) {
            return !CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
        }

        return false;
    }

    @Override
    protected CursorLoader createCursorLoader(int loaderId, Bundle loaderArgBundle) {

        CursorLoader mCursorLoader;

        if (!isSearch()) {
            Uri itemsUri = ItemTable.buildGetByTopicUri(getListId());
            mCursorLoader = new CursorLoader(getActivity(), itemsUri, getProjections(), null, null, null);
        } else {
            Uri itemsUri = getIntent().getData();
            mCursorLoader = new CursorLoader(getActivity(), itemsUri, getProjections(), null, null, null);
        }

        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only results for loader id 1, which getLoaderIdentifier returns, reach the superclass;
        // results from any other id are dropped.
        if (loader.getId() == 1) {
            super.onLoadFinished(loader, cursor);
            getAbstractAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected int getLoaderIdentifier() {
        return ITEM_LIST_FRAGMENT_IDENTIFIER;
    }

    @Override
    protected void getIntentArgs() {
        if (isSearch()) {
            Uri uri = getIntent().getData();
            listId = (uri.getPathSegments().get(2));
        } else {
            String args = getIntent().getStringExtra(INTENT_ARGS);
            if (args == null) {
                Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            listId = args;
        }
    }

    @Override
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

    @Override
    protected void goSearch() {
        Bundle bundle = createSearchBundle();
        getActivity().startSearch(null, false, bundle, false);
    }

    protected int getGroupColumn() {
        // Groups sections by column 4, the name column.
        return 4;
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.list_section_separator;
    }

    @Override
    protected void triggerDataSync() {
    }

    @Override
    protected boolean isRefreshButtonVisible() {
        return false;
    }

    @Override
    public String getViewTrackerConstant() {
        return "list";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ListId", listId).track();

    }

    private String[] getProjections() {
        return UtilCursor.IItemsQuery.PROJECTION;
    }

    protected Bundle createSearchBundle() {
        // buildSearchUri gets a null filter so the URI names only the list, and it is stored under
        // the "URI" key as a string.
        Bundle bundle = new Bundle();
        String uri = ItemTable.buildSearchUri(listId, null).toString();
        bundle.putString("URI", uri);
        return bundle;
    }

    protected void startItemOnClickActivity(AbsListView l, View v, int position, long id) {
        // Unlike the list above, this sends no click metric before opening item details.
        Cursor c = (Cursor) getAbstractAdapter().getItem(position);
        String businessId = c.getString(1);
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, mContext);
        startActivity(intent);
    }

}
