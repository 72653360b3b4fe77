/*
 * Moves an item between the local items table and its Java form. The Cursor constructor reads a
 * row of one of two queries, and getContentValues builds the row to write. Both directions share
 * the same encodings: 0 for no date, 1/0 for flags, and comma-joined strings for id lists, handled
 * by toDate, splitIds and joinIds on the way in and their inverses on the way out. The transient
 * fields are never written to the row.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * An item of a list: a session, a speaker, an exhibitor or any other entry. Dates are stored in
 * the items table as epoch milliseconds, 0 meaning none.
 */
public class Item extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String imageUrl;
    private String listId;
    private double averageRating;
    private String city;
    private String state;
    private String longitude;
    private String latitude;
    private String location;
    private int displayOrder;
    private boolean canMessage;
    private boolean canRequestInformation;
    private boolean hasRequestedInformation;
    private Date startDate;
    private Date endDate;
    private String summary;
    private String boothIdentifier;
    private String firstName;
    private String lastName;
    private String facebook;
    private String twitter;
    private String linkedIn;
    private String phoneNumber;
    private String email;
    private String website;
    private String title;
    private String company;
    private List<String> sessionTrackIds;
    private List<String> filterIds;
    private List<String> surveyIds;
    private String parentItemId;
    /** The booth staff of an exhibitor, by user id. */
    private List<String> staffIds;

    /**
     * These three are transient, so they are left out of the serialized form; only colors is
     * filled from a cursor, and only in the agenda branch.
     */
    private transient String colors;
    /**
     * The -1 initializer runs before either constructor body, so an item built empty or read from
     * a cursor starts with no algorithm.
     */
    private transient int algorithmId = -1;
    private transient String headerId;

    public Item() {
    }

    /**
     * Reads a row of UtilCursor.IAgendaQuery when isAgenda is set, else one of
     * UtilCursor.IItemsQuery.
     */
    public Item(Cursor cursor, boolean isAgenda) {
        // The agenda branch reads only twelve columns and returns early, skipping the IItemsQuery
        // reads below. Every other field keeps its default, so on this path the flags are false,
        // the rating is 0 and the id lists are null.
        if (isAgenda) {
            id = cursor.getString(UtilCursor.IAgendaQuery.ITEM_ID);
            listId = cursor.getString(UtilCursor.IAgendaQuery.LIST_ID);
            name = cursor.getString(UtilCursor.IAgendaQuery.NAME);
            description = cursor.getString(UtilCursor.IAgendaQuery.DESCRIPTION);
            imageUrl = cursor.getString(UtilCursor.IAgendaQuery.IMAGE_URL);
            startDate = toDate(cursor.getLong(UtilCursor.IAgendaQuery.ITEM_START_TIME));
            endDate = toDate(cursor.getLong(UtilCursor.IAgendaQuery.ITEM_END_TIME));
            location = cursor.getString(UtilCursor.IAgendaQuery.LOCATION);
            displayOrder = cursor.getInt(UtilCursor.IAgendaQuery.DISPLAY_ORDER);
            colors = cursor.getString(UtilCursor.IAgendaQuery.COLORS);
            summary = cursor.getString(UtilCursor.IAgendaQuery.SUMMARY);
            parentItemId = cursor.getString(UtilCursor.IAgendaQuery.PARENT_ID);
            return;
        }
        // This path reads no COLORS column, so colors stays null for items read from the items
        // query.
        id = cursor.getString(UtilCursor.IItemsQuery.ID);
        description = cursor.getString(UtilCursor.IItemsQuery.DESCRIPTION);
        imageUrl = cursor.getString(UtilCursor.IItemsQuery.IMAGE_URL);
        name = cursor.getString(UtilCursor.IItemsQuery.NAME);
        listId = cursor.getString(UtilCursor.IItemsQuery.LIST_ID);
        averageRating = cursor.getDouble(UtilCursor.IItemsQuery.AVERAGE_RATING);
        city = cursor.getString(UtilCursor.IItemsQuery.CITY);
        state = cursor.getString(UtilCursor.IItemsQuery.STATE);
        longitude = cursor.getString(UtilCursor.IItemsQuery.LONGITUDE);
        latitude = cursor.getString(UtilCursor.IItemsQuery.LATITUDE);
        location = cursor.getString(UtilCursor.IItemsQuery.LOCATION);
        displayOrder = cursor.getInt(UtilCursor.IItemsQuery.DISPLAY_ORDER);
        // Flags are stored as integers, and only exactly 1 reads as true, so both 0 and 2 give
        // false.
        canMessage = cursor.getInt(UtilCursor.IItemsQuery.CAN_MESSAGE) == 1;
        canRequestInformation = cursor.getInt(UtilCursor.IItemsQuery.CAN_REQUEST_INFORMATION) == 1;
        hasRequestedInformation = cursor.getInt(UtilCursor.IItemsQuery.HAS_REQUESTED_INFORMATION) == 1;
        // A stored 0 becomes a null date through toDate, matching how getContentValues writes a
        // missing date.
        startDate = toDate(cursor.getLong(UtilCursor.IItemsQuery.START_DATE));
        endDate = toDate(cursor.getLong(UtilCursor.IItemsQuery.END_DATE));
        // Id lists are stored as one comma-joined string: for example "t1,t2" becomes [t1, t2],
        // and a null or blank column gives null, not an empty list.
        sessionTrackIds = splitIds(cursor.getString(UtilCursor.IItemsQuery.SESSION_TRACK_IDS));
        filterIds = splitIds(cursor.getString(UtilCursor.IItemsQuery.FILTER_IDS));
        surveyIds = splitIds(cursor.getString(UtilCursor.IItemsQuery.SURVEY_IDS));
        summary = cursor.getString(UtilCursor.IItemsQuery.SUMMARY);
        boothIdentifier = cursor.getString(UtilCursor.IItemsQuery.BOOTH_IDENTIFIER);
        title = cursor.getString(UtilCursor.IItemsQuery.TITLE);
        company = cursor.getString(UtilCursor.IItemsQuery.COMPANY);
        lastName = cursor.getString(UtilCursor.IItemsQuery.LAST_NAME);
        twitter = cursor.getString(UtilCursor.IItemsQuery.TWITTER);
        website = cursor.getString(UtilCursor.IItemsQuery.WEBSITE);
        facebook = cursor.getString(UtilCursor.IItemsQuery.FACEBOOK);
        linkedIn = cursor.getString(UtilCursor.IItemsQuery.LINKEDIN);
        email = cursor.getString(UtilCursor.IItemsQuery.EMAIL);
        phoneNumber = cursor.getString(UtilCursor.IItemsQuery.PHONE_NUMBER);
        parentItemId = cursor.getString(UtilCursor.IItemsQuery.PARENT_ID);
    }

    /**
     * Inverse of the null-to-0 write in getContentValues; because of this, an instant at exactly
     * epoch 0 also comes back as null.
     */
    private static Date toDate(long time) {
        return time == 0 ? null : new Date(time);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the split array, so elements can be replaced
     * but adding or removing throws UnsupportedOperationException. String.split drops trailing
     * empty parts, so "a,b," yields [a, b], while an inner empty part, as in "a,,b", stays as an
     * empty id.
     */
    private static List<String> splitIds(String csv) {
        return StringUtils.isBlank(csv) ? null : java.util.Arrays.asList(csv.split(","));
    }

    /**
     * A null list and an empty list both become a null column, so an empty list comes back from
     * splitIds as null; ["a", "b"] becomes "a,b". Ids must not contain commas, or they split apart
     * when read back.
     */
    private static String joinIds(List<String> ids) {
        return ids == null || ids.isEmpty() ? null : StringUtils.join(ids, ",");
    }

    /**
     * The row of the items table; complete marks an item written from the full item, as against
     * one only known by reference.
     */
    public ContentValues getContentValues(boolean complete) {
        // Every column is put even when its value is null, so writing this row over an existing
        // one clears the columns this object lacks rather than keeping them.
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("image_url", imageUrl);
        cv.put("list_id", listId);
        cv.put("average_rating", averageRating);
        cv.put("city", city);
        cv.put("state", state);
        cv.put("longitude", longitude);
        cv.put("latitude", latitude);
        cv.put("location", location);
        cv.put("display_order", displayOrder);
        // complete comes from the argument, not from the item, so the caller decides whether the
        // same object is stored as a full row or a reference row.
        cv.put("complete", complete ? 1 : 0);
        cv.put("can_message", canMessage ? 1 : 0);
        cv.put("can_request_information", canRequestInformation ? 1 : 0);
        cv.put("has_requested_information", hasRequestedInformation ? 1 : 0);
        // Dates become epoch milliseconds, with 0 for null, which is the value toDate turns back
        // into null on reading.
        cv.put("start_date", startDate == null ? 0 : startDate.getTime());
        cv.put("end_date", endDate == null ? 0 : endDate.getTime());
        // The three id lists go through joinIds, so they are stored in the same comma-joined form
        // that splitIds reads.
        cv.put("session_track_ids", joinIds(sessionTrackIds));
        cv.put("booth_identifier", boothIdentifier);
        cv.put("item_first_name", firstName);
        cv.put("item_last_name", lastName);
        cv.put("item_facebook", facebook);
        cv.put("item_twitter", twitter);
        cv.put("item_linkedIn", linkedIn);
        cv.put("item_phone_number", phoneNumber);
        cv.put("item_email", email);
        cv.put("item_website", website);
        cv.put("item_title", title);
        cv.put("summary", summary);
        cv.put("item_company", company);
        cv.put("filter_ids", joinIds(filterIds));
        cv.put("survey_ids", joinIds(surveyIds));
        cv.put("parent_id", parentItemId);
        return cv;
    }

    /**
     * Both ends are needed; an item with only a start date counts as untimed.
     */
    public boolean hasItemTimings() {
        return startDate != null && endDate != null;
    }

    /**
     * Uses isNotBlank, so a null location and a location of only spaces both count as none.
     */
    public boolean hasLocation() {
        return StringUtils.isNotBlank(location);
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
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isCanMessage() {
        return canMessage;
    }

    public boolean isCanRequestInformation() {
        return canRequestInformation;
    }

    public boolean isHasRequestedInformation() {
        return hasRequestedInformation;
    }

    public void setHasRequestedInformation(boolean hasRequestedInformation) {
        this.hasRequestedInformation = hasRequestedInformation;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getBoothIdentifier() {
        return boothIdentifier;
    }

    public void setBoothIdentifier(String boothIdentifier) {
        this.boothIdentifier = boothIdentifier;
    }

    public String getParentItemId() {
        return parentItemId;
    }

    /**
     * Returns the held list itself, so changes made through it alter this item.
     */
    public List<String> getStaffIds() {
        return staffIds;
    }

    public void setParentItemId(String parentItemId) {
        this.parentItemId = parentItemId;
    }

    /**
     * The comma separated colours of the item's filters, as the agenda query gives them.
     */
    public String getColors() {
        return colors;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    /**
     * The recommendation algorithm that suggested the item, -1 for none.
     */
    public int getAlgorithmId() {
        return algorithmId;
    }

    public void setAlgorithmId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public String getHeaderId() {
        return headerId;
    }

    public void setHeaderId(String headerId) {
        this.headerId = headerId;
    }
}
