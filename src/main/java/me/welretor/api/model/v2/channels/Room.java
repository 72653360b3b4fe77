/*
 * Holds one chat room and moves it between a cursor row, ContentValues for the room table, and
 * content provider operations. Those operations either insert the room or, when BaseModel marks it
 * disabled, delete it together with its messages and memberships. The last message travels as JSON
 * inside the room row, written and read through the chat Gson parser from Utils. Sample member ids
 * are kept in one comma-separated text column and parsed back into integers.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.image.Utils;
import me.welretor.model.BaseModel;

import org.apache.commons.lang3.repacked.StringUtils;

public class Room extends BaseModel{

    private String type;
    private String title;
    private Date created;
    private int count;


    private String image;
    private String description;
    private int memberCount;
    private List<Integer> sampleMembers;
    private boolean isMember;


    private int sortOrder;
    private Message lastMessage;
    private List<Integer> members;

    public Room() {}

    /**
     * Only this constructor sets members; the cursor paths never fill it, and getContentValues
     * never writes it.
     */
    public Room(String type, String title, List<Integer> members, Date created) {
        this.type = type;
        this.title = title;
        this.members = members;
        this.created = created;
    }

    /**
     * Column positions are fixed: member count is at 7 and description at 8, though they are read
     * in the reverse order. A sample member value such as "3,9" becomes [3, 9]. A blank value
     * leaves sampleMembers null, and a non-numeric entry throws NumberFormatException.
     */
    public Room(Cursor cursor) {
        this.id = cursor.getString(1);
        this.type = cursor.getString(2);
        this.title = cursor.getString(3);
        this.created = new Date(cursor.getLong(4));
        this.count = cursor.getInt(5);
        this.image = cursor.getString(6);
        this.description = cursor.getString(8);
        this.memberCount = cursor.getInt(7);

        String sampleMemberString = cursor.getString(9);
        if (StringUtils.isNotBlank(sampleMemberString)) {
            String[] userIds = sampleMemberString.split(",");
            this.sampleMembers = new ArrayList<>();
            for (String id : userIds) {
                this.sampleMembers.add(Integer.parseInt(id));
            }
        }
        // Only a stored 1 counts as membership; 0 or any other value gives false.
        isMember =  (cursor.getInt(10) == 1) ? true : false;

        sortOrder = cursor.getInt(11);

        // The last message is rebuilt from the JSON text at column 12, so a stored "null" gives a
        // null lastMessage.
        this.lastMessage = Message.createMessage(cursor.getString(12), Utils.createV2GsonChatParser());
    }

    /**
     * Reads the same columns as the cursor constructor but stops before sort order and last
     * message, so those stay 0 and null.
     */
    public static Room createCacheRoom(Cursor cursor) {
        Room room = new Room();
        room.id = cursor.getString(1);
        room.type = cursor.getString(2);
        room.title = cursor.getString(3);
        room.created = new Date(cursor.getLong(4));
        room.count = cursor.getInt(5);
        room.image = cursor.getString(6);
        room.description = cursor.getString(8);
        room.memberCount = cursor.getInt(7);

        String sampleMemberString = cursor.getString(9);
        if (StringUtils.isNotBlank(sampleMemberString)) {
            String[] userIds = sampleMemberString.split(",");
            room.sampleMembers = new ArrayList<>();
            for (String id : userIds) {
                room.sampleMembers.add(Integer.parseInt(id));
            }
        }
        room.isMember =  (cursor.getInt(10) == 1) ? true : false;

        return room;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setIsMember(boolean isMember) {
        this.isMember = isMember;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public List<Integer> getSampleMembers() {
        return sampleMembers;
    }

    public void setSampleMembers(List<Integer> sampleMembers) {
        this.sampleMembers = sampleMembers;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Integer> getMembers() {
        return members;
    }

    public void setMembers(List<Integer> members) {
        this.members = members;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * type and created must be non-null, as equals and getTime are called on them.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", id);
        cv.put("type", type);
        cv.put("title", title);
        cv.put("created", created.getTime());
        cv.put("count", count);

        // These are topic-only columns. A TOPIC room needs a non-null sampleMembers list; an empty
        // list simply omits sample_members.
        if(type.equals("TOPIC")) {
            cv.put("image", image);
            cv.put("member_count", memberCount);
            cv.put("description", description);
            if (!sampleMembers.isEmpty()) {
                cv.put("sample_members", buildSampleMemberCsv());
            }
            cv.put("sort_order", sortOrder);
        }

        // Membership is written only for TOPIC and SESSION rooms; other types leave is_member out
        // of these values.
        if(type.equals("TOPIC") || type.equals("SESSION")){
            cv.put("is_member", isMember ? 1 : 0);
        }

        // This is written for every type. Gson writes a null lastMessage as the text null, which
        // the cursor constructor reads back as null.
        cv.put("last_message", Message.createMessageJson(lastMessage, Utils.createV2GsonChatParser()));

        return cv;
    }

    @Override
    public String toString() {
        return "Room{" +
                "type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", members=" + members +
                ", created=" + created +
                ", count=" + count +
                ", image='" + image + '\'' +
                ", description='" + description + '\'' +
                ", memberCount=" + memberCount +
                ", sampleMembers=" + sampleMembers +
                ", isMember=" + isMember +
                ", sortOrder=" + sortOrder +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // isDisabled comes from BaseModel. The three deletes remove the room row, its messages and
        // its member rows, each selected by room id.
        if (isDisabled()) {
            batch.add(ContentProviderOperation.newDelete(RoomTable.buildRoomForIdUri(id)).build());
            batch.add(ContentProviderOperation.newDelete(MessageTable.buildMessageForRoomIdUri(id)).build());
            batch.add(ContentProviderOperation.newDelete(RoomUserTable.buildRoomUserForRoomIdUri(id)).build());
            // The saved channel state is cleared as soon as this method runs, not when the batch
            // is applied. It is gone even if the batch is never applied or fails.
            ChannelStateManager.clearRoomState(WelreTorApplication.getInstance(), id);
        } else {
            batch.add(ContentProviderOperation.newInsert(RoomTable.CONTENT_URI)
                    .withValues(getContentValues())
                    .build());
        }

        return batch;
    }

    /**
     * Joins ids with commas and no trailing separator, so [5, 7] becomes "5,7". Whether a comma
     * follows is decided by the first position of each value in the list.
     */
    private String buildSampleMemberCsv() {
        String csvIds = "";
        for (int id : sampleMembers) {
            csvIds += id;
            if (sampleMembers.indexOf(id) < sampleMembers.size() - 1) {
                csvIds += ",";
            }
        }
        return csvIds;
    }
}
