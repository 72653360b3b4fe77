/*
 * Identifies the sender of a metric, reading all three ids from app state when the object is
 * built.
 */
package me.welretor.analytics;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

import me.welretor.EventConfigManager;
import me.welretor.StateManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Who sends a metric: the app's install (always), and the signed-in user and the event when
 * there are.
 */
public class MetricUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String installId;
    private final String userId;
    private final String applicationId;

    public MetricUser(Context context) {
        String id = StateManager.getInstallId(context);
        // The first metric with no saved install id creates a random UUID and stores it, so later
        // metrics reuse the same one.
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            StateManager.keepInstallId(context, id);
        }
        installId = id;
        // Null when nobody is signed in.
        userId = StateManager.isLoggedIn(context) ? StateManager.getUserId(context) : null;
        applicationId = EventConfigManager.getInstance(context).getEventConfig().getId();
    }

    /**
     * Only the install id is required; the user and application ids may be null.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(installId);
    }

    @Override
    public String toString() {
        return "MetricUser{installId='" + installId + "', userId='" + userId + "', applicationId='" + applicationId + "'}";
    }
}
