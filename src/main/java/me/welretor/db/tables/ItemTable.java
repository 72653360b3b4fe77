/*
 * Describes the items table of a content provider: its SQLite column names and DDL, ready-made
 * ORDER BY clauses, and static builders for the content URIs that callers hand to the provider.
 * Every URI starts from CONTENT_URI, which is the base URI plus the segment item, and carries its
 * query in further path segments or query parameters. isItemUri and isBusinessSearch read those
 * segments back. getSortOrder maps a ListSortOrder ordinal onto one of the clause constants.
 * createTable issues plain CREATE TABLE and CREATE INDEX statements, so it needs a database
 * without these objects; dropTable removes the table together with its indexes.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.model.ListSortOrder;
import me.welretor.util.DDLog;

/**
 * The class {@code ItemTable} provides a structure for accessing and managing
 * database calls for items.
 */
public class ItemTable extends BaseDatabaseTable {
    /**
     * Last path segment of CONTENT_URI; isItemUri and isBusinessSearch compare the first path
     * segment against it.
     */
    public static final String PATH_ITEM = "item";
    /**
     * Query parameter names used by buildAgendaUri and buildAgendaParentUri; their values are
     * epoch milliseconds, or 0 when the date was null.
     */
    public static final String START_TIME = "StartTime";
    public static final String END_TIME = "EndTime";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_ITEM).build();
    /**
     * Both MIME types are read from string resources through the inherited resources field while
     * the class initializes.
     */
    public static final String CONTENT_TYPE = resources.
            getString(R.string.provider_businesses_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.
            getString(R.string.provider_businesses_mimeType_item);

    // Default sort for items
    public static final String DEFAULT_SORT_ALPHA = "items." + ItemTable.ItemColumns.NAME + " COLLATE LOCALIZED";
    /**
     * Orders by item_last_name first and breaks ties by name. The items. prefix keeps name
     * unambiguous when a query joins another table that also has a name column.
     */
    public static final String LAST_NAME_SORT_ALPHA = ItemTable.ItemColumns.LAST_NAME + " COLLATE LOCALIZED, "
            + "items." + ItemTable.ItemColumns.NAME + " COLLATE LOCALIZED";
    /**
     * Ascending display_order with name as the tie-breaker; SQLite sorts NULL display_order values
     * before all others in ascending order.
     */
    public static final String DISPLAY_ORDER_SORT = ItemColumns.DISPLAY_ORDER+" ASC, "
            + "items." + ItemTable.ItemColumns.NAME + " COLLATE LOCALIZED";
    /**
     * Sorts by end_date alone, so items with equal end dates come back in no fixed order.
     */
    public static final String LIST_CHRONOLOGICAL_SORT_ORDER = ItemTable.ItemColumns.END_DATE + " ASC";
    /**
     * The case expression yields 1 for a NULL start_date and 0 otherwise, so undated rows go last;
     * the rest sort by start_date, then end_date, then name. Example: start dates NULL, 500 and
     * 200 come out as 200, 500, NULL.
     */
    public static final String AGENDA_CHRONOLOGICAL_SORT_ORDER = "case when " + ItemTable.ItemColumns.START_DATE
            + " is  null then 1 else 0 end , " + ItemTable.ItemColumns.START_DATE + " , "
            + ItemTable.ItemColumns.END_DATE + " , " + "items." + ItemTable.ItemColumns.NAME + " COLLATE LOCALIZED" ;

    /**
     * Lower-casing the last name makes smith and Smith compare equal, so name decides their order.
     */
    public static final String SPEAKER_SORT_ORDER = "LOWER(items."+ItemTable.ItemColumns.LAST_NAME+") ASC,"
            + "items." + ItemTable.ItemColumns.NAME + " COLLATE LOCALIZED";

    /**
     * SQL column names of the items table, shared by the DDL in createTable and by the sort
     * clauses above.
     */
    public interface ItemColumns {
        String ID = "id";
        String DESCRIPTION = "description";
        String IMAGE_URL = "image_url";
        String NAME = "name";
        String LIST_ID = "list_id";
        String USER_FAV = "user_fav";
        String AVERAGE_RATING = "average_rating";
        String CITY = "city";
        String STATE = "state";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String DISTANCE = "distance";
        String LOCATION = "location";
        String CURRENT_USER_RATING = "current_user_rating";
        String DISPLAY_ORDER = "display_order";
        String COMPLETE = "complete";
        String CAN_MESSAGE = "can_message";
        String CAN_REQUEST_INFORMATION = "can_request_information";
        String HAS_REQUESTED_INFORMATION = "has_requested_information";
        String START_DATE = "start_date";
        String END_DATE = "end_date";
        String LIST_NAME = "list_name";
        String SESSION_TRACK_IDS = "session_track_ids";
        String BOOTH_IDENTIFIER = "booth_identifier";
        String FIRST_NAME = "item_first_name";
        String LAST_NAME = "item_last_name";
        String FACEBOOK = "item_facebook";
        String TWITTER = "item_twitter";
        String LINKEDIN = "item_linkedIn";
        String PHONE_NUMBER = "item_phone_number";
        String EMAIL ="item_email";
        String WEBSITE = "item_website";
        String TITLE = "item_title";
        String SUMMARY = "summary";
        String CONNECTED_USER_ID = "item_connected_user_id";
        String COMPANY = "item_company";
        String FILTER_IDS = "filter_ids";
        String SURVEY_IDS = "survey_ids";
        String PARENT_ID ="parent_id";
    }

    /**
     * Produces item/list/{topicId}/search/{query}. The fourth segment is search, so
     * isBusinessSearch accepts it. appendPath encodes the query, so spaces or slashes stay inside
     * one segment.
     */
    public static Uri buildSearchUri(String topicId, String query) {
        return CONTENT_URI.buildUpon().appendPath("list").appendPath(topicId).appendPath("search").appendPath(query).build();
    }

    /**
     * Same shape as buildSearchUri, with ids and the comma-joined id list in place of list and
     * topicId. Example: ids [3, 8] and query tea give the segments item, ids, 3,8, search, tea.
     */
    public static Uri buildSearchUriForItemIdList(List<String> items, String query) {
        String csv= "";
        csv = createIdsCSV(items, csv);

        return CONTENT_URI.buildUpon().appendPath("ids").appendPath(csv).appendPath("search").appendPath(query).build();
    }


    public static Uri buildItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(itemId).build();
    }

    public static Uri buildAgendaByParentId(String parentId) {
        return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("parent_id").appendPath(parentId).build();
    }

    public static Uri buildExhibitorItemUri(String itemId){
        return CONTENT_URI.buildUpon().appendPath("exhibitor").appendPath(itemId).build();
    }

    public static Uri buildItemCompleteUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath("complete").appendPath(itemId).build();
    }

    /**
     * Checks only the first path segment against item; later segments are not inspected.
     */
    public static boolean isItemUri(Uri uri) {
        return PATH_ITEM.equals(uri.getPathSegments().get(0));
    }

    /**
     * Requires at least four path segments, with item first and search fourth. buildSearchUri,
     * buildSearchUriForItemIdList and buildGetItemByFilterSearchUri produce this layout.
     */
    public static boolean isBusinessSearch(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return PATH_ITEM.equals(segments.get(0)) && segments.size() >= 4 && "search".equals(segments.get(3));
    }

    public static Uri buildGetByTopicUri(String topicId){
        return CONTENT_URI.buildUpon().appendPath("list").appendPath(topicId).build();
    }

    public static Uri buildMicroSessionByListIdUri(String listId) {
        return CONTENT_URI.buildUpon().appendPath("micro_sessions").appendPath("list").appendPath(listId).build();
    }

    /**
     * The id list becomes one comma-joined segment, or 0 when the list is empty.
     */
    public static Uri buildMicroSessionByItemIdsUri(List<String> items) {
        String csv= "";
        csv = createIdsCSV(items, csv);

        return CONTENT_URI.buildUpon().appendPath("micro_sessions").appendPath("ids").appendPath(csv).build();
    }

    public static Uri buildHasMicroSessionUri(String listId) {
        return CONTENT_URI.buildUpon().appendPath("has_micro_sessions").appendPath(listId).build();
    }

    public static Uri buildHasMicroSessionAllAgendaUri() {
        return CONTENT_URI.buildUpon().appendPath("has_micro_sessions").build();
    }

    /**
     * A null start or end is sent as 0 rather than left out, so StartTime and EndTime are both
     * always present. Example: a start at epoch ms 1000 and no end give
     * agenda/{listId}?StartTime=1000&EndTime=0.
     */
    public static Uri buildAgendaUri(String listId, Date start, Date end) {
        long startTime = 0;
        long endTime = 0;

        if(start!=null){
            startTime=start.getTime();
        }

        if(end!=null){
            endTime=end.getTime();
        }

        return CONTENT_URI.buildUpon().appendPath("agenda").appendPath(listId).appendQueryParameter(START_TIME, "" + startTime).appendQueryParameter(END_TIME, "" + endTime).build();
    }

    /**
     * Same as buildAgendaUri with an extra parent_id query parameter, appended before the two time
     * parameters.
     */
    public static Uri buildAgendaParentUri(String listId, Date start, Date end, String parentId) {
        long startTime = 0;
        long endTime = 0;

        if(start!=null){
            startTime=start.getTime();
        }

        if(end!=null){
            endTime=end.getTime();
        }

        return CONTENT_URI.buildUpon().appendPath("agenda").appendPath(listId).appendQueryParameter("parent_id", parentId).appendQueryParameter(START_TIME, "" + startTime).appendQueryParameter(END_TIME, "" + endTime).build();
    }

    /**
     * An empty list becomes the single id 0 in the path, not an empty segment.
     */
    public static Uri buildItemListUri(List<String> itemIds){
        String csv= "";
        csv = createIdsCSV(itemIds, csv);

        return CONTENT_URI.buildUpon().appendPath("ids").appendPath(csv).build();
    }

    public static Uri buildAgendaItemListUri(List<String> itemIds){
        String csv= "";
        csv = createIdsCSV(itemIds, csv);

        return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("ids").appendPath(csv).build();
    }

    /**
     * Carries parentId as a parent_id query parameter, whereas buildAgendaByParentId puts it in
     * the path.
     */
    public static Uri buildDaysInAgendaUri(String listId, String parentId) {
        final Uri.Builder uri = CONTENT_URI.buildUpon().appendPath("agenda").appendPath("days").appendPath(listId);
        uri.appendQueryParameter(ItemTable.ItemColumns.PARENT_ID,parentId);
        return uri.build();
    }

    public static Uri buildMyAgendDaysUri(){
        final Uri.Builder uri = CONTENT_URI.buildUpon().appendPath("agenda").appendPath("ids").appendPath("days");
        return uri.build();
    }

    public static Uri buildAgendaFilterStatusUri(String listId){
        final Uri.Builder uri = CONTENT_URI.buildUpon().appendPath("agenda").appendPath("filter").appendPath(listId);
        return uri.build();
    }

    public static Uri buildAllUserAgendaUri(){
        return CONTENT_URI.buildUpon().appendPath("favorites").appendPath("item_timing").build();
    }

    public static Uri buildGetItemListTypeUri(String itemId){
        return CONTENT_URI.buildUpon().appendPath("listtype").appendPath(itemId).build();
    }

    public static Uri buildGetItemByFilterUri(String filterId){
        return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).build();
    }

    public static Uri buildGetItemByFilterSearchUri(String filterId, String query) {
        return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).appendPath("search").appendPath(query).build();
    }


    /**
     * Treats the int as an ordinal of ListSortOrder. An index outside values(), such as -1 or 99,
     * throws ArrayIndexOutOfBoundsException, which is logged and answered with DEFAULT_SORT_ALPHA.
     * Any constant not matched below also keeps that default.
     */
    public static String getSortOrder(int sortOrder) {
        String returnSortOrder=ItemTable.DEFAULT_SORT_ALPHA;

        try {
            ListSortOrder listSortOrder = ListSortOrder.values()[sortOrder];
            if(listSortOrder== ListSortOrder.ALPHABETICAL){
                returnSortOrder = ItemTable.DEFAULT_SORT_ALPHA;
            } else if(listSortOrder== ListSortOrder.CHRONOLOGICAL){
                returnSortOrder = ItemTable.LIST_CHRONOLOGICAL_SORT_ORDER;
            } else if(listSortOrder== ListSortOrder.DISPLAYORDER){
                returnSortOrder = ItemTable.DISPLAY_ORDER_SORT;
            }
        }catch(Exception e){
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }

        return returnSortOrder;
    }

    public static void createTable(SQLiteDatabase db) {
        // UNIQUE (id, complete) ON CONFLICT REPLACE makes an insert with an existing id and
        // complete pair delete the old row and store the new one, which gets a fresh _id. The same
        // id can still appear twice if the complete values differ. Dates are INTEGER columns that
        // default to 0.
        db.execSQL("CREATE TABLE " + "items" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemColumns.ID + " TEXT NOT NULL,"
                + ItemColumns.DESCRIPTION + " TEXT, "
                + ItemColumns.IMAGE_URL + " TEXT, "
                + ItemColumns.NAME + " TEXT, "
                + ItemColumns.LIST_ID + " INTEGER REFERENCES " + "list" + "(" + "list_id" + "),"
                + ItemColumns.USER_FAV + " INTEGER DEFAULT 0,"
                + ItemColumns.AVERAGE_RATING + " REAL DEFAULT 0,"
                + ItemColumns.CITY + " TEXT,"
                + ItemColumns.STATE + " TEXT, "
                + ItemColumns.LONGITUDE + " TEXT, "
                + ItemColumns.LATITUDE + " TEXT, "
                + ItemColumns.DISTANCE + " TEXT, "
                + ItemColumns.LOCATION + " TEXT, "
                + ItemColumns.CURRENT_USER_RATING + " INTEGER ,"
                + ItemColumns.DISPLAY_ORDER + " INTEGER ,"
                + ItemColumns.COMPLETE + " INTEGER DEFAULT 1,"
                + ItemColumns.CAN_MESSAGE + " INTEGER DEFAULT 0,"
                + ItemColumns.CAN_REQUEST_INFORMATION + " INTEGER DEFAULT 0,"
                + ItemColumns.HAS_REQUESTED_INFORMATION + " INTEGER DEFAULT 0,"
                + ItemColumns.START_DATE + " INTEGER DEFAULT 0,"
                + ItemColumns.END_DATE + " INTEGER DEFAULT 0,"
                + ItemColumns.LIST_NAME + " TEXT,"
                + ItemColumns.SESSION_TRACK_IDS + " TEXT,"
                + ItemColumns.BOOTH_IDENTIFIER + " TEXT ,"
                + ItemTable.ItemColumns.FIRST_NAME+" TEXT,"
                + ItemTable.ItemColumns.LAST_NAME+" TEXT ,"
                + ItemTable.ItemColumns.FACEBOOK + " TEXT,"
                + ItemTable.ItemColumns.TWITTER+" TEXT ,"
                + ItemTable.ItemColumns.LINKEDIN+" TEXT,"
                + ItemTable.ItemColumns.PHONE_NUMBER+" TEXT,"
                + ItemTable.ItemColumns.EMAIL+" TEXT,"
                + ItemTable.ItemColumns.WEBSITE+" TEXT,"
                + ItemTable.ItemColumns.TITLE+" TEXT,"
                + ItemTable.ItemColumns.SUMMARY+" TEXT, "
                + ItemTable.ItemColumns.CONNECTED_USER_ID+" TEXT ,"
                + ItemTable.ItemColumns.COMPANY+ " TEXT,"
                + ItemTable.ItemColumns.FILTER_IDS+ " TEXT,"
                + ItemTable.ItemColumns.SURVEY_IDS+ " TEXT,"
                + ItemTable.ItemColumns.PARENT_ID+ " TEXT,"
                + "UNIQUE" + " (" + ItemTable.ItemColumns.ID + ", " + ItemTable.ItemColumns.COMPLETE + ") ON CONFLICT REPLACE)");
        // createIndex has no IF NOT EXISTS, so it relies on the table being new. After dropTable
        // the indexes are gone with the table and can be created again.
        createIndex(db);
    }

    public static void dropTable(SQLiteDatabase db) {
        // SQLite drops the table's indexes with it, so createTable can follow without clashing on
        // index names.
        db.execSQL("DROP TABLE IF EXISTS " + "items");
    }

    /**
     * Appends the ids to csv with commas between them, using indexOf to decide whether a comma
     * follows. Example: [4, 7] gives 4,7. An empty list yields 0, so the path segment is never
     * empty. Callers pass an empty csv.
     */
    private static String createIdsCSV(List<String> items, String csv) {
        if(items.isEmpty()){
            csv="0";
        }else{
            for(String id: items){
                csv=csv+id;
                if(items.indexOf(id)<items.size()-1){
                    csv=csv+",";
                }
            }
        }
        return csv;
    }


    /**
     * The composite index behind the name items_end_date lets SQLite filter on list_id and then
     * range over or order by start_date from a single index.
     */
    private static void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX  " + "items" + "_" + ItemColumns.ID + " ON " + "items"
                + "( " + ItemColumns.ID + " )");
        db.execSQL("CREATE INDEX  " + "items" + "_" + ItemColumns.END_DATE + " ON " + "items"
                + "( " + ItemColumns.LIST_ID + "," + ItemTable.ItemColumns.START_DATE + " )");
        db.execSQL("CREATE INDEX  " + "items" + "_" + ItemColumns.PARENT_ID + " ON " + "items"
                + "( " + ItemColumns.PARENT_ID + " )");
    }
}
