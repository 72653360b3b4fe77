package me.welretor.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a metric is about: its identifier (the screen or control), the version of its type and
 * the metadata gathered for it.
 */
public class MetricContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int version;
    private final String identifier;
    private HashMap<String, Object> metaData;

    public MetricContext(int version, String identifier) {
        this.version = version;
        this.identifier = identifier;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = new HashMap<>(metaData);
    }

    @Override
    public String toString() {
        return "MetricContext{version=" + version + ", identifier='" + identifier + "', metaData=" + metaData + '}';
    }
}
