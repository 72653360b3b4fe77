/*
 * Builds read-only SQLite cursors over the filter table for content URIs. Each method takes a
 * group, list or item id (or a search term) from the URI path and returns a cursor. Where the id
 * is checked with DAOUtils.isValidId and fails, the method returns null. Several queries left-join
 * filter_reference so each filter is paired with the items that reference it, and grouping by
 * filter.filter_id folds those pairs back into one row per filter. The caller owns and must close
 * the returned cursor.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class FilterDAO extends BaseDao{

    @Override
    public String type()
    {
        return "Filter";
    }

    /**
     * The list id is pasted straight into the SQL only after isValidId accepts it. sortOrder
     * follows "order by" unguarded, so it must be a non-empty clause or the statement fails to
     * parse.
     */
    protected Cursor getFilterByListId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db)
    {
        Cursor c = null;
        String listId = uri.getLastPathSegment();
        if (DAOUtils.isValidId(listId)) {
            String select = "list_id = " + listId;
            String columns = DAOUtils.getColumsfromProj(projection);
            String query = "Select distinct " + columns + " from filter where " + select +
                    " order by " + sortOrder;
            c = db.rawQuery(query, null);
        }
        return c;
    }

    protected Cursor getItemCountByFilterGroupId(Uri uri, String[] projection, SQLiteDatabase db, String sortOrder)
    {
        String filterGroupId = uri.getLastPathSegment();
        Cursor c = null;

        if (!DAOUtils.isValidId(filterGroupId)) {
            return c;
        }
        // The group id is bound as an argument rather than concatenated.
        String select = "filter_group_id = ? ";
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "Select " + columns + " from filter LEFT OUTER JOIN filter_reference" +
                " ON  filter.filter_id = filter_reference.filter_id where " + select +
                " group by  filter.filter_id order by " + sortOrder;
        c = db.rawQuery(query, new String[]{filterGroupId});
        return c;
    }

    /**
     * Expects a path where segment 2 is the group id and segment 4 is the search text; with fewer
     * than five segments, List.get throws. The group id is not validated here. The text is trimmed
     * and wrapped as a substring pattern, so " hall " becomes "%hall%".
     */
    protected Cursor getItemCountByGroupIdSearch(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db)
    {
        List<String> segments = uri.getPathSegments();

        String filterGroupId = segments.get(2);
        String searchQuery = segments.get(4).trim();
        String searchQueryWild = "%" + searchQuery + "%";

        String where = "filter_group_id = ? AND  filter_name LIKE ?";
        String groupBy = "filter.filter_id";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("filter LEFT OUTER JOIN filter_reference" +
                " ON  filter.filter_id = filter_reference.filter_id");

        Cursor c = sQB.query(db, projection, where, new String[]{filterGroupId, searchQueryWild}, groupBy, null, sortOrder);
        return c;
    }

    protected Cursor getExhibitorCategoryByItemId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db)
    {
        String itemId = uri.getLastPathSegment();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("filter LEFT OUTER JOIN filter_reference ON  " +
                "filter.filter_id = filter_reference.filter_id");

        // The group type is fixed to "ExhibitorCategory", and with no grouping one row comes back
        // per matching filter reference.
        String select = "item_id =  ? and filter_group_type = ?";
        Cursor cursor = sqb.query(db, projection, select, new String[]{itemId, "ExhibitorCategory"}, null, null, sortOrder);
        return cursor;
    }

    protected Cursor getFilterGroupByGroupId(Uri uri, String[] projection, SQLiteDatabase db)
    {
        Cursor c = null;
        String filterGroupId = uri.getLastPathSegment();
        if (DAOUtils.isValidId(filterGroupId)) {
            // Filters with no list_id are left out, and the distinct query drops duplicate rows.
            String select = "filter_group_id = ?  AND list_id IS NOT NULL";
            c = db.query(true, "filter", projection, select, new String[]{filterGroupId}, null, null, null, null);
        }
        return c;
    }
}
