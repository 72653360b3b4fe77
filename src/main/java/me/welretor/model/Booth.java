/*
 * Holds one booth as read from the server and turns it into a content provider insert for the
 * booth table.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import me.welretor.db.tables.BoothTable;

/**
 * An exhibitor booth on a map level.
 */
public class Booth extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String itemId;
    private String levelId;

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Builds one insert row per booth, keyed by the server id. The args are ignored, and null
        // fields are written as null values.
        batch.add(ContentProviderOperation.newInsert(BoothTable.CONTENT_URI)
                .withValue("booth_id", id)
                .withValue("booth_name", name)
                .withValue("booth_item_id", itemId)
                .withValue("booth_level_id", levelId)
                .build());
        return batch;
    }
}
