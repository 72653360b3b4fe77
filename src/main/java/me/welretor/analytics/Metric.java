/*
 * A serializable record of one analytics event that travels to DDTrackerService inside an Intent.
 * Callers fill in the record, then call track or trackForceSync. Both build the same intent and
 * differ only in the action and in whose Context starts the service. Because the whole object goes
 * in as a Serializable extra, every object it holds has to be Serializable as well.
 */
package me.welretor.analytics;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.welretor.WelreTorApplication;

/**
 * One tracked metric, as DDTrackerService stores and sends it (field names in upper camel case).
 * MetricBuilder fills the type and context; the service adds the session, user, application and
 * device when it tracks it.
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The values a metricType is meant to take. With SOURCE retention the annotation is gone at
     * run time, and nothing checks the string there.
     */
    @StringDef({ "action", "checkpoint", "error", "impression", "notification", "session", "state", "view" })
    @Retention(RetentionPolicy.SOURCE)
    public @interface IdMetricType {
    }

    private int schemaVersion;
    private MetricSessionHandler.Session session;
    private String metricType;
    private long created;
    private MetricApplication application;
    private MetricUser user;
    private MetricDevice device;
    /**
     * Serialized under the name Context rather than the field's own name.
     */
    @SerializedName("Context")
    private MetricContext metricContext;

    /**
     * Hands the metric to DDTrackerService, which stores it and sends the stored ones in batches.
     */
    public void track() {
        // Uses the application instance, so it can be called from code that holds no Context.
        send(WelreTorApplication.getInstance(), DDTrackerService.TRACK);
    }

    /**
     * Like track, but the stored metrics are sent at once.
     */
    public void trackForceSync(Context context) {
        send(context, DDTrackerService.TRACK_FORCE_SYNC);
    }

    private void send(Context context, String action) {
        Intent intent = new Intent(context, DDTrackerService.class);
        intent.setAction(action);
        // The metric itself travels as a Serializable extra under METRIC_EXTRA.
        intent.putExtra(DDTrackerService.METRIC_EXTRA, this);
        context.startService(intent);
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public MetricSessionHandler.Session getSession() {
        return session;
    }

    public void setSession(MetricSessionHandler.Session session) {
        this.session = session;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public MetricApplication getApplication() {
        return application;
    }

    public void setApplication(MetricApplication application) {
        this.application = application;
    }

    public MetricUser getUser() {
        return user;
    }

    public void setUser(MetricUser user) {
        this.user = user;
    }

    public MetricDevice getDevice() {
        return device;
    }

    public void setDevice(MetricDevice device) {
        this.device = device;
    }

    public MetricContext getMetricContext() {
        return metricContext;
    }

    public void setMetricContext(MetricContext metricContext) {
        this.metricContext = metricContext;
    }

    /**
     * Prints every field, for logging.
     */
    @Override
    public String toString() {
        return "Metric{" +
                "schemaVersion=" + schemaVersion +
                ", session=" + session +
                ", metricType='" + metricType + '\'' +
                ", created=" + created +
                ", application=" + application +
                ", user=" + user +
                ", device=" + device +
                ", metricContext=" + metricContext +
                '}';
    }
}
