/*
 * Holds one direct-message room for display: room id, the other user's id, the last message, an
 * unread count and a display user. Rows are built from a room cursor, given a user through
 * setUser, and ordered by the creation time of their last message.
 */
package me.welretor.ui.channels;

import android.database.Cursor;

import java.io.Serializable;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.image.Utils;
import me.welretor.model.User;

public class DirectMessagingViewModel implements Serializable, Comparable<DirectMessagingViewModel> {
    /**
     * Names are resolved once, when the class loads, from application string resources. The loader
     * uses the deleted-user pair for ids marked deleted and the default pair for users not found
     * locally.
     */
    protected static String deletedUserFirstName = WelreTorApplication.getInstance().getString(R.string.deleted_user_first_name);
    protected static String deletedUserLastName = WelreTorApplication.getInstance().getString(R.string.deleted_user_last_name);
    protected static String defaultLastName = WelreTorApplication.getInstance().getString(R.string.last_name);
    protected static String defaultFirstName = WelreTorApplication.getInstance().getString(R.string.first_name);

    protected int unreadMessageCount;
    protected User user;
    protected String roomId;
    protected Message lastMessage;
    protected String userId;

    public static class ChatUser {
        protected String userId;
        public String lastName;
        public String firstName;
        public String image;

        ChatUser(String userId) {
            this.userId = userId;
        }

        ChatUser() {

        }

        /**
         * Columns are read by the positions in ChatUserColumn, so the cursor must be queried with
         * its PROJECTION.
         */
        ChatUser(Cursor cursor) {
            userId = cursor.getString(ChatUserColumn.USER_ID);
            lastName = cursor.getString(ChatUserColumn.LAST_NAME);
            firstName = cursor.getString(ChatUserColumn.FIRST_NAME);
            image = cursor.getString(ChatUserColumn.IMAGE);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChatUser chatUser = (ChatUser) o;

            // Equality and hashCode depend only on userId, and two null ids count as equal.
            return !(userId != null ? !userId.equals(chatUser.userId) : chatUser.userId != null);

        }

        @Override
        public int hashCode() {
            return userId != null ? userId.hashCode() : 0;

        }

        protected interface ChatUserColumn {
            String[] PROJECTION = {
                    "user.user_id",
                    "user.image_url",
                    "user.first_name",
                    "user.last_name"
            };
            /**
             * These indexes must follow the order of PROJECTION above, where image_url comes
             * second.
             */
            int USER_ID = 0;
            int IMAGE = 1;
            int FIRST_NAME = 2;
            int LAST_NAME = 3;
        }
    }

    public DirectMessagingViewModel() {

    }

    public DirectMessagingViewModel(Cursor cursor) {
        roomId = cursor.getString(1);
        // The last message is parsed from the column 5 string with the v2 Gson chat parser; the
        // loader later drops rows whose last message is null.
        lastMessage = Message.createMessage(cursor.getString(5), Utils.createV2GsonChatParser());
        userId = cursor.getString(4);
    }


    //Used to create fake user for circular person item
    public void setUser(ChatUser chatUser) {
        user = User.createUserForCircularPersonView(chatUser.userId, chatUser.firstName, chatUser.lastName, chatUser.image, null);
    }

    @Override
    public int compareTo(DirectMessagingViewModel another) {
        // Both lastMessage values and their created dates must be non-null. The loader sorts with
        // reverseOrder, so the newest rooms come first.
        return this.lastMessage.getCreated().compareTo(another.lastMessage.getCreated());
    }
}
