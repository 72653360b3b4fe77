/*
 * Describes the targeted offer table for SquiDB, which generates the TargetedOffer model from
 * these annotated fields; indexes() then uses that model's TABLE and OFFER_I_D. The table
 * constraint makes an insert with an offerID already stored replace the old row, and CONTENT_URI
 * appends the targeted_offer segment to the shared base URI.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

@TableModelSpec(className = "TargetedOffer", tableName = "targeted_offer", tableConstraint = " unique (offerID) on conflict replace")
public class TargetedOfferSpec {

    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon().appendPath(BaseDatabaseTable.PATH_TARGETED_OFFER).build();

    @ColumnSpec(constraints = "not null")
    private String offerID;
    private String collateralID;
    private String collateralURL;
    private String name;
    private String imageURL;
    private String description;
    @ColumnSpec(constraints = "not null")
    private int exhibitorItemID;
    @ColumnSpec(constraints = "not null")
    private String exhibitorID;
    private String applicationID;
    private String exhibitorName;
    private String exhibitorLogoUrl;
    private String boothName;
    private boolean redeemed;
    private boolean isDisabled;
    private long updatedAt;

    /**
     * Returns a single index, named targeted_offer_id_index, over the offerID column.
     */
    public static Index[] indexes() {
        return new Index[]{
                TargetedOffer.TABLE.index("targeted_offer_id_index", TargetedOffer.OFFER_I_D)
        };
    }
}
