/*
 * Carries one collateral entry for an exhibitor: its collateral and exhibitor ids, an item id, a
 * name, a file and two URLs. It has no cursor constructor or content-values method and acts only
 * as a value holder with its own equality. equals, hashCode and toString use the collateral and
 * exhibitor ids, name, file and both URLs, plus the updated value and disabled flag inherited from
 * BaseModel.
 */
package me.welretor.model;

public class Collateral extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String collateralID;
    private String exhibitorID;
    /**
     * Not used by equals, hashCode or toString, so two entries that differ only in itemId compare
     * equal.
     */
    private String itemId;
    private String name;
    private String file;
    private String dataURL;
    private String previewImageURL;

    public String getCollateralID() {
        return collateralID;
    }

    public void setCollateralID(String collateralID) {
        this.collateralID = collateralID;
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

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getDataURL() {
        return dataURL;
    }

    public void setDataURL(String dataURL) {
        this.dataURL = dataURL;
    }

    public String getPreviewImageURL() {
        return previewImageURL;
    }

    public void setPreviewImageURL(String previewImageURL) {
        this.previewImageURL = previewImageURL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class check, so an instance of a subclass can equal a
        // Collateral.
        if (!(o instanceof Collateral)) return false;

        Collateral that = (Collateral) o;

        // Any field may be null and then matches only another null. BaseModel's id is not
        // compared; only collateralID identifies the entry here.
        return isDisabled() == that.isDisabled()
                && (collateralID != null ? collateralID.equals(that.collateralID) : that.collateralID == null)
                && (exhibitorID != null ? exhibitorID.equals(that.exhibitorID) : that.exhibitorID == null)
                && (name != null ? name.equals(that.name) : that.name == null)
                && (file != null ? file.equals(that.file) : that.file == null)
                && (dataURL != null ? dataURL.equals(that.dataURL) : that.dataURL == null)
                && (previewImageURL != null ? previewImageURL.equals(that.previewImageURL) : that.previewImageURL == null)
                && (updated != null ? updated.equals(that.updated) : that.updated == null);
    }

    @Override
    public int hashCode() {
        // Starts from BaseModel's hash, then adds each field that equals compares, counting a null
        // field as 0 and the disabled flag as 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (collateralID != null ? collateralID.hashCode() : 0);
        result = 31 * result + (exhibitorID != null ? exhibitorID.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (dataURL != null ? dataURL.hashCode() : 0);
        result = 31 * result + (previewImageURL != null ? previewImageURL.hashCode() : 0);
        result = 31 * result + (updated != null ? updated.hashCode() : 0);
        result = 31 * result + (isDisabled() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The exhibitor id appears under the label exhibitorUID in this text.
        return "Collateral{" +
                "collateralID='" + collateralID + '\'' +
                ", exhibitorUID='" + exhibitorID + '\'' +
                ", name='" + name + '\'' +
                ", file='" + file + '\'' +
                ", dataURL='" + dataURL + '\'' +
                ", previewImageURL='" + previewImageURL + '\'' +
                ", updated=" + updated +
                ", isDisabled=" + isDisabled() +
                '}';
    }
}
