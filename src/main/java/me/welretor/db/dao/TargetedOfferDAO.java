/*
 * Keeps targeted offers in the injected SquiDB database. cacheAll copies server offer models into
 * table rows and notifies TargetedOffer.CONTENT_URI once. getAllTargetedOffersAsList reads back
 * the enabled rows, most recently updated first. Two classes here share the name TargetedOffer, so
 * the server model is written with its full package name.
 */
package me.welretor.db.dao;

import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.TargetedOffer;
import me.welretor.model.BaseModel;

/**
 * Stores the targeted offers the server sends and notifies TargetedOffer.CONTENT_URI on change.
 */
public class TargetedOfferDAO extends BaseDao {

    @Inject
    DDSquidDatabase mDatabase;

    public TargetedOfferDAO() {
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public String type() {
        return "TargetedOffer";
    }

    /**
     * The offers that are not disabled, newest first.
     */
    public List<TargetedOffer> getAllTargetedOffersAsList() {
        List<TargetedOffer> offers = new ArrayList<>();
        // A null disabled flag counts as enabled. cacheAll stores a missing updated time as 0, so
        // such an offer sorts after any offer updated at a positive time.
        SquidCursor<TargetedOffer> cursor = mDatabase.query(TargetedOffer.class, Query.select()
                .where(Criterion.or(TargetedOffer.IS_DISABLED.isNull(), TargetedOffer.IS_DISABLED.eq(false)))
                .orderBy(TargetedOffer.UPDATED_AT.desc()));
        try {
            while (cursor.moveToNext()) {
                offers.add(new TargetedOffer(cursor));
            }
        } finally {
            // Closed in finally so the cursor is released even if building an offer from a row
            // throws.
            cursor.close();
        }
        return offers;
    }

    /**
     * Writes the offers (me.welretor.model.TargetedOffer), each replacing the stored offer of the
     * same offer id.
     */
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        for (BaseModel model : data) {
            // Any element that is not the server offer model throws ClassCastException here. By
            // then the earlier offers are already written, and no notification is sent.
            me.welretor.model.TargetedOffer offer = (me.welretor.model.TargetedOffer) model;
            mDatabase.persist(new TargetedOffer()
                    .setOfferID(offer.getOfferId())
                    .setApplicationID(offer.getApplicationId())
                    .setName(offer.getName())
                    .setDescription(offer.getDescription())
                    .setImageURL(offer.getImageUrl())
                    .setExhibitorItemID(offer.getExhibitorItemId())
                    .setExhibitorID(offer.getExhibitorId())
                    .setExhibitorLogoUrl(offer.getExhibitorLogoUrl())
                    .setExhibitorName(offer.getExhibitorName())
                    .setBoothName(offer.getBoothName())
                    .setCollateralID(offer.getCollateralId())
                    .setCollateralURL(offer.getCollateralUrl())
                    .setIsRedeemed(offer.isRedeemed())
                    .setIsDisabled(offer.isDisabled())
                    .setUpdatedAt(offer.getUpdated() == null ? 0 : offer.getUpdated().getTime()));
        }
        // Sent once after the loop, so observers query again only once per batch.
        context.getContentResolver().notifyChange(TargetedOffer.CONTENT_URI, null);
    }
}
