/*
 * Holds one targeted offer's data as a serializable model, built either from the targeted-offer
 * view model or empty for later filling through setters. The view-model constructor copies each
 * field and turns the epoch-millisecond timestamp into the inherited updated date. The two static
 * helpers convert whole lists to and from JSON with a caller-supplied Gson. Several accessors use
 * names that differ from their backing fields, such as the logo and booth-name pairs.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

import me.welretor.ui.targetedoffers.TargetedOfferViewModel;

public class TargetedOffer extends BaseModel {
    /**
     * Fixed stream version for Java serialization; changing it makes previously serialized
     * instances fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Copies the view model field by field; route and activityGroupID are not set here and stay
     * null.
     */
    public TargetedOffer(TargetedOfferViewModel viewModel) {
        this.offerID = viewModel.offerID;
        this.applicationID = viewModel.applicationID;
        this.name = viewModel.name;
        this.description = viewModel.description;
        this.imageURL = viewModel.imageURL;
        this.exhibitorItemID = viewModel.exhibitorItemID;
        this.exhibitorID = viewModel.exhibitorID;
        this.exhibitorImageURL = viewModel.exhibitorLogoUrl;
        this.exhibitorName = viewModel.exhibitorName;
        this.boothIdentifier = viewModel.boothName;
        this.collateralID = viewModel.collateralID;
        this.collateralURL = viewModel.collateralURL;
        this.redeemed = viewModel.redeemed;
        this.setDisabled(viewModel.isDisabled);

        // The Calendar round trip yields a Date for the same instant as updatedAt, so an updatedAt
        // of 0 becomes the epoch, 1970-01-01T00:00Z.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(viewModel.updatedAt);
        this.setUpdated(cal.getTime());
    }

    /**
     * Leaves every field at its default: nulls, 0 and false.
     */
    public TargetedOffer() {
    }

    private String offerID;
    private String applicationID;
    private String name;
    private String description;
    private String imageURL;
    private int exhibitorItemID;
    private String exhibitorID;
    private String exhibitorImageURL;
    private String exhibitorName;
    private String boothIdentifier;
    private String collateralID;
    private String collateralURL;
    private boolean redeemed;

    private String route;


    /**
     * Gson writes the declared field names as JSON keys, such as exhibitorImageURL and
     * boothIdentifier rather than the getter names, so renaming a field changes the JSON; the
     * static serialVersionUID is not written.
     */
    public static String createTargetedOfferListJson(List<TargetedOffer> targetedOfferList, Gson gson) {
        return gson.toJson(targetedOfferList);
    }

    public static List<TargetedOffer> createTargetedOfferList(String targetedOfferListString, Gson gson) {
        // The anonymous TypeToken subclass keeps the List<TargetedOffer> element type that erasure
        // would otherwise drop, so elements come back as TargetedOffer objects.
        Type type = new TypeToken<List<TargetedOffer>>() {}.getType();
        return gson.fromJson(targetedOfferListString, type);
    }

    public String getOfferId() {
        return offerID;
    }

    public void setOfferId(String offerId) {
        this.offerID = offerId;
    }

    public String getExhibitorId() {
        return exhibitorID;
    }

    public void setExhibitorId(String exhibitorId) {
        this.exhibitorID = exhibitorId;
    }

    public int getExhibitorItemId() {
        return exhibitorItemID;
    }

    public void setExhibitorItemId(int exhibitorItemId) {
        this.exhibitorItemID = exhibitorItemId;
    }

    /**
     * Exposes exhibitorImageURL under the logo name; the constructor fills it from the view
     * model's exhibitorLogoUrl.
     */
    public String getExhibitorLogoUrl() {
        return exhibitorImageURL;
    }

    public void setExhibitorLogoUrl(String exhibitorLogoUrl) {
        this.exhibitorImageURL = exhibitorLogoUrl;
    }

    /**
     * Backed by boothIdentifier, which the constructor fills from the view model's boothName.
     */
    public String getBoothName() {
        return boothIdentifier;
    }

    public void setBoothName(String boothName) {
        this.boothIdentifier = boothName;
    }

    public String getApplicationId() {
        return applicationID;
    }

    public void setApplicationId(String applicationId) {
        this.applicationID = applicationId;
    }

    public String getExhibitorName() {
        return exhibitorName;
    }

    public void setExhibitorName(String exhibitorName) {
        this.exhibitorName = exhibitorName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageURL;
    }

    public void setImageUrl(String imageUrl) {
        this.imageURL = imageUrl;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public String getCollateralId() {
        return collateralID;
    }

    public void setCollateralId(String collateralId) {
        this.collateralID = collateralId;
    }

    public String getCollateralUrl() {
        return collateralURL;
    }

    public void setCollateralUrl(String collateralUrl) {
        this.collateralURL = collateralUrl;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    /**
     * Set only through its setter, yet still serialized with the other fields.
     */
    private String activityGroupID;
    public String getActivityGroupID() {
        return activityGroupID;
    }

    public void setActivityGroupID(String activityGroupID) {
        this.activityGroupID = activityGroupID;
    }
}
