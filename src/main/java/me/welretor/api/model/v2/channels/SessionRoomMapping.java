/*
 * Stores the link between a session item and its chat room. getContentProviderOperation builds one
 * insert into SessionRoomMappingTable with item_id and room_id columns. Both ids are fixed at
 * construction.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.model.BaseModel;

/**
 * Links a session item to the chat room of that session.
 */
public class SessionRoomMapping extends BaseModel {

    private final String mRoomId;
    private final String mItemId;

    public SessionRoomMapping(String roomId, String itemId) {
        mRoomId = roomId;
        mItemId = itemId;
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ContentValues cv = new ContentValues();
        cv.put("item_id", mItemId);
        cv.put("room_id", mRoomId);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(SessionRoomMappingTable.CONTENT_URI).withValues(cv).build());
        return batch;
    }
}
