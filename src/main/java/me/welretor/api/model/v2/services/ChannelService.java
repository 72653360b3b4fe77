/*
 * Talks to the chat API, whose URLs come from createChatUrl and the ServiceInfo set in the
 * constructor. Reads use ApiRequestBuilder.get with a type token for each call. Writes go through
 * send, which sets the method, URL, optional body and envelope parser before executing. Room
 * creation and message sending answer with a raw JsonObject, and membership and block changes with
 * Void. Every result reaches the caller through its callback.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * The chat API: rooms, their messages and members, and blocked users. The object graph creates it
 * with the app's service info.
 */
public class ChannelService extends BaseService {

    private static final String ROOMS_URL = "rooms";
    /**
     * The %d placeholders need int arguments, which is why room ids are int here while user and
     * session ids are Strings filled into %s.
     */
    private static final String MESSAGES_URL = "rooms/%d/messages";
    /**
     * With roomId 7 and beginIndex 20, the template reads rooms/7/messages?begin=20.
     */
    private static final String MESSAGES_FROM_URL = "rooms/%d/messages?begin=%d";
    private static final String MEMBERS_URL = "rooms/%d/members";
    private static final String SESSION_ROOM_URL = "sessions/%s/room";
    private static final String BLOCKED_USERS_URL = "blockedusers";
    private static final String BLOCKED_USER_URL = "blockedusers/%s";

    /**
     * Built once and reused, since each of these two envelope types serves several calls.
     */
    private static final Type JSON_OBJECT_RESPONSE = new TypeToken<ApiResponse<JsonObject>>() {
    }.getType();
    private static final Type VOID_RESPONSE = new TypeToken<ApiResponse<Void>>() {
    }.getType();

    @Inject
    public ChannelService(ServiceInfo serviceInfo) {
        // Set at construction, so createChatUrl has its base URL before any call and the instance
        // works as soon as injection creates it.
        setServiceInfo(serviceInfo);
    }

    public void getRooms(NetworkRequestCallBack<List<Room>> callBack) {
        ApiRequestBuilder.get(createChatUrl(ROOMS_URL), new TypeToken<ApiResponse<List<Room>>>() {
        }.getType(), callBack).execute();
    }

    public void createRoom(JSONObject room, NetworkRequestCallBack<JsonObject> callBack) {
        // The JSONObject is sent as its text, and the answer stays a JsonObject for the caller to
        // read.
        send(Request.Method.POST, createChatUrl(ROOMS_URL), room.toString(), JSON_OBJECT_RESPONSE, callBack);
    }

    public void fetchSessionChannel(String itemId, NetworkRequestCallBack<Room> callBack) {
        ApiRequestBuilder.get(createChatUrl(SESSION_ROOM_URL, itemId), new TypeToken<ApiResponse<Room>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Messages of the room from index beginIndex on.
     */
    public void getMessages(int roomId, int beginIndex, NetworkRequestCallBack<List<Message>> callBack) {
        ApiRequestBuilder.get(createChatUrl(MESSAGES_FROM_URL, roomId, beginIndex), new TypeToken<ApiResponse<List<Message>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * The answer holds the message's index in the room, or -1 when the room is disabled.
     */
    public void sendChatMessage(int roomId, JSONObject message, NetworkRequestCallBack<JsonObject> callBack) {
        send(Request.Method.POST, createChatUrl(MESSAGES_URL, roomId), message.toString(), JSON_OBJECT_RESPONSE, callBack);
    }

    public void joinRoom(int roomId, NetworkRequestCallBack<Void> callBack) {
        // Joining posts an empty JSON object as its body, while leaving uses DELETE with no body.
        send(Request.Method.POST, createChatUrl(MEMBERS_URL, roomId), "{}", VOID_RESPONSE, callBack);
    }

    public void leaveRoom(int roomId, NetworkRequestCallBack<Void> callBack) {
        send(Request.Method.DELETE, createChatUrl(MEMBERS_URL, roomId), null, VOID_RESPONSE, callBack);
    }

    public void getBlockedUsers(NetworkRequestCallBack<List<ChannelBlockedUser>> callBack) {
        ApiRequestBuilder.get(createChatUrl(BLOCKED_USERS_URL), new TypeToken<ApiResponse<List<ChannelBlockedUser>>>() {
        }.getType(), callBack).execute();
    }

    public void blockUser(String userId, NetworkRequestCallBack<Void> callBack) {
        // Same pattern as membership: block posts "{}", and unblock deletes without a body.
        send(Request.Method.POST, createChatUrl(BLOCKED_USER_URL, userId), "{}", VOID_RESPONSE, callBack);
    }

    public void unBlockUser(String userId, NetworkRequestCallBack<Void> callBack) {
        send(Request.Method.DELETE, createChatUrl(BLOCKED_USER_URL, userId), null, VOID_RESPONSE, callBack);
    }

    /**
     * Shared by every write. T is tied to responseType only by the caller, so the Type passed must
     * be ApiResponse of T.
     */
    private <T> void send(int method, String url, String body, Type responseType, NetworkRequestCallBack<T> callBack) {
        ApiRequestBuilder<T> builder = new ApiRequestBuilder<T>()
                .setUrl(url)
                .setMethod(method)
                .setParser(BaseJsonParser.<T>forType(responseType))
                .setNetworkRequestCallBack(callBack);
        // A null body means none is set, as the DELETE calls need.
        if (body != null) {
            builder.setBody(body);
        }
        builder.build().execute();
    }
}
