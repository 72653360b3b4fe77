/*
 * Shows exhibitors as a grid of cards, either the whole exhibitor list handled by
 * BaseItemsListFragment or only the items under one filter. createFragment stores the filter name
 * and id as arguments; onCreate switches to filter mode only when both are non-blank, which sets
 * the title, enables the options menu and makes loader ids 1 and 103 query by that filter. Card
 * binding reads cursor columns by position and shows a bookmark badge for items the user context
 * cache marks as favorites. Each resume logs a view metric for the filter or for the list.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.model.ListType;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class ExhibitorGridFragment extends BaseItemsListFragment {

    public static final String FILTER_NAME ="filtername";
    public static final String FILTER_ID ="filterid";
    private Drawable mBookmarkedIcon;
    private String mFilterId;

    public static ExhibitorGridFragment createFragment(String filterName, String filterId) {
        Bundle args = new Bundle();
        args.putString(FILTER_NAME, filterName);
        args.putString(FILTER_ID, filterId);
        args.putString("ARGS", filterId);
        ExhibitorGridFragment fragment = new ExhibitorGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tinted once per fragment with the primary color and then set as the background of every
        // card's bookmark icon in newViewImpl.
        mBookmarkedIcon = UIUtils.colorImageDrawablesAndMutate(R.drawable.bookmarked, getActivity(), UIUtils.getPrimaryColor(getActivity()));

        Bundle args = getArguments();
        // If either value is missing or blank, mFilterId stays null, so onCreateLoader falls
        // through to the base class and onResume logs the list view.
        if (args != null && StringUtils.isNotBlank(args.getString(FILTER_NAME)) && StringUtils.isNotBlank(args.getString(FILTER_ID))) {
            setFlockActionBarTitle(args.getString(FILTER_NAME));
            mFilterId=args.getString(FILTER_ID);
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }

        informActionBarModeChange(0);

        setListType(ListType.EXHIBITORS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Only loader ids 1 and 103 are replaced in filter mode; any other id, or no filter at
        // all, is served by the base class.
        if(StringUtils.isNotBlank(mFilterId)) {
            if (loaderId == 1) {
                Uri itemsUri = ItemTable.buildGetItemByFilterUri(mFilterId);
                return new CursorLoader(getActivity(), itemsUri,
                        UtilCursor.IItemsQuery.PROJECTION, null, null,
                        "items.name COLLATE LOCALIZED");
            } else if (loaderId == 103) {
                // The bundle must be non-null for id 103; a null or empty search string is
                // replaced by a single space, e.g. "" becomes " ".
                String filter = bundle.getString("search_filter");
                if (StringUtils.isEmpty(filter)) {
                    filter = " ";
                }
                Uri itemsUri = ItemTable.buildGetItemByFilterSearchUri(mFilterId, filter);
                return new CursorLoader(getActivity(), itemsUri,
                        UtilCursor.IItemsQuery.PROJECTION, null, null,
                        "items.name COLLATE LOCALIZED");
            }
        }
        return super.onCreateLoader(loaderId, bundle);
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.exhibitors_grid;
    }

    @Override
    protected boolean isSectionEnabled() {
        return false;
    }

    @Override
    public View newViewImpl(Context context, final Cursor cursor, ViewGroup parent) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.exhibitor_card_item, parent, false);

        View bookmarkedIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);

        bookmarkedIcon.setBackgroundDrawable(mBookmarkedIcon);

        return view;
    }

    @Override
    public void getViewImpl(View view, Context context, final Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.exhibitor_card_title);

        // Indices follow the order of UtilCursor.IItemsQuery.PROJECTION: 4 is the title, 24 the
        // subtitle, 1 the item id and 5 the list id, so they must change whenever that projection
        // does.
        title.setText(cursor.getString(4));

        TextView subTitle = (TextView) view.findViewById(R.id.exhibitor_card_subtitle);

        subTitle.setText(cursor.getString(24));

        // Captured into a final local for the same reason as listId below: the click runs after
        // the cursor has moved.
        final String businessId = cursor.getString(1);
        // Read now; the cursor will have moved on by the time the card is clicked
        final String listId = cursor.getString(5);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Item item = new Item();
                item.setId(businessId);
                item.setListId(listId);
                trackItemClick(item);

                Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, getActivity());
                startActivity(intent);
            }
        });

        // Looks up the same id column used as businessId, so the badge and the details screen
        // always refer to the same item.
        boolean itemIsBookmarked = UserContextCacheImpl.getInstance().isFavorite(cursor.getString(1));

        View bookmarkedIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);

        // Visibility is set in both branches so the badge on a card depends only on the row it is
        // bound to now.
        if (itemIsBookmarked) {
            bookmarkedIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mFilterId is either null or non-blank, because onCreate only assigns it after the
        // non-blank check.
        if(!StringUtils.isEmpty(mFilterId)) {
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("exhibitorFilter")
                    .addMetadata("FilterId", mFilterId)
                    .track();
        } else {
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("list")
                    .addMetadata("ListId", getListId())
                    .track();
        }
    }

    private void trackItemClick(final Item item) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("itemButton")
                .addMetadata("ItemId", item.getId())
                .addMetadata("View", "list")
                .track();
    }

}
