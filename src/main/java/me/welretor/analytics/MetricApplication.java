/*
 * Captures the sending app's package name and version once, at construction.
 */
package me.welretor.analytics;

import android.content.Context;

import java.io.Serializable;

import me.welretor.image.Utils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The app that sends a metric.
 */
public class MetricApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bundleIdentifier;
    private final String version;
    /**
     * The same for every metric from this app.
     */
    private final String platform = "Android";

    public MetricApplication(Context context) {
        bundleIdentifier = context.getPackageName();
        version = Utils.getAppVersion(context);
    }

    /**
     * Both the package name and the version must be non-blank; a version that Utils returns empty
     * or null makes the record invalid.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(bundleIdentifier) && StringUtils.isNotBlank(version);
    }

    @Override
    public String toString() {
        return "MetricApplication{bundleIdentifier='" + bundleIdentifier + "', version='" + version + "', platform='" + platform + "'}";
    }
}
