/*
 * Holds one chat message and moves it between three forms: JSON through a caller-supplied Gson, a
 * database cursor row, and ContentValues for a single insert into the message table. The cursor
 * constructor and getContentValues use matching columns. The created time is stored as epoch
 * milliseconds, and only the body of Data is kept.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.model.BaseModel;

public class Message extends BaseModel {

    private int index;
    private int room_id;
    private int userId;
    private String type;
    private Data data;
    private Date created;
    /**
     * Being transient, this is left out of the Gson JSON. It is also neither stored in
     * ContentValues nor read from a cursor, so it lives only in memory.
     */
    private transient int status;

    public Message() {}

    public Message(int index, int room_id, int userId, String type, Data data, Date created, int status) {
        this.index = index;
        this.room_id = room_id;
        this.userId = userId;
        this.type = type;
        this.data = data;
        this.created = created;
        this.status = status;
    }

    /**
     * Reads fixed column positions 1 to 6 and skips column 0. Type at 3 is read before index at 2,
     * but each uses its own position. Only the body is restored, into a new Data object, and
     * status stays 0.
     */
    public Message(Cursor cursor) {
        this.room_id = cursor.getInt(1);
        this.type = cursor.getString(3);
        this.index = cursor.getInt(2);
        this.userId = cursor.getInt(4);
        this.created  = new Date(cursor.getLong(5));
        this.data = new Data();
        this.data.setBody(cursor.getString(6));
    }

    public static String createMessageJson(Message message, Gson gson){
        // The TypeToken fixes the serialized type to Message, whatever the runtime class of the
        // argument.
        Type listType = new TypeToken<Message>() {}.getType();
        String messagestring = gson.toJson(message, listType);
        return messagestring;
    }

    public static Message createMessage(String messageString, Gson gson){
        Type listType = new TypeToken<Message>() {}.getType();
        return gson.fromJson(messageString, listType);
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * data and created must be non-null, since getBody and getTime are called on them directly.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", room_id);
        cv.put("type", type);
        cv.put("message_index", index);
        cv.put("user_id", userId);
        cv.put("data", data.getBody());
        cv.put("created", created.getTime());

        return cv;
    }

    @Override
    public String toString() {
        return "Message{" +
                "index=" + index +
                ", room_id=" + room_id +
                ", userId=" + userId +
                ", type='" + type + '\'' +
                ", data=" + data +
                ", created=" + created +
                ", status=" + status +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(MessageTable.CONTENT_URI)
                .withValues(getContentValues())
                .build());
        return batch;
    }
}
