/*
 * Shows one item's products as a grid. onAttach stores the context, onCreate reads the item ID and
 * exhibitor UID from the arguments and builds a ProductDao, and onActivityCreated sets a
 * ProductAdapter and starts a cursor loader that feeds it. That order matters, because later steps
 * use the fields the earlier ones set. Each finished load swaps the cursor into the adapter and
 * sets the title to the row count. Once per fragment, it also sends a "view" metric listing the
 * products. The adapter binds rows to ProductCard views and records one impression per product ID.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;
import com.yahoo.squidb.utility.SquidCursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Product;
import me.welretor.ui.BaseListFragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class ProductGridFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<SquidCursor<Product>> {

	public static final String ARG_ITEM_ID = "itemId";
	public static final String ARG_EXHIBITOR_UID = "exhibitorUID";

	/**
	 * The loader ID is scoped to this fragment's LoaderManager. initLoader reuses a running loader
	 * with this ID, so a recreated view reconnects to the same one.
	 */
	private static final int PRODUCT_LOADER_ID = 1;

	private String mItemId;
	private String mExhibitorUID;
	private ProductDao mProductDao;
	private Context mContext;
	/**
	 * Set on the first non-null load, so the list metric is sent at most once per fragment
	 * instance.
	 */
	private boolean hasViewBeenTracked = false;

	private SquidCursorAdapter<Product> mAdapter;

	public static ProductGridFragment newInstance(String itemId,
			String exhibitorID) {
		ProductGridFragment fragment = new ProductGridFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ITEM_ID, itemId);
		args.putString(ARG_EXHIBITOR_UID, exhibitorID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Loader<SquidCursor<Product>> onCreateLoader(int id, Bundle args) {
		// The args bundle is ignored; the DAO was built with mItemId in onCreate. The notification
		// URI makes the loader reload when Product.CONTENT_URI is notified.
		final SquidSupportCursorLoader<Product> productCursorLoader = mProductDao
				.getLoaderByItemId(mContext);
		productCursorLoader.setNotificationUri(Product.CONTENT_URI);
		return productCursorLoader;
	}

	@Override
	public void onLoadFinished(final Loader<SquidCursor<Product>> loader,
			final SquidCursor<Product> data) {
		mAdapter.swapCursor(data);

		// The title needs getString, which requires the fragment to be attached. A loaded cursor
		// of 12 rows formats product_grid_title with 12.
		if (isAdded() && data != null) {
			setActionBarTitle(getString(R.string.product_grid_title,
					data.getCount()));
		}

		// Tracking runs after swapCursor and walks the same cursor the adapter now holds.
		trackView(data);
	}

	@Override
	public void onLoaderReset(final Loader<SquidCursor<Product>> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses mContext from onAttach and mItemId from onCreate, both of which run before this
		// method.
		mAdapter = new ProductAdapter(mContext, mItemId);
		setListShown(true); // prevent the spinner from showing
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(PRODUCT_LOADER_ID, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadIntentArgs();
		mProductDao = new ProductDao(mItemId);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public int getViewIdToInflate() {
		return R.layout.product_grid;
	}

	private void loadIntentArgs() {
		// A missing argument key shows an error and finishes the host activity. Because execution
		// continues, mItemId stays null and onCreate still builds the DAO with it.
		if (getArguments() == null
				|| !getArguments().containsKey(ARG_EXHIBITOR_UID)
				|| !getArguments().containsKey(ARG_ITEM_ID)) {
			Toast.makeText(mContext, mContext.getString(R.string.error),
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			mItemId = getArguments().getString(ARG_ITEM_ID);
			mExhibitorUID = getArguments().getString(ARG_EXHIBITOR_UID);
			// A blank exhibitor UID, such as "" or spaces, is treated like a missing one even
			// though the key is present.
			if (StringUtils.isBlank(mExhibitorUID)) {
				Toast.makeText(mContext, mContext.getString(R.string.error),
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
	}

	private void trackView(final SquidCursor<Product> cursor) {
		if (!hasViewBeenTracked && cursor != null) {
			// The flag is set before the size check. If the first load has 0 rows, no metric is
			// sent, and a later load with 5 rows is not tracked either.
			hasViewBeenTracked = true;

			MetricBuilder builder = MetricBuilder.create().setMetricType("view")
					.setIdentifier("list");

			List<TrackerHelper.TrackedProduct> trackedProducts = generateTrackedProductsList(cursor);

			if (trackedProducts.size() > 0) {
				builder.addMetadata("Product", trackedProducts);
				builder.track();
			}
		}
	}

	private List<TrackerHelper.TrackedProduct> generateTrackedProductsList(
			final SquidCursor<Product> cursor) {
		// Reads each row from the cursor's current position onward, so the cursor is left past its
		// last row. Each row is copied into a fresh Product so every TrackedProduct has its own
		// model.
		List<TrackerHelper.TrackedProduct> trackedProducts = new ArrayList<TrackerHelper.TrackedProduct>();
		while (cursor.moveToNext()) {
			Product product = new Product();
			product.readPropertiesFromCursor(cursor);
			TrackerHelper.TrackedProduct trackedProduct = new TrackerHelper.TrackedProduct(product);
			trackedProducts.add(trackedProduct);
		}
		return trackedProducts;
	}

	/**
	 * Holds the set of product IDs already counted as impressions. The set lasts as long as the
	 * adapter, so recycled or rebound views do not track the same product twice.
	 */
	private static class ProductAdapter extends SquidCursorAdapter<Product> {

		private Context context;
		private String itemId;
		private Set<String> mTrackedProductIds = new HashSet<String>();

		public ProductAdapter(Context context, String itemId) {
			super(new Product());
			this.context = context;
			this.itemId = itemId;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			// New cards get a fixed height from product_card_grid_height and fill the grid cell's
			// width. Recycled cards keep the layout params they were given.
			if (convertView == null) {
				convertView = new ProductCard(context);
				final int cardHeight = (int) context.getResources()
						.getDimension(R.dimen.product_card_grid_height);
				convertView.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, cardHeight));
			}

			// The card receives a clone, so it holds its own Product rather than the object the
			// adapter hands back for this position.
			Product item = getItem(position).clone();
			((ProductCard) convertView).setup(item, itemId, "list");

			// The check runs on every bind, but only the first bind of a given product ID calls
			// trackImpression. Products with equal IDs, including null, count as one.
			if (!hasTrackedProductCard(item)) {
				trackProductCardImpression((ProductCard) convertView);
				markProductCardAsTracked(item);
			}

			return convertView;
		}

		private boolean hasTrackedProductCard(final Product product) {
			return mTrackedProductIds.contains(product.getProductID());
		}

		private void markProductCardAsTracked(final Product product) {
			mTrackedProductIds.add(product.getProductID());
		}

		private void trackProductCardImpression(final ProductCard cardView) {
			cardView.trackImpression();
		}
	}

}
