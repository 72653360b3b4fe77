/*
 * A chat user blocked by the signed-in user, in a form that can be stored. Gson fills it through
 * the no-argument constructor when the blocked-user list is read. getContentProviderOperation
 * turns it into one insert into ChannelBlockUserTable, using the row from getContentValues.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;

import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.model.BaseModel;

/**
 * A user that the signed-in user has blocked in chat, and since when.
 */
public class ChannelBlockedUser extends BaseModel {

    private String userId;
    private Date blockingTime;

    public ChannelBlockedUser() {
    }

    public ChannelBlockedUser(String userId, Date blockingTime) {
        this.userId = userId;
        this.blockingTime = blockingTime;
    }

    public String getUserId() {
        return userId;
    }

    public Date getBlocking_time() {
        return blockingTime;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        // The time is stored as epoch milliseconds; a missing time is stored as 0.
        cv.put("block_time", blockingTime != null ? blockingTime.getTime() : 0L);
        return cv;
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(ChannelBlockUserTable.CONTENT_URI)
                .withValues(getContentValues())
                .build());
        return batch;
    }
}
