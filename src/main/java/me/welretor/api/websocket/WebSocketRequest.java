package me.welretor.api.websocket;

/**
 * A subscription on the chat web socket: its type and its argument (the room id for chat).
 */
public class WebSocketRequest {
    public WebSocketManager.WebSocketSubscriptionType mType;
    public int args;
}
