package me.welretor.ui.itemlists;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;

import me.welretor.db.tables.ItemTable;

/**
 * Keeps the stored item in step with the server after an information request is sent or
 * cancelled, so the item's screens show the right action next time.
 */
public class RequestInformationHelper {

    public static void updateItem(Context context, String itemId, boolean hasRequestedInformation) {
        ContentValues values = new ContentValues();
        values.put(ItemTable.ItemColumns.HAS_REQUESTED_INFORMATION, hasRequestedInformation ? 1 : 0);
        new AsyncQueryHandler(context.getContentResolver()) {
        }.startUpdate(0, null, ItemTable.buildItemUri(itemId), values, null, null);
    }
}
