/*
 * Defines the list table, one row per list id with name, description, type and sort codes, image,
 * hidden flag and owning subject. It also builds URIs for a single list, for the lists of a
 * subject, and for a search within a subject.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Schema and content URIs for the lists of the event. Type and sort hold the ordinals of ListType
 * and ListSortOrder; a list may belong to a subject, a list of lists.
 */
public class ListTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIST).build();

    public interface ListColumns {
        String LIST_ID = "list_id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String TYPE = "type";
        String SORT = "sort";
        String IMAGE_URL = "image_url";
        String IS_HIDDEN = "is_hidden";
        String SUBJECT_ID = "subject_id";
    }

    public static Uri buildListUri(String listId) {
        return CONTENT_URI.buildUpon().appendPath(listId).build();
    }

    /**
     * The lists of a subject.
     */
    public static Uri buildGetBySubjectId(String subjectId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_SUBJECT).appendPath(subjectId).build();
    }

    public static Uri buildListSearchUri(String subjectId, String query) {
        // Builds on the subject URI, giving base/PATH_SUBJECT/subjectId/PATH_SEARCH/query. A
        // search is therefore always scoped to one subject, and each piece is encoded as its own
        // segment.
        return buildGetBySubjectId(subjectId).buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // type and sort default to 0, so a row written without them reads back as ordinal 0 of
        // each. Inserting a list id that is already stored replaces the whole row, so hidden and
        // subject reset unless they are given again.
        db.execSQL("CREATE TABLE list ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ListColumns.LIST_ID + " TEXT NOT NULL, "
                + ListColumns.NAME + " TEXT, "
                + ListColumns.DESCRIPTION + " TEXT, "
                + ListColumns.TYPE + " INTEGER DEFAULT 0, "
                + ListColumns.SORT + " INTEGER DEFAULT 0, "
                + ListColumns.IMAGE_URL + " TEXT, "
                + ListColumns.IS_HIDDEN + " INTEGER DEFAULT 0, "
                + ListColumns.SUBJECT_ID + " TEXT, "
                + "UNIQUE (list_id) ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS list");
    }
}
