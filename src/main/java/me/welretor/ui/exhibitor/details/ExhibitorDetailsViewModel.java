/*
 * Holds one exhibitor item for display, built either from a status code alone or from one cursor
 * row read by the fixed indexes in ExhibitorDetailsColumn. The row constructor and the column
 * interfaces must agree: each index names a position in the matching PROJECTION array. The four
 * lists start null and are filled in after construction. Category rows are read the same way
 * through CategoryColumn.
 */
package me.welretor.ui.exhibitor.details;

import android.database.Cursor;

import java.util.List;

import me.welretor.db.spec.Collateral;
import me.welretor.db.spec.Product;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * What the exhibitor screen shows: the item row joined with its exhibitor portal id, and the
 * categories, booth staff, collateral and products the loader adds. A model built from a status
 * alone carries only the item id.
 */
public class ExhibitorDetailsViewModel {

    /**
     * The loader's status when no row was found (3) or reading failed (2); 0 for a loaded row.
     */
    public int status;
    public String itemId;
    public String name;
    public String description;
    public String imageUrl;
    public String listId;
    public String boothIdentifier;
    public String phoneNumber;
    public String email;
    public String website;
    public String facebook;
    public String twitter;
    public String linkedIn;
    public boolean canRequestInformation;
    public boolean hasRequestedInformation;
    public String exhibitorUID;

    /**
     * Neither constructor assigns these lists, so they stay null until set after construction, and
     * readers must allow for null.
     */
    public List<Category> categoryList;
    public List<User> boothStaff;
    public List<Collateral> collateral;
    public List<Product> products;

    public ExhibitorDetailsViewModel(int status, String itemId) {
        this.status = status;
        this.itemId = itemId;
    }

    /**
     * Reads a cursor already moved to a row of a query built with
     * ExhibitorDetailsColumn.PROJECTION; status keeps its default 0, which marks the model as
     * loaded.
     */
    public ExhibitorDetailsViewModel(Cursor cursor) {
        itemId = cursor.getString(ExhibitorDetailsColumn.ID);
        name = cursor.getString(ExhibitorDetailsColumn.NAME);
        description = cursor.getString(ExhibitorDetailsColumn.DESCRIPTION);
        imageUrl = cursor.getString(ExhibitorDetailsColumn.IMAGE_URL);
        listId = cursor.getString(ExhibitorDetailsColumn.LIST_ID);
        boothIdentifier = cursor.getString(ExhibitorDetailsColumn.BOOTH_IDENTIFIER);
        phoneNumber = cursor.getString(ExhibitorDetailsColumn.PHONE_NUMBER);
        email = cursor.getString(ExhibitorDetailsColumn.EMAIL);
        website = cursor.getString(ExhibitorDetailsColumn.WEBSITE);
        facebook = cursor.getString(ExhibitorDetailsColumn.FACEBOOK);
        twitter = cursor.getString(ExhibitorDetailsColumn.TWITTER);
        linkedIn = cursor.getString(ExhibitorDetailsColumn.LINKEDIN);
        // A flag is true only when the stored integer is exactly 1; 0 or any other value reads as
        // false.
        canRequestInformation = cursor.getInt(ExhibitorDetailsColumn.CAN_REQUEST_INFORMATION) == 1;
        hasRequestedInformation = cursor.getInt(ExhibitorDetailsColumn.HAS_REQUESTED_INFORMATION) == 1;
        exhibitorUID = cursor.getString(ExhibitorDetailsColumn.EXHIBITOR_UID);
    }

    /**
     * A booth identifier that is null, empty or only whitespace, such as "  ", counts as not
     * linked.
     */
    public boolean isLinkedToBooth() {
        return StringUtils.isNotBlank(boothIdentifier);
    }

    /**
     * Each index is a position in PROJECTION, so adding or reordering a column means changing
     * both. Index 14 reads exhibitor_portal_id, which only exists when the query joins
     * exhibitor_portal_mapping to items.
     */
    public interface ExhibitorDetailsColumn {
        String[] PROJECTION = {
                "items.id",
                "items.name",
                "items.description",
                "items.image_url",
                "items.list_id",
                "items.booth_identifier",
                "items.item_phone_number",
                "items.item_email",
                "items.item_website",
                "items.item_facebook",
                "items.item_twitter",
                "items.item_linkedIn",
                "items.can_request_information",
                "items.has_requested_information",
                "exhibitor_portal_mapping.exhibitor_portal_id"
        };
        int ID = 0;
        int NAME = 1;
        int DESCRIPTION = 2;
        int IMAGE_URL = 3;
        int LIST_ID = 4;
        int BOOTH_IDENTIFIER = 5;
        int PHONE_NUMBER = 6;
        int EMAIL = 7;
        int WEBSITE = 8;
        int FACEBOOK = 9;
        int TWITTER = 10;
        int LINKEDIN = 11;
        int CAN_REQUEST_INFORMATION = 12;
        int HAS_REQUESTED_INFORMATION = 13;
        int EXHIBITOR_UID = 14;
    }

    /**
     * Same pairing as ExhibitorDetailsColumn: index 2 reads filter.color because it is the third
     * entry in PROJECTION.
     */
    public interface CategoryColumn {
        String[] PROJECTION = {
                "filter.filter_id",
                "filter.filter_name",
                "filter.color"
        };
        int ID = 0;
        int NAME = 1;
        int COLOR = 2;
    }

    /**
     * One exhibitor category, a filter of the exhibitor category group that the item is tagged
     * with.
     */
    public static class Category {
        public String categoryId;
        public String name;
        public String color;

        /**
         * Expects a cursor positioned on a row of a query built with CategoryColumn.PROJECTION.
         */
        public Category(Cursor cursor) {
            categoryId = cursor.getString(CategoryColumn.ID);
            name = cursor.getString(CategoryColumn.NAME);
            color = cursor.getString(CategoryColumn.COLOR);
        }
    }
}
