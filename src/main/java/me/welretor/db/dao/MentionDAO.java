/*
 * Turns each Mention into ContentValues and bulk-inserts the array at UserTable.CONTENT_URI, so
 * mention results are written to the user table rather than to a table of their own.
 */
package me.welretor.db.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import me.welretor.db.tables.UserTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Mention;

/**
 * Caches the users found for an @mention as users that are not complete.
 */
public class MentionDAO extends BaseDao {

    @Override
    public String type() {
        return "Mention";
    }

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        ContentValues[] values = new ContentValues[data.size()];
        for (int i = 0; i < values.length; i++) {
            // Any element that is not a Mention throws ClassCastException here, before any row is
            // inserted.
            values[i] = ((Mention) data.get(i)).getContentValues();
        }
        context.getContentResolver().bulkInsert(UserTable.CONTENT_URI, values);
    }
}
