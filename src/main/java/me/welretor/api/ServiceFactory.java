package me.welretor.api;

import java.util.Properties;

import me.welretor.api.impl.base.ServiceInfo;

/**
 * Reads the service settings from the properties asset. "server.url" is where the event platform
 * answers; the system property "welretor.server.url", when set, takes its place, so that a test or
 * the start can point the app at a server whose port is chosen at run time. The other URLs are
 * paths under it; the web socket uses the same host with the ws scheme.
 */
public class ServiceFactory {

    public static final String SERVER_URL_PROPERTY = "welretor.server.url";

    private final ServiceInfo mServiceInfo;

    public ServiceFactory(Properties props) {
        String server = System.getProperty(SERVER_URL_PROPERTY, props.getProperty("server.url"));
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String socketServer = server.replaceFirst("^http", "ws");
        mServiceInfo = new ServiceInfo(
                server + props.getProperty("api.v2.path"),
                server + props.getProperty("api.exhibitor.path"),
                server + props.getProperty("api.chat.path"),
                server + props.getProperty("api.recommendation.path"),
                server + props.getProperty("identity.path"),
                socketServer + props.getProperty("websocket.path"),
                props.getProperty("identity.client.id"),
                props.getProperty("identity.client.secret"),
                props.getProperty("oauth.consumer.key"),
                props.getProperty("oauth.consumer.secret"));
    }

    public ServiceInfo getServiceInfo() {
        return mServiceInfo;
    }
}
