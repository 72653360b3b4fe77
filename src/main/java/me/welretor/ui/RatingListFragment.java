/*
 * Lists the reviews of one item, newest first, under a header card that shows the item and its
 * average rating. The item arrives as a serialized fragment argument. Ratings are requested from
 * the server on every resume and read back from the local ratings table through a CursorLoader.
 * When a load finishes, onLoadFinished walks the cursor to total the ratings and passes the count
 * and mean to the header card. addHeader looks that card up in the activity's fragment manager and
 * fills it with the item's details.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.ui.cards.RatingCardFragment;
import me.welretor.ui.cards.ReviewCardView;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;

public class RatingListFragment extends AbstractListView {
    public static final String ITEM = "item";

    private RatingCardFragment mRatingCardHeader;

    private Activity mActivity;
    
    private Item mItem;

    public static RatingListFragment createFragment(Item item) {
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        
        RatingListFragment fragment = new RatingListFragment();
        fragment.setArguments(args);
        
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Captured before super.onCreate; triggerDataSync uses it to skip the server request when
        // no activity was available.
        mActivity = getActivity();
        
        // The fragment argument comes first; the saved state is consulted only when the argument
        // holds no item.
        mItem = (Item) getArguments().getSerializable(ITEM);
        if (mItem == null) {
        	mItem = (Item) savedInstanceState.getSerializable(ITEM);
        }
        
        
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the item so the fallback in onCreate can find it after recreation.
		outState.putSerializable(ITEM, mItem);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    if (getAbsListView() instanceof ListView) {
	        ListView listView = (ListView) getAbsListView();
	        listView.setCacheColorHint(0x00000000);
	        listView.setDivider(null);
	        // The divider is removed but an 8-pixel divider height is kept, leaving gaps between
	        // cards. With clipToPadding off, the first and last cards scroll through the padded
	        // edges.
	        listView.setDividerHeight(8);
	        listView.setBackgroundColor(getResources().getColor(R.color.card_holder_background_color));
	        listView.setClipToPadding(false);
	        
	        int padding = getResources().getDimensionPixelOffset(R.dimen.card_margin);
	        listView.setPadding(padding, padding, padding, padding);
	        
	        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	    }

        setFlockActionBarTitle(mItem.getName());
	}

    @Override
    public void addHeader(ListView listView) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_list_fragment_header, null);
        // The header card is a fragment declared in the header layout and fetched from the
        // activity's support fragment manager after inflating. The item's id, name and list id are
        // set before setItemInfo is called.
        mRatingCardHeader = (RatingCardFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.rating_list_fragment_header);
        mRatingCardHeader.setItemId(mItem.getId());
        mRatingCardHeader.setItemName(mItem.getName());
        mRatingCardHeader.setListId(mItem.getListId());
        mRatingCardHeader.setItemInfo();
        listView.addHeaderView(view, null, false);
    }

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	protected void goSearch() {
	}

	@Override
	protected void getIntentArgs() {
		
	}

	@Override
	protected int getLoaderIdentifier() {
		return 0;
	}

	@Override
	protected void triggerDataSync() {
		if (mActivity != null){
	        // Requests this item's ratings and hands the response to the receiver supplied by the
	        // base list.
	        ServerApi.getItemRatings(mItem.getId(), getReceiver());
		}
	}

	@Override
	protected CursorLoader createCursorLoader(int loaderId, Bundle bundle) {
        // Re-reads the item from the arguments instead of using mItem.
        mItem = (Item) getArguments().getSerializable(ITEM);

		// Sorted by the updated column, descending, so the most recently updated review comes
		// first.
		return new CursorLoader(getActivity(), ItemRatingsTable.buildRatingsForItemUri(mItem.getId()), UtilCursor.IItemRatingsQuery.PROJECTION, null, null, "updated DESC");
	}

	@Override
	protected int getGroupColumn() {
		return 0;
	}

	@Override
	protected int getHeaderLayout() {
		return 0;
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup group) {
	   return LayoutInflater.from(mActivity).inflate(R.layout.review_card_layout, group, false);
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		ItemRating rating = new ItemRating(cursor);
		
		ReviewCardView reviewCardView = (ReviewCardView) view;
		reviewCardView.setData(rating, getViewTrackerConstant());
	}

	@Override
	protected void onItemSelection(AbsListView l, View v, int position, long id) {
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
    protected CustomCursorAdapter createCursorAdapter() {
        return new EmptyListViewWithHeaderAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
    }
	
	/**
	 * Reporting the adapter as never empty keeps the list, and with it the header card, on screen
	 * instead of an empty view when there are no reviews.
	 */
	private class EmptyListViewWithHeaderAdapter extends CustomCursorAdapter {
        public EmptyListViewWithHeaderAdapter(Context context, Cursor c, int headerRowlayout, int groupColumn) {
            super(context, c, headerRowlayout, groupColumn);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
	
	@Override
	protected String getEmptyViewText() {
		return getString(R.string.no_reviews_yet_);
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // Integer sum and count give the mean. For example, ratings 4 and 5 give a sum of 9 and a
        // count of 2; the cast to double makes the mean 4.5 instead of 4. With no rows the mean
        // stays 0.
        int sum = 0;
        int reviewCount = 0;
        
        // moveToFirst returns false on an empty cursor, so the loop is skipped and both totals
        // stay 0.
        if (data.moveToFirst()) {
            while (!data.isAfterLast()) {
                ItemRating rating = new ItemRating(data);
                sum = sum + rating.getRating();
                reviewCount++;
                data.moveToNext();
            }
        }

        double rating = 0;
        if (reviewCount != 0){
            rating = (double) sum / reviewCount;
        }
        mRatingCardHeader.setMetaRatingData(reviewCount, rating);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests fresh ratings every time the fragment resumes, not only when it is first
        // created.
        triggerDataSync();
    }

	@Override
	public String getViewTrackerConstant() {
		return "rating";
	}

    @Override
    protected void trackFragmentView() {
        // The view metric carries the item id, so views can be told apart per item.
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .addMetadata("ItemId", mItem.getId())
                .track();
    }
}
