/*
 * Stores and reads an item's collateral through the injected SquiDB database. cacheAll writes the
 * rows and then notifies once. The cursor loader and the list read share one query, which leaves
 * out disabled rows and sorts by name.
 */
package me.welretor.db.dao;

import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.Collateral;
import me.welretor.model.BaseModel;

/**
 * Stores the collateral of an exhibitor item and notifies Collateral.CONTENT_URI on change.
 */
public class CollateralDao extends BaseDao {

    @Inject
    DDSquidDatabase mDatabase;

    /**
     * The item whose collateral getCollateralByItemId reads; cacheAll also stores a model that has
     * no item id of its own under this id.
     */
    private final String mItemId;

    public CollateralDao(String itemId) {
        mItemId = itemId;
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public String type() {
        return "Collateral";
    }

    /**
     * Unlike the list read, the loader takes its item id as an argument and does not use mItemId.
     */
    public SquidSupportCursorLoader<Collateral> getLoaderByItemId(String itemId, Context context) {
        return new SquidSupportCursorLoader<>(context, mDatabase, Collateral.class, queryByItemId(itemId));
    }

    /**
     * The collateral of this DAO's item.
     */
    public List<Collateral> getCollateralByItemId() {
        List<Collateral> collateral = new ArrayList<>();
        SquidCursor<Collateral> cursor = mDatabase.query(Collateral.class, queryByItemId(mItemId));
        try {
            while (cursor.moveToNext()) {
                collateral.add(new Collateral(cursor));
            }
        } finally {
            // The cursor is closed in finally, so a row read that fails still frees it.
            cursor.close();
        }
        return collateral;
    }

    private static Query queryByItemId(String itemId) {
        // A null is_disabled counts as enabled, so only rows whose is_disabled is true are left
        // out.
        return Query.select()
                .where(Criterion.and(Collateral.ITEM_ID.eq(itemId),
                        Criterion.or(Collateral.IS_DISABLED.isNull(), Collateral.IS_DISABLED.eq(false))))
                .orderBy(Collateral.NAME.asc());
    }

    /**
     * Writes the item's collateral (me.welretor.model.Collateral), each replacing the stored
     * collateral of the same id.
     */
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        for (BaseModel model : data) {
            me.welretor.model.Collateral item = (me.welretor.model.Collateral) model;
            // A model without an item id is stored under mItemId, and a missing update time is
            // stored as 0.
            mDatabase.persist(new Collateral()
                    .setCollateralID(item.getCollateralID())
                    .setExhibitorID(item.getExhibitorID())
                    .setItemId(item.getItemId() != null ? item.getItemId() : mItemId)
                    .setName(item.getName())
                    .setFile(item.getFile())
                    .setDataURL(item.getDataURL())
                    .setPreviewImageUrl(item.getPreviewImageURL())
                    .setIsDisabled(item.isDisabled())
                    .setUpdatedAt(item.getUpdated() == null ? 0 : item.getUpdated().getTime()));
        }
        // Observers are told once after the whole list, even an empty one, not once per row.
        context.getContentResolver().notifyChange(Collateral.CONTENT_URI, null);
    }
}
