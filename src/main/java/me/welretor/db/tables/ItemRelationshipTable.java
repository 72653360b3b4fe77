/*
 * Defines the item_relationship table, which links a source item to a target item with a type,
 * along with its content URIs and SQL. It redeclares the resources, authority and base URI that
 * BaseDatabaseTable already provides, reading the same string resource, so its URIs share the
 * authority of the other tables. createTable creates the table and then an index, so a second run
 * needs dropTable first.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class ItemRelationshipTable extends  BaseDatabaseTable {

    /**
     * These static fields hide the inherited ones of the same name; code in this class resolves to
     * these copies.
     */
    public static Resources resources = WelreTorApplication.getInstance().getResources();

    public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);

    public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_dir);

    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_item);

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);


    /**
     * These segments are private, so only the builders below can produce them.
     */
    private static final String PATH_ITEM_RELATIONSHIP = "item_relationship";
    private static final String PATH_SOURCE_ITEM_RELATIONSHIP = "source";
    private static final String PATH_TARGET_ITEM_RELATIONSHIP = "target";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_RELATIONSHIP).build();

    public static final String RELATIONSHIP_TYPE = "TYPE";


    public interface ItemRelationshipColumns {
        String ITEM_RELATIONSHIP_TYPE = "item_relationship_type";
        String TARGET_ITEM_ID = "target_item_id";
        String SOURCE_ITEM_ID = "source_item_id";
        String ITEM_RELATIONSHIP_ID = "item_relationship_id";
    }

    public static Uri createByItemRelationshipID(String id) {
        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    public static Uri createByItemRelationshipSource(String relationshipSource) {
        return CONTENT_URI.buildUpon().appendPath(PATH_SOURCE_ITEM_RELATIONSHIP).appendPath(relationshipSource).build();
    }

    public static Uri createByItemRelationshipTarget(String relationShipTarget,String relationshipType)
    {
        return CONTENT_URI.buildUpon().appendPath(PATH_TARGET_ITEM_RELATIONSHIP).appendPath(relationShipTarget).appendQueryParameter(RELATIONSHIP_TYPE, relationshipType).build();
    }

    public static void createTable(SQLiteDatabase db)
    {

        // Both item ids are required and reference items(id); a repeated item_relationship_id
        // replaces the earlier row through ON CONFLICT REPLACE.
        db.execSQL("CREATE TABLE item_relationship ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ItemRelationshipColumns.ITEM_RELATIONSHIP_TYPE +" TEXT, "
                + ItemRelationshipColumns.TARGET_ITEM_ID + " TEXT NOT NULL REFERENCES items(id) , "
                + ItemRelationshipColumns.SOURCE_ITEM_ID + " TEXT NOT NULL REFERENCES items(id) , "
                + ItemRelationshipColumns.ITEM_RELATIONSHIP_ID + " TEXT NOT NULL , "
                + "UNIQUE (item_relationship_id) ON CONFLICT REPLACE)");

        createIndex(db);

    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS item_relationship");

    }

    private static void createIndex(SQLiteDatabase db)
    {
        // The index leads with source_item_id, so it serves filters on the source alone or on
        // source and target together.
        String createIndexQuery = "CREATE INDEX  item_relationship_" + ItemRelationshipColumns.SOURCE_ITEM_ID+" ON item_relationship( " + ItemRelationshipColumns.SOURCE_ITEM_ID + " , " + ItemRelationshipColumns.TARGET_ITEM_ID + " )";
        db.execSQL(createIndexQuery);
    }
}
