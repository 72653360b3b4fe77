/*
 * Shows one product's details. The fragment reads an item id and a product id from its arguments,
 * builds a ProductDao scoped to the item id, and loads the matching product through a cursor
 * loader. When a cursor with at least one row arrives, the product is read from its first row and
 * passed to ProductDetailsCard along with the item id and the child fragment manager. The loader
 * watches Product.CONTENT_URI, so a change to product data delivers a new cursor and sets up the
 * card again.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import me.welretor.R;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Product;
import me.welretor.ui.BaseFragment;

/**
 * Display the product fragment card with Product data
 */
public class ProductDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<SquidCursor<Product>> {

    /**
     * Argument keys written by newInstance; loadIntentArgs requires both of them.
     */
    public static final String ARG_ITEM_ID = "itemId";
    public static final String ARG_PRODUCT_ID = "productId";


    @InjectView(R.id.product_card_details)
    ProductDetailsCard mProductDetailsCard;

    private Product mProduct;

    private String mItemId;
    private String mProductId;

    private ProductDao mProductDao;

    private Context mContext;


    public static ProductDetailsFragment newInstance(String productId, String itemId) {
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_ID, productId);
        args.putString(ARG_ITEM_ID, itemId);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFlockActionBarTitle(R.string.products);
        loadIntentArgs();

        // Created after the arguments are read, because the DAO is keyed by mItemId.
        mProductDao = new ProductDao(mItemId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public Loader<SquidCursor<Product>> onCreateLoader(final int id, Bundle args) {
        final SquidSupportCursorLoader<Product> loader = mProductDao.getLoaderByProductId(mProductId, mContext);
        loader.setNotificationUri(Product.CONTENT_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<Product>> loader, SquidCursor<Product> data) {
        Product product = new Product();
        // An empty cursor leaves both mProduct and the card unchanged.
        if (data.moveToFirst()) {
            product.readPropertiesFromCursor(data);
            mProduct = product;
            mProductDetailsCard.setup(mProduct, mItemId, getChildFragmentManager());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader this fragment uses; initLoader reuses an existing loader
        // with that id rather than creating a new one.
        getLoaderManager().initLoader(0, null, this);
        onStart();
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<Product>> loader) {
        // Only the reference is cleared; the card keeps showing the last product.
        mProduct = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_product_details, container, false);

        ButterKnife.inject(this, view);
        return view;
    }

    /**
     * onAttach runs before onCreate, so mContext is already set when the error toast is shown. A
     * missing key finishes the host activity and returns early, leaving both ids null.
     */
    private void loadIntentArgs() {
        if(getArguments() == null ||
                !getArguments().containsKey(ARG_ITEM_ID) ||
                !getArguments().containsKey(ARG_PRODUCT_ID)) {
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        mItemId = getArguments().getString(ARG_ITEM_ID);
        mProductId = getArguments().getString(ARG_PRODUCT_ID);
    }
}
