/*
 * Turns each Hashtag in the list into ContentValues and passes the whole array to the content
 * resolver as one bulk insert at HashtagTable.CONTENT_URI.
 */
package me.welretor.db.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import me.welretor.db.tables.HashtagTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Hashtag;

/**
 * Caches the hashtags found for a #tag.
 */
public class HashTagDAO extends BaseDao {

    @Override
    public String type() {
        return "Hashtag";
    }

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        ContentValues[] values = new ContentValues[data.size()];
        for (int i = 0; i < values.length; i++) {
            // Any element that is not a Hashtag throws ClassCastException here, before any row is
            // inserted.
            values[i] = ((Hashtag) data.get(i)).getContentValues();
        }
        context.getContentResolver().bulkInsert(HashtagTable.CONTENT_URI, values);
    }
}
