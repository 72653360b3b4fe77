/*
 * Describes a product listed under an exhibitor, with a name, description and image list, as a
 * BaseModel subclass. equals and hashCode cover the disabled flag, productID, exhibitorID, name,
 * description, images and the inherited updated field. itemId plays no part in equality, hashing
 * or toString.
 */
package me.welretor.model;

import java.util.List;

public class ProductExhib extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String productID;
    private String exhibitorID;
    private String itemId;
    private String name;
    private String description;
    private List<String> images;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getExhibitorID() {
        return exhibitorID;
    }

    public void setExhibitorID(String exhibitorID) {
        this.exhibitorID = exhibitorID;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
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

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof check lets an instance of a subclass be equal to a ProductExhib when all
        // compared fields match.
        if (!(o instanceof ProductExhib)) {
            return false;
        }

        ProductExhib that = (ProductExhib) o;

        // isDisabled and updated come from BaseModel, so two products with equal own fields still
        // differ if one is disabled or their updated values differ.
        if (isDisabled() != that.isDisabled()) {
            return false;
        }
        if (productID != null ? !productID.equals(that.productID) : that.productID != null) {
            return false;
        }
        if (exhibitorID != null ? !exhibitorID.equals(that.exhibitorID) : that.exhibitorID != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        if (images != null ? !images.equals(that.images) : that.images != null) {
            return false;
        }
        // The updated values compare null-safely, so two null updated values count as equal.
        return !(updated != null ? !updated.equals(that.updated) : that.updated != null);

    }

    @Override
    public int hashCode() {
        // Starts from BaseModel's hashCode and then folds in the fields equals compares, with
        // multiplier 31. Each null counts as 0, and the disabled flag adds 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (productID != null ? productID.hashCode() : 0);
        result = 31 * result + (exhibitorID != null ? exhibitorID.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (updated != null ? updated.hashCode() : 0);
        result = 31 * result + (isDisabled() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Labels exhibitorID as exhibitorUID, and leaves out itemId, updated and the disabled
        // flag.
        return "Product{" +
                "productID='" + productID + '\'' +
                ", exhibitorUID='" + exhibitorID + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", images=" + images +
                '}';
    }
}
