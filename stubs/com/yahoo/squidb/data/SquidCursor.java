/*
 * Small working replacement of SquiDB 2.x (not served): the cursor of a model query, typed by
 * the model its rows are read into.
 */
package com.yahoo.squidb.data;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SquidCursor<T extends AbstractModel> extends CursorWrapper {

    SquidCursor(Cursor cursor) {
        super(cursor);
    }
}
