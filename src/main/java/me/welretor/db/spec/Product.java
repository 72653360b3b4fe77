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
 * A product of an exhibitor item. Written in the form SquiDB generates from ProductSpec.
 */
public class Product extends TableModel {

    public static final Uri CONTENT_URI = ProductSpec.CONTENT_URI;

    @SuppressWarnings("hiding")
    public static final Property<?>[] PROPERTIES = new Property<?>[9];

    public static final Table TABLE = new Table(Product.class, PROPERTIES, "product", null, " unique (productID) on conflict replace");

    public static final LongProperty ID = new LongProperty(TABLE, "_id", "PRIMARY KEY AUTOINCREMENT");

    @Override
    public Property.LongProperty getIdProperty() {
        return ID;
    }

    public static final StringProperty PRODUCT_I_D = new StringProperty(TABLE, "productID", "not null");

    public static final StringProperty EXHIBITOR_I_D = new StringProperty(TABLE, "exhibitorID");

    public static final StringProperty ITEM_ID = new StringProperty(TABLE, "itemId");

    public static final StringProperty NAME = new StringProperty(TABLE, "name");

    public static final StringProperty DESCRIPTION = new StringProperty(TABLE, "description");

    /**
     * The image URLs as a JSON array of strings.
     */
    public static final StringProperty IMAGES = new StringProperty(TABLE, "images");

    public static final BooleanProperty IS_DISABLED = new BooleanProperty(TABLE, "isDisabled");

    public static final LongProperty UPDATED_AT = new LongProperty(TABLE, "updatedAt");

    static {
        TABLE.setIdProperty(ID);
        PROPERTIES[0] = ID;
        PROPERTIES[1] = PRODUCT_I_D;
        PROPERTIES[2] = EXHIBITOR_I_D;
        PROPERTIES[3] = ITEM_ID;
        PROPERTIES[4] = NAME;
        PROPERTIES[5] = DESCRIPTION;
        PROPERTIES[6] = IMAGES;
        PROPERTIES[7] = IS_DISABLED;
        PROPERTIES[8] = UPDATED_AT;
    }

    protected static final ContentValues defaultValues = new ContentValues();

    /**
     * Create a new empty Product instance
     */
    public Product() {
        super();
    }

    /**
     * Create a Product instance populated with data from a cursor. Only includes fields
     * returned by the cursor.
     */
    public Product(SquidCursor<Product> c) {
        this();
        readPropertiesFromCursor(c);
    }

    /**
     * Create a Product instance populated with data from a ContentValues
     * object. Only includes properties present in the ContentValues object.
     */
    public Product(ContentValues values) {
        this(values, PROPERTIES);
    }

    /**
     * Create a Product instance populated with the allowed properties of a ContentValues
     * object.
     */
    public Product(ContentValues values, Property<?>... propertiesAllowed) {
        this();
        readPropertiesFromContentValues(values, propertiesAllowed);
    }

    /**
     * @return a copy of this item
     */
    public Product clone() {
        return (Product) super.clone();
    }

    /**
     * Getter for productID
     */
    public String getProductID() {
        return get(PRODUCT_I_D);
    }

    /**
     * Setter for productID
     */
    public Product setProductID(String productID) {
        set(PRODUCT_I_D, productID);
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
    public Product setExhibitorID(String exhibitorID) {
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
    public Product setItemId(String itemId) {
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
    public Product setName(String name) {
        set(NAME, name);
        return this;
    }

    /**
     * Getter for description
     */
    public String getDescription() {
        return get(DESCRIPTION);
    }

    /**
     * Setter for description
     */
    public Product setDescription(String description) {
        set(DESCRIPTION, description);
        return this;
    }

    /**
     * Getter for images
     */
    public String getImages() {
        return get(IMAGES);
    }

    /**
     * Setter for images
     */
    public Product setImages(String images) {
        set(IMAGES, images);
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
    public Product setIsDisabled(Boolean isDisabled) {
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
    public Product setUpdatedAt(Long updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }

    @Override
    public Product setId(long id) {
        super.setId(id);
        return this;
    }

    public static Index[] indexes() {
        return ProductSpec.indexes();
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
    public static final Parcelable.Creator<Product> CREATOR = new ModelCreator<Product>(Product.class);

}
