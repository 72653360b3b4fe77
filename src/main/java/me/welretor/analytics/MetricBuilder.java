/*
 * Builds a Metric step by step. create sets the type and identifier, addMetadata collects
 * key-value pairs, and build wraps them in a MetricContext carrying a per-type version, with
 * schema version 1. build throws IllegalArgumentException when the type or identifier is blank,
 * and track builds the metric and calls its own track. Values under known id keys are normalized
 * as they are added, so the metadata map already holds the converted values.
 */
package me.welretor.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class MetricBuilder {

    private static final String TAG = LogUtils.getTag(MetricBuilder.class);

    /**
     * Keys whose string values are converted to int; matching is case-sensitive, unlike the
     * case-insensitive ActivityId check in fixIds.
     */
    private static final List<String> KEYS_FOR_INT_CONVERSION_FIX = new ArrayList<>();

    private Metric metric;
    private String identifier;
    /**
     * Keyed by metadata name; adding the same key again keeps only the last value.
     */
    private Map<String, Object> metadataMap = new HashMap<>();

    private MetricBuilder(Metric metric) {
        this.metric = metric;
    }

    static {
        KEYS_FOR_INT_CONVERSION_FIX.add("PollId");
        KEYS_FOR_INT_CONVERSION_FIX.add("ItemId");
        KEYS_FOR_INT_CONVERSION_FIX.add("ListId");
        KEYS_FOR_INT_CONVERSION_FIX.add("ListGroupId");
        KEYS_FOR_INT_CONVERSION_FIX.add("FilterId");
        KEYS_FOR_INT_CONVERSION_FIX.add("GroupId");
        KEYS_FOR_INT_CONVERSION_FIX.add("FilterGroupId");
        KEYS_FOR_INT_CONVERSION_FIX.add("SurveyQuestionId");
        KEYS_FOR_INT_CONVERSION_FIX.add("SatisfactionId");
        KEYS_FOR_INT_CONVERSION_FIX.add("SurveyId");
        KEYS_FOR_INT_CONVERSION_FIX.add("SurveyResponseId");
        KEYS_FOR_INT_CONVERSION_FIX.add("MessageId");
        KEYS_FOR_INT_CONVERSION_FIX.add("ActivityId");
        KEYS_FOR_INT_CONVERSION_FIX.add("UserId");
        KEYS_FOR_INT_CONVERSION_FIX.add("AssociatedViewItemId");
        KEYS_FOR_INT_CONVERSION_FIX.add("FileId");
        KEYS_FOR_INT_CONVERSION_FIX.add("TargetItemId");
        KEYS_FOR_INT_CONVERSION_FIX.add("FirstItemId");
    }

    public static MetricBuilder create() {
        return new MetricBuilder(new Metric());
    }

    public static MetricBuilder create(@Metric.IdMetricType String metricType, String identifier) {
        return create().setMetricType(metricType).setIdentifier(identifier);
    }

    public MetricBuilder setMetricType(@Metric.IdMetricType String metricType) {
        metric.setMetricType(metricType);
        return this;
    }

    public MetricBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public MetricBuilder addMetadata(String metadataKey, Object metadataValue) {
        // Null values are dropped, so the key is absent from the metadata rather than present as
        // null.
        if (metadataValue != null) {
            Object o = fixIds(metadataKey, metadataValue);
            metadataMap.put(metadataKey, o);
        }
        return this;
    }

    public Metric build() {
        if (StringUtils.isBlank(metric.getMetricType())) {
            DDLog.e(TAG, "Metric type must be set");
            throw new IllegalArgumentException("Metric type must be set");
        }
        if (StringUtils.isBlank(identifier)) {
            DDLog.e(TAG, "Identifier type must be set");
            throw new IllegalArgumentException("Identifier must be set");
        }
        // The builder keeps its single Metric, so a second build returns that same instance with a
        // new context.
        MetricContext metricContext = new MetricContext(getMetricVersion(), identifier);
        metricContext.setMetaData(metadataMap);
        metric.setMetricContext(metricContext);
        metric.setSchemaVersion(1);
        return metric;
    }

    public void track() {
        build().track();
    }

    /**
     * build rejects a blank type first, so the switch never sees null; types not listed keep
     * version 1, and listed ones read their version from integer resources.
     */
    private int getMetricVersion() {
        int metricVersion = 1;
        switch (metric.getMetricType()) {
            case "impression":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_impression_version);
                break;
            case "view":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_view_version);
                break;
            case "checkpoint":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_checkpoint_version);
                break;
            case "notification":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_notification_version);
                break;
            case "state":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_state_version);
                break;
            case "error":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_error_version);
                break;
            case "session":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_session_version);
                break;
            case "action":
                metricVersion = WelreTorApplication.getInstance().getResources().getInteger(R.integer.metric_action_version);
                break;
        }
        return metricVersion;
    }

    private Object fixIds(String metadataKey, Object o) {
        // Activity ids keep only the part after the first '-'
        if (metadataKey.equalsIgnoreCase("ActivityId")) {
            // The value must be a String here; "abc-42" becomes "42", "a-b-7" becomes "b-7", and
            // with no dash indexOf gives -1, so substring(0) keeps the whole value.
            o = ((String) o).substring(((String) o).indexOf("-") + 1);
        }
        // Numeric string ids are sent as ints; a value parsing to 0 stays as it was
        if (KEYS_FOR_INT_CONVERSION_FIX.contains(metadataKey) && o instanceof String) {
            // After the ActivityId trim, "abc-42" ends up as the Integer 42, since the trimmed
            // string continues into this conversion.
            int intValue = Utils.stringToInt((String) o);
            if (intValue != 0) {
                o = intValue;
            }
        }
        return o;
    }
}
