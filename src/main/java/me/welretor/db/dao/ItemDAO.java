/*
 * Serves reads of the items table for content-provider URIs and writes single items back through
 * the ContentResolver. Query methods take ids or a search term from the URI path, usually the last
 * segment or segments 2 and 4. Most of them check the id with DAOUtils.isValidId and return null
 * when it fails; otherwise they build a cursor with rawQuery, db.query or SQLiteQueryBuilder. Many
 * restrict results to complete items. The agenda queries combine filters flagged filer_is_applied
 * for the list, URI query parameters and, when the USE_AGENDA_FOR_MYAGENDA cloud setting is on,
 * the favourite item ids held by UserContextCacheImpl. Returned cursors belong to the caller, who
 * must close them.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Item;
import me.welretor.model.ListSortOrder;
import me.welretor.model.ListType;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.ArrayUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class ItemDAO extends BaseDao {
    @Override
    public String type() {
        return "Item";
    }

    @Override
    public void cache(Context context, BaseModel data, Object...args) throws Exception
    {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(ItemTable.buildItemUri(data.getId()), ((Item)data).getContentValues(true));
        contentResolver.notifyChange(ItemTable.buildItemUri(data.getId()), null);
        contentResolver.notifyChange(ItemTable.buildItemCompleteUri(data.getId()), null);
    }

    /**
     * Returns the complete items of one list, or null when the list id is missing or invalid.
     */
    protected Cursor getItemByListId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String listId = uri.getLastPathSegment();
        Cursor c = null;
        if (listId != null && DAOUtils.isValidId(listId)) {

            if (StringUtils.isBlank(sortOrder)) {
                // fall back to the sort order stored for the list
                Cursor cursor = db.query("list", new String[]{"sort"},
                        "list_id = '" + listId +"'", null, null, null, null);

                // When the list has no row, this default sort ordinal of ALPHABETICAL is used.
                int listSort = ListSortOrder.ALPHABETICAL.ordinal();
                if (cursor != null && cursor.moveToFirst()) {
                    listSort = cursor.getInt(0);
                }
                // The lookup cursor is closed before the main query, so it does not stay open
                // alongside the returned cursor.
                if (cursor != null) cursor.close();
                sortOrder = ItemTable.getSortOrder(listSort);
            }

            String select = "list_id = ? AND complete != 0";
            // From here on sortOrder carries its own " order by " prefix, so the concatenation
            // below reads "... complete != 0 order by <clause>".
            sortOrder = " order by " + sortOrder;

            String colums = DAOUtils.getColumsfromProj(projection);

            String query = "SELECT Distinct " + colums + " FROM items where " + select + sortOrder;
            c = db.rawQuery(query, new String[]{listId});
        }
        return c;
    }


    /**
     * Segment 2 of the path is the list id and segment 4 is the search text. A blank search
     * becomes "%%", which matches any non-null description or name, so every complete item of the
     * list with at least one of those fields comes back.
     */
    protected Cursor searchBusiness(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        String topicId = segments.get(2);
        String searchQuery = segments.get(4);
        Cursor c = null;

        if (topicId == null || !DAOUtils.isValidId(topicId))
            return c;

        if (StringUtils.isBlank(searchQuery)) {
            searchQuery = "";
        }

        String select = "list_id = ? AND complete != 0 AND ( description LIKE ? OR " +
                "name LIKE ? )";
        String searchQueryWild = "%" + searchQuery + "%";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("items");

        c = sQB.query(db, projection, select, new String[]{topicId, searchQueryWild, searchQueryWild}, null, null, sortOrder);
        return c;
    }

    protected Cursor getMicroSessionCount(Uri uri, String[] projection, SQLiteDatabase db) {
        String listId = uri.getLastPathSegment();
        Cursor c = null;
        if (listId != null && DAOUtils.isValidId(listId)) {
            String select = "list_id = ?";
            // Grouped by parent_id, this gives one row per parent. A missing or invalid list id
            // does not return null; it falls back to counting across all lists.
            c = db.query("items", projection, select, new String[]{uri.getLastPathSegment()}, "parent_id", null, null, null);
        } else {
            c = db.query("items", projection, null, null, "parent_id", null, null, null);
        }
        return c;
    }

    protected Cursor getMicroSessionCountByItemIds(Uri uri, String[] projection, SQLiteDatabase db) {
        // The last segment is a comma-separated id list that is not validated here. The
        // placeholder count is derived from the same array that is bound, so ids and placeholders
        // stay paired.
        String[] itemIds = uri.getLastPathSegment().split(",");
        String select = "parent_id IN (" + DAOUtils.makePlaceholders(itemIds.length) + ")";
        Cursor c = db.query("items", projection, select, itemIds, "parent_id", null, null, null);
        return c;
    }

    protected Cursor hasMicroSessions(Uri uri, SQLiteDatabase db) {
        String listId = uri.getLastPathSegment();
        Cursor c = null;
        if (listId != null && DAOUtils.isValidId(listId)) {
            // Yields a single count row, and callers read column 0. An invalid list id gives null
            // instead.
            String[] projection = {"count(*)"};
            String select = "parent_id IS NOT NULL AND list_id = ?";
            c = db.query(true, "items", projection, select, new String[]{listId}, null, null, null, null);
        }
        return c;
    }

    protected Cursor hasMicroSessionsInAllLists(SQLiteDatabase db) {
        Cursor c = null;
        String[] projection = {"count(*)"};
        // Same count as hasMicroSessions, but with no list restriction.
        String select = "parent_id IS NOT NULL ";
        c = db.query(true, "items", projection, select, null, null, null, null, null);
        return c;
    }

    protected Cursor getAgendaChildSessions(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String itemId = uri.getLastPathSegment();
        Cursor c = null;
        if (DAOUtils.isValidId(itemId)) {
            // Children of one item whose type equals the AGENDA ordinal. Grouping by items.id
            // collapses the duplicate rows produced when a child has several filter references.
            String select = "parent_id = ? AND type = " + ListType.AGENDA.ordinal();
            c = db.query(true, "items LEFT OUTER JOIN list" +
                            " ON items.list_id = list.list_id LEFT OUTER JOIN filter_reference ON items.id = " +
                            "filter_reference.item_id LEFT OUTER JOIN filter ON filter_reference.filter_id = " +
                            "filter.filter_id",
                    projection, select, new String[]{itemId}, "items.id", null, sortOrder, null);
        }
        return c;
    }

    protected Cursor getItemById(Uri uri, String[] projection, SQLiteDatabase db) {
        Cursor c = null;
        String itemId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(itemId)) {
            return c;
        }
        // Incomplete items match nothing, so an existing but incomplete item yields an empty
        // cursor, not null.
        String select = "id = ? and complete != 0";
        String colums = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + colums + " FROM items where " + select;
        c = db.rawQuery(query, new String[]{itemId});
        return c;
    }

    protected Cursor getExhibitorItemById(Uri uri, String[] projection, SQLiteDatabase db) {
        Cursor c = null;
        String itemId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(itemId)) {
            return c;
        }

        String select = "id = ? and complete != 0";
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Adds the exhibitor portal mapping columns. Distinct removes identical rows that the join
        // repeats.
        builder.setTables("items LEFT OUTER JOIN exhibitor_portal_mapping ON  items.id = exhibitor_portal_mapping.item_id");
        builder.setDistinct(true);
        c = builder.query(db,projection,select,new String[]{itemId},null,null,null);
        return c;
    }

    protected Cursor getMultipleItemByIds(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String[] itemIds = uri.getLastPathSegment().split(",");
        Cursor c;


        // A single invalid id in the comma-separated list rejects the whole request with null.
        for (int i = 0; i < itemIds.length; i++) {
            if (!DAOUtils.isValidId(itemIds[i])) {
                c = null;
                return c;
            }
        }
        // Requires complete = 1, which is stricter than the != 0 used elsewhere, and excludes
        // agenda-type rows. sortOrder must be non-empty.
        String select = "id IN (" + DAOUtils.makePlaceholders(itemIds.length) + ") AND complete = 1 AND type != " + ListType.AGENDA.ordinal();
        String colums = DAOUtils.getColumsfromProj(projection);


        String query = "SELECT distinct " + colums + " FROM items LEFT OUTER JOIN list" +
                " ON items.list_id = list.list_id where " + select + " order by " + sortOrder;
        c = db.rawQuery(query, itemIds);
        return c;
    }

    protected Cursor getMultipleAgendaByIds(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String[] itemIds = uri.getLastPathSegment().split(",");
        Cursor c;


        for (int i = 0; i < itemIds.length; i++) {
            if (!DAOUtils.isValidId(itemIds[i])) {
                c = null;
                return c;
            }
        }

        // Mirror of getMultipleItemByIds restricted to agenda rows. GROUP BY items.id keeps one
        // row per item despite the filter joins.
        String select = "id IN (" + DAOUtils.makePlaceholders(itemIds.length) + ") AND complete = 1 AND type = " + ListType.AGENDA.ordinal();
        String colums = DAOUtils.getColumsfromProj(projection);


        String query = "SELECT distinct " + colums + " FROM items LEFT OUTER JOIN list" +
                " ON items.list_id = list.list_id LEFT OUTER JOIN filter_reference" +
                " ON items.id = filter_reference.item_id" +
                " LEFT OUTER JOIN filter" +
                " ON filter_reference.filter_id = filter.filter_id where " + select +
                " GROUP BY items.id order by " + sortOrder;
        c = db.rawQuery(query, itemIds);
        return c;
    }


    /**
     * Builds the agenda of one list. It keeps only items referenced by any applied filter (when
     * some filter is applied), items inside the StartTime–EndTime window (when both are non-zero),
     * items under the optional parent_id, and, when the cloud setting is on, only favourites.
     */
    protected Cursor getAgendaByTopicId(Uri uri, String[] projection, SQLiteDatabase db) {

        String topicId = uri.getLastPathSegment();
        List<String> filterTrackIDs = new ArrayList<>();

        Cursor c = null;
        if (topicId == null || !DAOUtils.isValidId(topicId)) {
            return c;
        }

        String select;
        // The case expression sorts 0 for dated items and 1 for undated ones, so items with no
        // start date come last; ties are then ordered by start, end and localized name.
        String sortOrder = "case when start_date is  null then 1 else 0 end , start_date , " +
                "end_date , items.name COLLATE LOCALIZED";

        Cursor appliedFilterTrack = db.query("filter", new String[]{"filter_id"},
                "filer_is_applied= ? AND list_id =  ? ", new String[]{"1", topicId},
                null, null, null);

        while (appliedFilterTrack.moveToNext()) {
            filterTrackIDs.add(appliedFilterTrack.getString(0));
        }
        if (appliedFilterTrack != null) appliedFilterTrack.close();

        String filterWhere = null;
        if (!filterTrackIDs.isEmpty()) {
            filterWhere = "items.id in (select filter_reference.item_id from filter_reference where "+
                    "filter_reference.filter_id IN ("+DAOUtils.makePlaceholders(filterTrackIDs.size()) +"))";
        }
        if (!StringUtils.isEmpty(filterWhere))
            filterWhere = " AND  ( " + filterWhere + " ) ";
        else filterWhere = "";

        // Both query parameters must be present and numeric; Long.valueOf throws
        // NumberFormatException on null or text. Setting either one to 0 disables the BETWEEN
        // window, which includes both ends.
        long StartTime = Long.valueOf(uri.getQueryParameter("StartTime"));
        long EndTime = Long.valueOf(uri.getQueryParameter("EndTime"));
        String extranWhere = "";
        if (StartTime != 0 && EndTime != 0)
            extranWhere = " AND ( start_date BETWEEN " + StartTime + " AND " + EndTime + " ) ";

        String parent_id = uri.getQueryParameter("parent_id");
        String parentWhere;
        if (!StringUtils.isEmpty(parent_id)) {
            parentWhere = " AND parent_id= ?";
        }else
            parentWhere = "";

        // The list id and the two times are written in literally, so only the filter, parent and
        // favourite clauses add placeholders.
        select = "items.list_id = " + topicId + extranWhere + filterWhere + parentWhere + " AND complete != 0 ";

        // Arguments are appended in the same order as their placeholders appear in select: filter
        // ids, then parent_id, then favourites. Reordering either side would bind values to the
        // wrong clause.
        List<String> selectionArgs = new ArrayList<>();
        if (!filterTrackIDs.isEmpty()) selectionArgs.addAll(filterTrackIDs);
        if (!StringUtils.isEmpty(parent_id)) selectionArgs.add(parent_id);
        if (CloudConfigFileManager.isSettingEnabled(WelreTorApplication.getInstance(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA)) {
            List<String> favs = UserContextCacheImpl.getInstance().getFavoriteItemIds();
            if (favs != null && !favs.isEmpty()) {
                selectionArgs.addAll(favs);
                select += " and id IN (" + DAOUtils.makePlaceholders(favs.size()) + ") ";
            } else {
                // no favorites: match nothing
                selectionArgs.add("0");
                select += " and id IN (?) ";
            }
        }

        String groupBy = "items.id";

        String colums = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + colums + " FROM items"
                +" LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id"
                + " LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id"
                +" where " + select + " group by " +groupBy
                +" order by " + sortOrder;
        // With no placeholders in use, null is passed instead of an empty array.
        c = db.rawQuery(query, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]));
        return c;
    }

    /**
     * Returns the distinct non-zero start dates of a list's items, which the caller treats as
     * agenda days.
     */
    protected Cursor getAgendaDays(Uri uri, SQLiteDatabase db) {
        String[] selectionArgs = null;
        String topicId = uri.getLastPathSegment();
        String parentId = uri.getQueryParameter("parent_id");


        Cursor c = null;

        String select;

        if (!DAOUtils.isValidId(topicId)) {
            return c;
        }
        select = "items.list_id = " + topicId + " and start_date != 0  and parent_id IS ";

        List<String> args = new ArrayList<>();
        // A missing parent_id or the word "null" (in any case) gives IS NULL. "not null" with any
        // case or spacing, such as "Not   Null", gives IS NOT NULL. Any other value is bound as a
        // parent id.
        String parentKeyword = parentId == null ? "null" : parentId.trim();
        if ("null".equalsIgnoreCase(parentKeyword)) {
            select += "NULL";
        } else if ("not null".equalsIgnoreCase(parentKeyword.replaceAll("\\s+", " "))) {
            select += "NOT NULL";
        } else {
            select += "?";
            args.add(parentId);
        }

        if (CloudConfigFileManager.isSettingEnabled(WelreTorApplication.getInstance(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA)) {
            List<String> favs = UserContextCacheImpl.getInstance().getFavoriteItemIds();
            // An empty favourites list gets a single "0" so the IN clause is never empty.
            if (favs.isEmpty()) {
                favs.add("0");
            }
            select += " and id IN (" + DAOUtils.makePlaceholders(favs.size()) + ") ";
            args.addAll(favs);
        }

        // selectionArgs stays null when neither a parent id nor favourites were bound.
        if (!args.isEmpty()) {
            selectionArgs = args.toArray(new String[args.size()]);
        }

        // This clause adds no placeholder, so it can follow the argument building. When the list
        // has an applied filter, only rows joined to an applied filter count.
        if (areFiltersAppliedForTopic(db, topicId))
            select += " AND filter.filer_is_applied = 1";

        String query = "SELECT distinct start_date FROM items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id"
                                +" LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id"
                                +" where " + select + " order by start_date";

        c = db.rawQuery(query, selectionArgs);

        return c;
    }

    protected Cursor getAgendaDaysByItemId(Uri uri, SQLiteDatabase db) {
        String selectionArgs[] = null;
        Cursor c = null;

        // Unlike getAgendaDays, this ignores the URI and the cloud setting and always restricts to
        // the favourite ids.
        List<String> favs = UserContextCacheImpl.getInstance().getFavoriteItemIds();
        if (favs.isEmpty()) {
            favs.add("0");
        }
        String select = "id IN (" + DAOUtils.makePlaceholders(favs.size()) + ") ";
        selectionArgs = favs.toArray(new String[favs.size()]);

        String query = "SELECT distinct start_date FROM items where " + select + " order by start_date";
        c = db.rawQuery(query, selectionArgs);
        return c;
    }

    protected Cursor getAgendaFilterStatus(Uri uri, String[] projection, SQLiteDatabase db) {

        Cursor c = null;
        String topicId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(topicId)) {
            return c;
        }

        // Reports two flags: whether any filter of the list is applied, and whether the list has
        // any filter at all. An applied filter implies both.
        boolean isFiltered = areFiltersAppliedForTopic(db, topicId);
        boolean hasfilteringEnabled = false;
        if (isFiltered) {
            hasfilteringEnabled = true;
        } else {
            Cursor filter = db.query("filter", new String[]{"filter_id"},
                    "list_id =  ? ", new String[]{topicId}, null, null, null);

            if (filter.moveToFirst()) {
                hasfilteringEnabled = true;
            }
            filter.close();
        }
        // String.format fills the projection's slots in order with hasfilteringEnabled and then
        // isFiltered, each as 1 or 0; any other % in the columns would be read as a format
        // specifier.
        String colums = DAOUtils.getColumsfromProj(projection);
        // the projection carries format slots for the "has filters" and "is filtered" flags
        colums = String.format(colums, hasfilteringEnabled ? 1 : 0, isFiltered ? 1 : 0);

        // The single row only carries the computed flags. If items is empty, the cursor has no
        // rows at all.
        String query = "select " + colums + " from items limit 1 ";
        c = db.rawQuery(query, null);
        return c;
    }

    protected Cursor getAllAgendaFavorites(String[] projection, String sortOrder, SQLiteDatabase db) {
        String colums = DAOUtils.getColumsfromProj(projection);
        // Favourites here come from the user_fav column rather than the cached id list, and
        // undated items (start_date 0) are excluded.
        String select = "items.user_fav = 1 AND items.start_date != 0";
        String query = "SELECT distinct " + colums + " FROM items where " + select + " order by " + sortOrder;
        return db.rawQuery(query, null);
    }

    protected Cursor getItemsByFilterId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        Cursor cursor = null;
        final String filterId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(filterId)) {
            return cursor;
        }
        final  String colums = DAOUtils.getColumsfromProj(projection);
        final String query = "select distinct " + colums + " from items LEFT OUTER JOIN filter_reference ON " +
                "items.id = filter_reference.item_id"
                + " where " + " filter_id =  ? " + "order by " + sortOrder;
        cursor = db.rawQuery(query, new String[]{filterId});
        return cursor;
    }

    protected Cursor searchItemByFilterId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        // Segment 2 of the path is the filter id and segment 4 is the search text. A blank search
        // matches any non-null description or name.
        String filterId = segments.get(2);
        Cursor c = null;
        if (!DAOUtils.isValidId(filterId)) {
            return c;
        }

        String searchQuery = segments.get(4);
        if (StringUtils.isBlank(searchQuery)) {
            searchQuery = "";
        }
        String select = "filter_id =  ? AND ( description LIKE  ? OR " +
                "name LIKE ? )";
        String searchQueryWild = "%" + searchQuery + "%";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("items LEFT OUTER JOIN filter_reference ON items.id"
                + " = filter_reference.item_id");
        c = sQB.query(db, projection, select, new String[]{filterId, searchQueryWild, searchQueryWild}, null, null, sortOrder);
        return c;
    }

    protected Cursor getItemListType(Uri uri, SQLiteDatabase db) {
        Cursor c = null;
        final String itemId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(itemId))
            return c;

        // Looks up the type of the list containing the item. Distinct gives at most one row per
        // type.
        final String query = "select distinct type from list where " + " list_id in (select list_id from " +
                "items where id =  ? ) ";
        c = db.rawQuery(query, new String[]{itemId});
        return c;
    }

    protected Cursor getCompleteItem(Uri uri, String[] projection, SQLiteDatabase db) {
        Cursor c = null;
        final String itemId = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(itemId))
            return c;

        // Only items whose complete flag is exactly 1 are returned.
        final String select = "id = ? and complete = 1";
        final String colums = DAOUtils.getColumsfromProj(projection);
        final String query = "SELECT distinct " + colums + " FROM items where " + select;
        c = db.rawQuery(query, new String[]{itemId});
        return c;
    }

    protected Cursor searchFromItemIdList(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        // The ids in segment 2 are not validated. Segment 4 is the search text.
        String[] itemIds = segments.get(2).split(",");
        String searchQuery = segments.get(4);
        if (StringUtils.isBlank(searchQuery)) {
            searchQuery = "";
        }
        String searchQueryWild = "%" + searchQuery + "%";
        String[] searchArgs = new String[]{searchQueryWild, searchQueryWild};

        String select = "id IN (" + DAOUtils.makePlaceholders(itemIds.length) + ") " +
                "AND complete != 0 AND ( description LIKE ? OR " +
                "name LIKE ? )";

        // The concatenated arguments list the ids first and then the two patterns, matching the
        // placeholder order in select.
        String[] where = ArrayUtils.addAll(itemIds, searchArgs);


        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("items");
        Cursor c = sQB.query(db, projection, select, where, null, null, sortOrder);

        return c;
    }

    /**
     * Returns true when at least one filter of the list has filer_is_applied = 1. The cursor is
     * closed before returning, and a null cursor counts as false.
     */
    private boolean areFiltersAppliedForTopic(@NonNull final SQLiteDatabase db, @NonNull String topicId) {
        Cursor appliedFilterTrack = db.query("filter", new String[]{"filter_id"},
                "filer_is_applied= ? AND list_id =  ? ", new String[]{"1", topicId},
                null, null, null);

        boolean hasFilteringEnabled = false;
        if (appliedFilterTrack != null) {
            if (appliedFilterTrack.moveToFirst()) {
                hasFilteringEnabled = true;
            }
            appliedFilterTrack.close();
        }
        return hasFilteringEnabled;
    }

}
