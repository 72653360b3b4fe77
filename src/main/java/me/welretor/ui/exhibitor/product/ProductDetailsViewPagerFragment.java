/*
 * Pages through all products of one exhibitor, one ProductDetailsFragment per page, and opens on
 * the product named in the arguments. A cursor loader queries products by exhibitor UID through a
 * ProductDao scoped to the item id. onLoadFinished stores the cursor as mData, which the pager
 * adapter reads for its page count and for each page's product id. On the first load the pager
 * jumps to the requested product's index. Product impressions are tracked when a page is selected,
 * or directly after the first load when that first page does not change.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Product;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Fragment view pager wrapper for {@link ProductDetailsFragment}
 */
public class ProductDetailsViewPagerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<SquidCursor<Product>>, ViewPager.OnPageChangeListener {
    /**
     * Argument keys written by newInstance; loadIntentArgs requires all three.
     */
    public static final String ARG_ITEM_ID = "itemId";
    public static final String ARG_EXHIBITOR_UID = "exhibitorUID";
    public static final String ARG_PRODUCT_ID = "productId";

    private String mItemId;
    private String mExhibitorUID;
    private String mProductId;

    private ProductDao mProductDao;
    /**
     * Cursor shared by the adapter, getIndexByProductId and impression tracking. Each of them
     * moves the cursor to a position before reading, so none depends on where the previous read
     * left it.
     */
    private SquidCursor<Product> mData;
    private ProductDetailsPagerAdapter mAdapter;
    private ViewPager mViewPager;

    /**
     * Set on the first onLoadFinished, so the jump to the starting page and the first-impression
     * check happen only once.
     */
    private boolean hasFirstLoadHappened = false;

    private Context mContext;


    public static ProductDetailsViewPagerFragment newInstance(String itemId, String exhibitorUID, String productId) {
        ProductDetailsViewPagerFragment fragment = new ProductDetailsViewPagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        args.putString(ARG_EXHIBITOR_UID, exhibitorUID);
        args.putString(ARG_PRODUCT_ID, productId);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_product_details_viewpager, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.product_details_view_pager);
        // The adapter is created in onActivityCreated, which runs after this method, and is set on
        // the pager again there.
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters this fragment so the pager stops calling back into it after its view is
        // destroyed.
        mViewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public Loader<SquidCursor<Product>> onCreateLoader(final int id, Bundle args) {
        final SquidSupportCursorLoader<Product> loader = mProductDao.getLoaderByExhibitorUID(mExhibitorUID, mContext);
        loader.setNotificationUri(Product.CONTENT_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<Product>> loader, SquidCursor<Product> data) {
        mData = data;
        // notifyDataSetChanged makes the pager read getCount again and build pages from the new
        // cursor.
        mAdapter.notifyDataSetChanged();

        // The starting position is applied only on the first load. Later reloads keep the page the
        // user is on, and the first impression is tracked here only when the page does not change,
        // because setCurrentItem does not trigger onPageSelected for the current page.
        if (!hasFirstLoadHappened) {
            hasFirstLoadHappened = true;
            // Example: with products [A, B, C] and mProductId B, initialPos is 1 while the pager
            // is at 0, so pageChanges is true and onPageSelected tracks B. With mProductId A,
            // initialPos 0 equals the current item, so the impression is tracked just below
            // instead.
            int initialPos = getIndexByProductId();
            boolean pageChanges = initialPos != mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(initialPos);
            if (!pageChanges && mData != null && mData.getCount() > 0) {
                trackProductFromPagerImpression(initialPos);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<Product>> loader) {
        mData = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFlockActionBarTitle(R.string.products);
        loadIntentArgs();

        mProductDao = new ProductDao(mItemId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ProductDetailsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public String getViewTrackerConstant() {
        return "exhibitorProductDetail";
    }

    @Override
    protected void trackFragmentView() {
        // Replaces the base view metric with one that also carries the item id.
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .addMetadata("ItemId", mItemId)
                .track();
    }

    /**
     * mContext is set by onAttach before onCreate calls this method. A missing key shows an error
     * toast, finishes the host activity and leaves the ids null.
     */
    private void loadIntentArgs() {
        if(getArguments() == null ||
                !getArguments().containsKey(ARG_ITEM_ID) ||
                !getArguments().containsKey(ARG_EXHIBITOR_UID) ||
                !getArguments().containsKey(ARG_PRODUCT_ID)) {
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        mItemId = getArguments().getString(ARG_ITEM_ID);
        mExhibitorUID = getArguments().getString(ARG_EXHIBITOR_UID);
        mProductId = getArguments().getString(ARG_PRODUCT_ID);
    }


    /**
     * Find the index position of the product given its productID in the cursor
     *
     * @return the index position or 0 if no product with that id is found or no id was given
     */
    private int getIndexByProductId() {
        // Scans linearly, reading each row into a Product until the ids match, and leaves the
        // cursor on the last row it read. mData must be non-null when this is called.
        if (!StringUtils.isBlank(mProductId)) {
            for (int index = 0; index < mData.getCount(); index++) {
                Product product = getProductFromCursorByIndex(index);
                if(StringUtils.equals(product.getProductID(), mProductId)) {
                    return index;
                }
            }
        }

        return 0;
    }

    /**
     * Moves the shared cursor to index and copies that row into a new Product.
     */
    private Product getProductFromCursorByIndex(int index) {
        Product product = new Product();

        mData.moveToPosition(index);
        product.readPropertiesFromCursor(mData);

        return product;
    }
    private class ProductDetailsPagerAdapter extends FragmentPagerAdapter {

        public ProductDetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Zero pages before the first load and after a loader reset.
            return mData != null ? mData.getCount() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only the product id and the item id; ProductDetailsFragment loads
            // the product itself.
            Product product = new Product();

            mData.moveToPosition(position);
            product.readPropertiesFromCursor(mData);

            return ProductDetailsFragment.newInstance(product.getProductID(), mItemId);
        }
    }

    private void trackProductFromPagerImpression(int index) {
        // The Description metadata records only whether the product has a non-blank description,
        // not the text itself.
        Product product = getProductFromCursorByIndex(index);

        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("exhibitorProduct")
                .addMetadata("ItemId", mItemId)
                .addMetadata("View", "exhibitorProductDetail")
                .addMetadata("Product", new TrackerHelper.TrackedProduct(product))
                .addMetadata("Description", StringUtils.isNotBlank(product.getDescription()))
                .track();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager calls this on every page change, including the jump made by setCurrentItem in
        // onLoadFinished.
        trackProductFromPagerImpression(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
