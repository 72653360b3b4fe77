package me.welretor.events;

import me.welretor.api.websocket.WebSocketManager;

/**
 * Posted by WebSocketManager when the chat socket changes state.
 */
public class WebSocketEvent {

    private final WebSocketManager.WebSocketEvents mState;

    public WebSocketEvent(WebSocketManager.WebSocketEvents state) {
        mState = state;
    }

    public WebSocketManager.WebSocketEvents getState() {
        return mState;
    }
}
