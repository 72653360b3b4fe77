package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import me.welretor.db.tables.channnel.MessageTable;

/**
 * Builds ContentProviderOperation batches for chat message rows; the caller applies them.
 */
public class MessageDAO extends BaseDao {

    @Override
    public String type() {
        return "Message";
    }

    /**
     * Moves a message sent with a local index to the index the server gave it.
     */
    public ArrayList<ContentProviderOperation> updateMessageIndex(@NonNull String roomId, int index, int newIndex) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(MessageTable.buildMessageForRoomIdAndIndexUri(roomId, index))
                .withValue(MessageTable.MessageColumns.INDEX, newIndex).build());
        return batch;
    }

    public ArrayList<ContentProviderOperation> updateMessageSendStatus(@NonNull String roomId, int index, int status) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(MessageTable.buildMessageForRoomIdAndIndexUri(roomId, index))
                .withValue(MessageTable.MessageColumns.STATUS, status).build());
        return batch;
    }
}
