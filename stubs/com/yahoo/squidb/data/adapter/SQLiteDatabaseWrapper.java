/*
 * Small working replacement of SquiDB 2.x (not served): the open database handed to
 * SquidDatabase.onUpgrade, wrapping Android's SQLiteDatabase.
 */
package com.yahoo.squidb.data.adapter;

import android.database.sqlite.SQLiteDatabase;

public class SQLiteDatabaseWrapper {

    private final SQLiteDatabase mDatabase;

    public SQLiteDatabaseWrapper(SQLiteDatabase database) {
        mDatabase = database;
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }
}
