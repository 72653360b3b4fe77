package me.welretor.db.spec;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.data.AbstractModel;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Index;
import com.yahoo.squidb.sql.Property.BooleanProperty;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Table;

/**
 * Collateral of an exhibitor item. Written in the form SquiDB generates from CollateralSpec.
 */
public class Collateral extends TableModel {

    public static final Uri CONTENT_URI = CollateralSpec.CONTENT_URI;

    @SuppressWarnings("hiding")
    public static final Property<?>[] PROPERTIES = new Property<?>[10];

    public static final Table TABLE = new Table(Collateral.class, PROPERTIES, "collateral", null, " unique (collateralID) on conflict replace");

    public static final LongProperty ID = new LongProperty(TABLE, "_id", "PRIMARY KEY AUTOINCREMENT");

    @Override
    public Property.LongProperty getIdProperty() {
        return ID;
    }

    public static final StringProperty COLLATERAL_I_D = new StringProperty(TABLE, "collateralID", "not null");

    public static final StringProperty EXHIBITOR_I_D = new StringProperty(TABLE, "exhibitorID");

    public static final StringProperty ITEM_ID = new StringProperty(TABLE, "itemId");

    public static final StringProperty NAME = new StringProperty(TABLE, "name");

    public static final StringProperty FILE = new StringProperty(TABLE, "file");

    public static final StringProperty DATA_U_R_L = new StringProperty(TABLE, "dataURL");

    public static final StringProperty PREVIEW_IMAGE_URL = new StringProperty(TABLE, "previewImageUrl");

    public static final BooleanProperty IS_DISABLED = new BooleanProperty(TABLE, "isDisabled");

    public static final LongProperty UPDATED_AT = new LongProperty(TABLE, "updatedAt");

    static {
        TABLE.setIdProperty(ID);
        PROPERTIES[0] = ID;
        PROPERTIES[1] = COLLATERAL_I_D;
        PROPERTIES[2] = EXHIBITOR_I_D;
        PROPERTIES[3] = ITEM_ID;
        PROPERTIES[4] = NAME;
        PROPERTIES[5] = FILE;
        PROPERTIES[6] = DATA_U_R_L;
        PROPERTIES[7] = PREVIEW_IMAGE_URL;
        PROPERTIES[8] = IS_DISABLED;
        PROPERTIES[9] = UPDATED_AT;
    }

    protected static final ContentValues defaultValues = new ContentValues();

    /**
     * Create a new empty Collateral instance
     */
    public Collateral() {
        super();
    }

    /**
     * Create a Collateral instance populated with data from a cursor. Only includes fields
     * returned by the cursor.
     */
    public Collateral(SquidCursor<Collateral> c) {
        this();
        readPropertiesFromCursor(c);
    }

    /**
     * Create a Collateral instance populated with data from a ContentValues
     * object. Only includes properties present in the ContentValues object.
     */
    public Collateral(ContentValues values) {
        this(values, PROPERTIES);
    }

    /**
     * Create a Collateral instance populated with the allowed properties of a ContentValues
     * object.
     */
    public Collateral(ContentValues values, Property<?>... propertiesAllowed) {
        this();
        readPropertiesFromContentValues(values, propertiesAllowed);
    }

    /**
     * @return a copy of this item
     */
    public Collateral clone() {
        return (Collateral) super.clone();
    }

    /**
     * Getter for collateralID
     */
    public String getCollateralID() {
        return get(COLLATERAL_I_D);
    }

    /**
     * Setter for collateralID
     */
    public Collateral setCollateralID(String collateralID) {
        set(COLLATERAL_I_D, collateralID);
        return this;
    }

    /**
     * Getter for exhibitorID
     */
    public String getExhibitorID() {
        return get(EXHIBITOR_I_D);
    }

    /**
     * Setter for exhibitorID
     */
    public Collateral setExhibitorID(String exhibitorID) {
        set(EXHIBITOR_I_D, exhibitorID);
        return this;
    }

    /**
     * Getter for itemId
     */
    public String getItemId() {
        return get(ITEM_ID);
    }

    /**
     * Setter for itemId
     */
    public Collateral setItemId(String itemId) {
        set(ITEM_ID, itemId);
        return this;
    }

    /**
     * Getter for name
     */
    public String getName() {
        return get(NAME);
    }

    /**
     * Setter for name
     */
    public Collateral setName(String name) {
        set(NAME, name);
        return this;
    }

    /**
     * Getter for file
     */
    public String getFile() {
        return get(FILE);
    }

    /**
     * Setter for file
     */
    public Collateral setFile(String file) {
        set(FILE, file);
        return this;
    }

    /**
     * Getter for dataURL
     */
    public String getDataURL() {
        return get(DATA_U_R_L);
    }

    /**
     * Setter for dataURL
     */
    public Collateral setDataURL(String dataURL) {
        set(DATA_U_R_L, dataURL);
        return this;
    }

    /**
     * Getter for previewImageUrl
     */
    public String getPreviewImageUrl() {
        return get(PREVIEW_IMAGE_URL);
    }

    /**
     * Setter for previewImageUrl
     */
    public Collateral setPreviewImageUrl(String previewImageUrl) {
        set(PREVIEW_IMAGE_URL, previewImageUrl);
        return this;
    }

    /**
     * Getter for isDisabled
     */
    public Boolean isDisabled() {
        return get(IS_DISABLED);
    }

    /**
     * Setter for isDisabled
     */
    public Collateral setIsDisabled(Boolean isDisabled) {
        set(IS_DISABLED, isDisabled);
        return this;
    }

    /**
     * Getter for updatedAt
     */
    public Long getUpdatedAt() {
        return get(UPDATED_AT);
    }

    /**
     * Setter for updatedAt
     */
    public Collateral setUpdatedAt(Long updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }

    @Override
    public Collateral setId(long id) {
        super.setId(id);
        return this;
    }

    public static Index[] indexes() {
        return CollateralSpec.indexes();
    }

    @Override
    public ContentValues getDefaultValues() {
        return defaultValues;
    }

    @Override
    protected Creator<? extends AbstractModel> getCreator() {
        return CREATOR;
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<Collateral> CREATOR = new ModelCreator<Collateral>(Collateral.class);

}
