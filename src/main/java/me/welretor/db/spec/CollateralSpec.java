/*
 * Declares the collateral table's columns for SquiDB, which generates the Collateral model from
 * this spec. CONTENT_URI addresses the table through the app's content URIs, and indexes()
 * supplies the one secondary index, on itemId, for looking up an item's collateral.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * Collateral (documents) of an exhibitor item. A second save with the same collateralID replaces
 * the earlier row.
 */
@TableModelSpec(className = "Collateral", tableName = "collateral", tableConstraint = " unique (collateralID) on conflict replace")
public class CollateralSpec {

    /**
     * Built from the shared base URI plus the collateral path, so changing either constant moves
     * this URI.
     */
    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
            .appendPath(BaseDatabaseTable.PATH_COLLATERAL).build();

    /**
     * SQLite treats NULLs as distinct in a unique constraint, so without this rule rows lacking an
     * id would never replace one another.
     */
    @ColumnSpec(constraints = "not null")
    private String collateralID;
    private String exhibitorID;
    private String itemId;
    private String name;
    private String file;
    private String dataURL;
    private String previewImageUrl;
    private boolean isDisabled;
    private long updatedAt;

    /**
     * The index refers to the generated Collateral table and its ITEM_ID property, so it only
     * compiles once SquiDB has generated that class.
     */
    public static Index[] indexes() {
        return new Index[] {
                Collateral.TABLE.index("collateral_item_id_index", Collateral.ITEM_ID)
        };
    }
}
