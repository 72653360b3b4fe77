/*
 * Reads and writes product rows in the injected SquiDB database for one exhibitor item, fixed when
 * the DAO is built. The loaders and the list query all go through one shared select that hides
 * disabled products and sorts by name. cacheAll copies server ProductExhib objects into Product
 * rows and then notifies Product.CONTENT_URI once.
 */
package me.welretor.db.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.Product;
import me.welretor.model.BaseModel;
import me.welretor.model.ProductExhib;

/**
 * Stores the products of an exhibitor item and notifies Product.CONTENT_URI on change.
 */
public class ProductDao extends BaseDao {

    @Inject
    DDSquidDatabase mDatabase;

    /**
     * The item id used by the item-based queries, and the item given to a cached product whose own
     * item id is null.
     */
    private final String mItemId;

    public ProductDao(String itemId) {
        mItemId = itemId;
        // Runs after mItemId is set; the injected database stays null until this call.
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public String type() {
        return "Product";
    }

    /**
     * The products of this DAO's item.
     */
    public SquidSupportCursorLoader<Product> getLoaderByItemId(Context context) {
        return new SquidSupportCursorLoader<>(context, mDatabase, Product.class, select(Product.ITEM_ID.eq(mItemId)));
    }

    /**
     * The products of the exhibitor.
     */
    public SquidSupportCursorLoader<Product> getLoaderByExhibitorUID(String exhibitorUID, Context context) {
        return new SquidSupportCursorLoader<>(context, mDatabase, Product.class, select(Product.EXHIBITOR_I_D.eq(exhibitorUID)));
    }

    public SquidSupportCursorLoader<Product> getLoaderByProductId(String productId, Context context) {
        return new SquidSupportCursorLoader<>(context, mDatabase, Product.class, select(Product.PRODUCT_I_D.eq(productId)));
    }

    public List<Product> getProductByItemId() {
        List<Product> products = new ArrayList<>();
        SquidCursor<Product> cursor = mDatabase.query(Product.class, select(Product.ITEM_ID.eq(mItemId)));
        try {
            while (cursor.moveToNext()) {
                products.add(new Product(cursor));
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    /**
     * For item "X" this gives the rows where itemId = X AND (isDisabled IS NULL OR isDisabled is
     * false), ordered by name ascending; a disabled flag that was never stored counts as enabled.
     */
    private static Query select(Criterion criterion) {
        return Query.select()
                .where(Criterion.and(criterion, Criterion.or(Product.IS_DISABLED.isNull(), Product.IS_DISABLED.eq(false))))
                .orderBy(Product.NAME.asc());
    }

    /**
     * Writes the item's products (ProductExhib), each replacing the stored product of the same id;
     * the image URLs are kept as a JSON array.
     */
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        // One Gson serves every product in the call; the image list becomes a JSON array string,
        // and a null list stays a null column.
        Gson gson = new Gson();
        for (BaseModel model : data) {
            ProductExhib product = (ProductExhib) model;
            // The new Product has no row id, so persist writes it as an insert; a missing updated
            // time is stored as 0.
            mDatabase.persist(new Product()
                    .setProductID(product.getProductID())
                    .setExhibitorID(product.getExhibitorID())
                    .setItemId(product.getItemId() != null ? product.getItemId() : mItemId)
                    .setName(product.getName())
                    .setDescription(product.getDescription())
                    .setImages(product.getImages() == null ? null : gson.toJson(product.getImages()))
                    .setIsDisabled(product.isDisabled())
                    .setUpdatedAt(product.getUpdated() == null ? 0 : product.getUpdated().getTime()));
        }
        // One notification covers the whole batch; if a cast or a write throws partway through,
        // the earlier products stay written and no notification is sent.
        context.getContentResolver().notifyChange(Product.CONTENT_URI, null);
    }
}
