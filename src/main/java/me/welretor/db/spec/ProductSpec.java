/*
 * Declares the product table's columns for SquiDB, from which the Product model is generated. Its
 * TABLE, properties and constraint mirror this spec. CONTENT_URI addresses the table, and
 * indexes() adds an index on itemId.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * Products of an exhibitor item. A second save with the same productID replaces the earlier row.
 */
@TableModelSpec(className = "Product", tableName = "product", tableConstraint = " unique (productID) on conflict replace")
public class ProductSpec {

    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
            .appendPath(BaseDatabaseTable.PATH_PRODUCT).build();

    /**
     * SQLite lets NULLs repeat under a unique constraint, so this is what makes a repeated
     * productID replace the earlier row.
     */
    @ColumnSpec(constraints = "not null")
    private String productID;
    private String exhibitorID;
    private String itemId;
    private String name;
    private String description;
    private String images;
    private boolean isDisabled;
    private long updatedAt;

    /**
     * Product.indexes() returns this array unchanged, so this is the one place the product indexes
     * are defined.
     */
    public static Index[] indexes() {
        return new Index[] {
                Product.TABLE.index("product_item_id_index", Product.ITEM_ID)
        };
    }
}
