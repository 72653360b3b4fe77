/*
 * Reads one chat message row from a Cursor into immutable fields: the message text, its creation
 * time, and a User built from the sender's id, names and image URL. All reads happen in the
 * constructor, so the cursor must already be on a valid row and may move on afterwards.
 */
package me.welretor.api.model.v2.channels;

import android.database.Cursor;

import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * A chat message with its sender, read from a row of
 * UtilCursor.IChannelMessageBlockedUserQuery.
 */
public class ChannelMessageUser {

    private final String mMessage;
    private final long mCreated;
    private final User mUser;

    public ChannelMessageUser(Cursor cursor) {
        // Columns are read by the query's index constants, so reordering that projection changes
        // what lands in each field.
        mMessage = cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.DATA);
        mCreated = cursor.getLong(UtilCursor.IChannelMessageBlockedUserQuery.CREATED);
        mUser = User.createUserForCircularPersonView(
                cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.USER_ID),
                cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.FIRST_NAME),
                cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.LAST_NAME),
                cursor.getString(UtilCursor.IChannelMessageBlockedUserQuery.IMAGE_URL), null);
    }

    public String getMessage() {
        return mMessage;
    }

    public long getCreated() {
        return mCreated;
    }

    public User getUser() {
        return mUser;
    }
}
