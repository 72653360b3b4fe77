/*
 * Builds content-provider batch operations that change cached room data, stores fetched rooms, and
 * supplies the room queries that a provider calls with its database. Each update method only
 * builds and returns a list of ContentProviderOperation objects; the caller has to apply that list
 * before any rows change. Room id, membership, last message and count all select room rows by
 * room.room_id. The query helpers mostly take their key from the last segment of the request Uri
 * and read the room, room_user, message and session_channel tables.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.image.Utils;
import me.welretor.model.BaseModel;

public class RoomDAO extends BaseDao {


	/**
	 * A room id lives in both room and room_user, so one batch updates both tables. Room members
	 * then stay linked to the room under its new id.
	 */
	public ArrayList<ContentProviderOperation> updateRoomId(@NonNull String oldId, @NonNull String newId){
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		String roomSelection = "room.room_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomTable.buildRoomForIdUri(oldId))
				.withSelection(roomSelection, new String[]{oldId})
				.withValue("room_id",newId).build());

		String roomUserSelection = "room_user.room_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomUserTable.buildRoomUserForRoomIdUri(oldId))
				.withSelection(roomUserSelection, new String[]{oldId})
				.withValue("room_id",newId).build());
		WelreTorApplication.getInstance().getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);
		return batch;
	}

	/**
	 * isMamber is stored as 1 or 0. getTopicChannelUnreadMessageCount depends on this when it
	 * tests is_member = 1.
	 */
	public ArrayList<ContentProviderOperation> updateRoomMembership(@NonNull String roomID,@NonNull boolean isMamber,@NonNull int memberCount){
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		ContentValues v = new ContentValues();
		v.put("member_count", memberCount);
		//the roomTable.db column treats boolean types as integers
		int member = isMamber ? 1: 0;
		v.put("is_member", member);
		String selection = "room.room_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomTable.buildRoomForIdUri(roomID))
				.withSelection(selection, new String[]{roomID})
				.withValues(v).build());
		WelreTorApplication.getInstance().getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);
		return batch;
	}

	/**
	 * The message is stored as JSON text in last_message. It is serialised with the v2 chat Gson
	 * parser, so readers of this column must parse it the same way.
	 */
	public ArrayList<ContentProviderOperation> updateLastMessage(@NonNull String roomID, @NonNull Message lastMessage){
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		ContentValues v = new ContentValues();
		v.put("last_message", Message.createMessageJson(lastMessage, Utils.createV2GsonChatParser()));
		String selection = "room.room_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomTable.buildRoomForIdUri(roomID))
				.withSelection(selection, new String[]{roomID})
				.withValues(v).build());
		WelreTorApplication.getInstance().getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);
		return  batch;
	}

	/**
	 * The message count is put into the target Uri and also into the count column of the matching
	 * room row.
	 */
	public ArrayList<ContentProviderOperation> updateRoomCount(@NonNull String id, @NonNull int messageCount){
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		ContentValues v = new ContentValues();
        v.put("count", messageCount);
		String selection = "room.room_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomTable.buildUpdateRoomCountUri(id,messageCount))
				.withSelection(selection, new String[]{id})
				.withValues(v).build());
		WelreTorApplication.getInstance().getContentResolver().notifyChange(RoomTable.CONTENT_URI, null);
		return batch;
	}

	/**
	 * Marks every room_user row of the user as deleted by setting is_deleted to 1, across all
	 * rooms at once. The rows themselves are kept.
	 */
	public ArrayList<ContentProviderOperation> getBatchOperationsForUpdateDeletedUserState(String userId)
	{
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();
		String selection = "room_user.user_id = ? ";
		batch.add(ContentProviderOperation.newUpdate(RoomUserTable.buildRoomUserForUserIdUri(userId))
				.withSelection(selection, new String[]{userId})
				.withValue("is_deleted",1).build());
		return batch;
	}

	@Override
	public void cacheAll(Context context, List<? extends BaseModel> data, Object...optional) throws Exception{
		ContentResolver contentResolver = context.getContentResolver();
		String mAuthority= context.getResources().getString(R.string.provider_authority);
		RemoteContentHandler rch = new RemoteContentHandler();
		// data must hold Room objects. RemoteContentHandler turns the list into operations, and
		// they are applied under the provider authority read from resources.
		contentResolver.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) rch.parseRooms((List<Room>) data));
		// The rooms may also carry their users, so both the room Uri and the room_user Uri are
		// notified.
		contentResolver.notifyChange(RoomTable.CONTENT_URI, null);
		contentResolver.notifyChange(RoomUserTable.CONTENT_URI, null);
	}

	@Override
	public String type() {
		return "Room";
	}

	protected Cursor getRoomForId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db){
		String room_id = uri.getLastPathSegment();
		String selection = "room.room_id = ? ";
		return  db.query(true, "room", projection,
				selection, new String[] {room_id}, null, null, sortOrder, null);
	}

	/**
	 * The last Uri segment is compared with room.type. The LEFT JOIN returns one row per room and
	 * member, and a room with no members still appears once, with null room_user columns.
	 */
	protected Cursor getAllRoomsAndUserAndLatestMessage(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db){
		String room_type = uri.getLastPathSegment();
		String selection = "room.type = ?";
		return db.query(true,"room LEFT JOIN room_user ON room.room_id = room_user.room_id"
				,projection,selection,new String[]{String.valueOf(room_type)},null,null,sortOrder,null);
	}

	/**
	 * Grouping by message.room_id makes aggregate columns in projection count per room. A room
	 * with no messages still returns one row, because of the LEFT JOIN.
	 */
	protected  Cursor getTopicUnreadMessageCountByRoomId(Uri uri,SQLiteDatabase db,String[] projection){
		String roomId= uri.getLastPathSegment();
		String selection = "room.room_id = ? ";
		String groupByString = "message.room_id";
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables("room LEFT JOIN message ON room.room_id = message.room_id");
		return sqLiteQueryBuilder.query(db, projection, selection, new String[] {roomId}, groupByString, null, null);
	}

	protected Cursor getTopicChannelUnreadMessageCount(SQLiteDatabase db,String[] projection){
		// Uses the literal type TOPIC and counts only rooms the user belongs to, with no selection
		// arguments.
		String selection = "room.type = \"TOPIC\" AND is_member =1";
		String groupByString = "message.room_id";
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables("room LEFT JOIN message ON room.room_id = message.room_id");
		return sqLiteQueryBuilder.query(db, projection, selection, null, groupByString, null, null);
	}

	protected Cursor getUsersForRoomId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db){
		String roomId = uri.getLastPathSegment();
		String selection = "room_user.room_id = ? ";
		return db.query(true,"room_user",projection,selection,new String[]{roomId},null,null,sortOrder,null);
	}

	protected Cursor getAllRoomRoomUser(String[] projection, String sortOrder, SQLiteDatabase db) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables("room LEFT JOIN room_user ON room.room_id = room_user.room_id");
		return sqLiteQueryBuilder.query(db,projection,null,null,null,null,sortOrder,null);
	}

	/**
	 * The Uri's last segment is matched against session_channel.item_id, and only the
	 * session_channel table is read.
	 */
	protected Cursor getRoomForItemId(Uri uri, String[] projection, SQLiteDatabase db) {
		String itemId= uri.getLastPathSegment();
		String selection = "session_channel.item_id = ? ";
		Cursor sessionCursor = db.query("session_channel", projection, selection,
				new String[]{itemId}, null, null, null, null);
		return sessionCursor;
	}


}
