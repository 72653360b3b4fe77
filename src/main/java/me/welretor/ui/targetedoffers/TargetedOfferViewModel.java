/*
 * Holds a flat, serializable copy of one stored targeted offer for display, and an item can fill
 * in its exhibitor name, logo and booth afterwards. Identity rests on the offer id alone. A nested
 * set of constants names the item columns queried for those exhibitor fields, together with their
 * cursor indices.
 */
package me.welretor.ui.targetedoffers;

import android.support.annotation.NonNull;

import java.io.Serializable;

import me.welretor.db.spec.TargetedOffer;
import me.welretor.model.Item;

public class TargetedOfferViewModel implements Serializable {

	public String offerID;
	public String exhibitorID;
	public int exhibitorItemID;
	public String applicationID;
	public String name;
	public String description;
	public String imageURL;
	public String collateralID;
	public String collateralURL;
	public boolean redeemed;
	public boolean isDisabled;
	public long updatedAt;
	public String exhibitorName;
	public String exhibitorLogoUrl;
    public String boothName;

	/**
	 * Copies every offer field; the three exhibitor fields stay null until setExhibitorDetails is
	 * called.
	 */
	public TargetedOfferViewModel(@NonNull TargetedOffer targetedOffer) {
		this.offerID = targetedOffer.getOfferID();
		this.exhibitorID = targetedOffer.getExhibitorID();
		this.exhibitorItemID = targetedOffer.getExhibitorItemID();
		this.applicationID = targetedOffer.getApplicationID();
		this.name = targetedOffer.getName();
		this.description = targetedOffer.getDescription();
		this.imageURL = targetedOffer.getImageURL();
		this.collateralID = targetedOffer.getCollateralID();
		this.collateralURL = targetedOffer.getCollateralURL();
		this.redeemed = targetedOffer.isRedeemed();
		this.isDisabled = targetedOffer.isDisabled();
		this.updatedAt = targetedOffer.getUpdatedAt();
	}

	/**
	 * Maps the item's image URL to the logo field and its booth identifier to the booth name.
	 */
	public void setExhibitorDetails(Item item) {
		this.exhibitorName = item.getName();
		this.exhibitorLogoUrl = item.getImageUrl();
        this.boothName = item.getBoothIdentifier();
	}

    /**
     * Two models are equal when their offerID values are equal, so different offers from
     * one exhibitor item compare unequal. hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            TargetedOfferViewModel that = (TargetedOfferViewModel) o;
            // Two null offer ids count as equal, so two models that both lack an id compare equal.
            if (offerID != null ? !offerID.equals(that.offerID) : that.offerID != null) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null offer id, which keeps the hashes of equal models equal.
        return offerID != null ? offerID.hashCode() : 0;
    }

    /**
     * Each index is the position of its column in PROJECTION; reordering one without the other
     * makes the loader read the wrong columns.
     */
    public interface TargetedOfferItemColumn {
        int ID = 0;
        int NAME = 1;
        int IMAGE_URL = 2;
        int BOOTH_IDENTIFIER = 3;

        String PROJECTION[] = {
                "items.id",
                "items.name",
                "items.image_url",
                "items.booth_identifier"
        };

    }
}
