/*
 * Keeps one authenticated chat socket together with the subscriptions that belong to it, and turns
 * each pushed message into writes on the content provider. subscribe opens the socket on its first
 * call, and onOpen replays every queued subscription once OkHttp reports the socket open. Later
 * subscriptions go straight out. The socket field, the open flag and the subscription list are
 * shared between callers and OkHttp's listener thread, so each method that touches them is
 * synchronized. Callbacks from a socket that is no longer current leave that state alone.
 */
package me.welretor.api.websocket;

import android.content.ContentResolver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import de.greenrobot.event.EventBus;
import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.events.WebSocketEvent;
import me.welretor.util.DDLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat web socket. Each subscription is sent as {"Type": ..., "Args": ...} once the socket is
 * open; every message the server pushes ({"Value": message}) is stored in the message table, where
 * the chat screens' loaders see it. Opening and closing are posted as WebSocketEvents.
 */
@Singleton
public class WebSocketManager {

    private static final String TAG = "WebSocketManager";

    public enum WebSocketEvents {
        WEB_SOCKET_OPENED,
        WEB_SOCKET_CLOSED
    }

    public enum WebSocketSubscriptionType {
        CHAT
    }

    private final ServiceInfo mServiceInfo;
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Every subscription since the last close. It is replayed in full on each open, so a
     * subscription made while connecting is sent once, by onOpen.
     */
    private final List<WebSocketRequest> mSubscriptions = new ArrayList<>();
    private final BaseJsonParser<Message> mMessageParser = BaseJsonParser.forType(new TypeToken<ApiResponse<Message>>() {
    }.getType());
    private WebSocket mWebSocket;
    /**
     * True only between onOpen and the close of the current socket. subscribe sends directly only
     * when it is set.
     */
    private boolean mIsOpen;

    @Inject
    public WebSocketManager(ServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    /**
     * Opens the socket when needed and subscribes; a subscription made before the socket opens is
     * sent when it does.
     */
    public synchronized void subscribe(WebSocketRequest request) {
        mSubscriptions.add(request);
        // With no socket, one is opened and the request stays queued. If a socket exists but has
        // not opened yet, both branches are skipped and the request waits in the list for onOpen.
        if (mWebSocket == null) {
            // The token is read from stored credentials on each connect, so every new socket
            // carries the token stored at that moment.
            String token = new SharedPrefIdentityCrendentialStore(WelreTorApplication.getInstance()).get().getAccessToken();
            Request socketRequest = new Request.Builder()
                    .url(mServiceInfo.getWebSocketUrl())
                    .header("Authorization", "Bearer " + token)
                    .build();
            mWebSocket = mClient.newWebSocket(socketRequest, new SocketListener());
        } else if (mIsOpen) {
            send(request);
        }
    }

    public synchronized void closeSocket() {
        mSubscriptions.clear();
        if (mWebSocket != null) {
            // 1000 is the normal-closure code. The field is cleared before OkHttp reports the
            // close, so the later onClosed for this socket fails the identity check and only posts
            // the closed event.
            mWebSocket.close(1000, null);
            mWebSocket = null;
            mIsOpen = false;
        }
    }

    /**
     * Runs only under the manager's lock while mWebSocket is set. For chat room 42 it sends
     * {"Type":"CHAT","Args":42}.
     */
    private void send(WebSocketRequest request) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("Type", request.mType.name());
        subscription.addProperty("Args", request.args);
        mWebSocket.send(subscription.toString());
    }

    private synchronized void onOpen(WebSocket webSocket) {
        // A socket already replaced or closed by closeSocket may still report open. Ignoring it
        // keeps mIsOpen tied to the current socket.
        if (webSocket != mWebSocket) {
            return;
        }
        mIsOpen = true;
        for (WebSocketRequest request : mSubscriptions) {
            send(request);
        }
        EventBus.getDefault().post(new WebSocketEvent(WebSocketEvents.WEB_SOCKET_OPENED));
    }

    private synchronized void onClosed(WebSocket webSocket) {
        // Only the current socket resets the state. The closed event is posted for any socket,
        // including one closeSocket already dropped.
        if (webSocket == mWebSocket) {
            mWebSocket = null;
            mIsOpen = false;
            mSubscriptions.clear();
        }
        EventBus.getDefault().post(new WebSocketEvent(WebSocketEvents.WEB_SOCKET_CLOSED));
    }

    private void storeMessage(String text) {
        try {
            // Any parse or provider error is caught below and logged, and the pushed message is
            // then lost. A payload without a Value writes nothing.
            ApiResponse<Message> response = mMessageParser.parse(new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8"))));
            Message message = response.getValue();
            if (message != null) {
                ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
                resolver.applyBatch(WelreTorApplication.getInstance().getString(R.string.provider_authority),
                        message.getContentProviderOperation());
            }
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
        }
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            WebSocketManager.this.onOpen(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            storeMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal close, so OkHttp can finish and call
            // onClosed.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            WebSocketManager.this.onClosed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            DDLog.e(TAG, String.valueOf(t.getMessage()), t);
            // A failed socket is treated as closed: the state is reset and the subscriptions are
            // dropped.
            WebSocketManager.this.onClosed(webSocket);
        }
    }
}
