/*
 * Sends POSTs to the v2 API that mark one notification or all of them read, and that register this
 * device for push. All three go through post, whose Void parser means the callback receives no
 * data, only the outcome.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * The user's notifications (marking them read) and this device's push registration.
 */
public class NotificationService extends BaseService {

    private static final String NOTIFICATION_READ_URL = "notifications/%s/read";
    private static final String ALL_READ_URL = "notifications/read";
    private static final String DEVICES_URL = "devices";

    public void markNotificationAsRead(String notificationId, NetworkRequestCallBack<Void> callBack) {
        // An empty JsonObject serializes to {}, so the request has a body with no fields; the
        // notification id is only in the path.
        post(createApiV2Url(NOTIFICATION_READ_URL, notificationId), new JsonObject(), callBack);
    }

    public void markAllNotificationsAsRead(NetworkRequestCallBack<Void> callBack) {
        post(createApiV2Url(ALL_READ_URL), new JsonObject(), callBack);
    }

    public void registerForPushNotifications(String registrationId, NetworkRequestCallBack<Void> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("RegistrationId", registrationId);
        // Platform is always android; only the registration id varies between calls.
        body.addProperty("Platform", "android");
        post(createApiV2Url(DEVICES_URL), body, callBack);
    }

    /**
     * Shared by the three calls; the body is serialized with toString, and the Void response type
     * leaves nothing to parse on success.
     */
    private void post(String url, JsonObject body, NetworkRequestCallBack<Void> callBack) {
        new ApiRequestBuilder<Void>()
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<Void>forType(new TypeToken<ApiResponse<Void>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
