/*
 * A snapshot of the device model, OS release, default locale and screen size, taken when the
 * object is built.
 */
package me.welretor.analytics;

import android.content.Context;
import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The device that sends a metric.
 */
public class MetricDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String model;
    private final String osVersion;
    private final String locale;
    private final int screenWidth;
    private final int screenHeight;

    public MetricDevice(Context context) {
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // The default locale's string form, such as en_US.
        locale = Locale.getDefault().toString();
        // Pixels as the display reports them at construction, so width and height follow the
        // orientation at that moment.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Only the model and OS version are required; locale and screen size are not checked.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(model) && StringUtils.isNotBlank(osVersion);
    }

    @Override
    public String toString() {
        return "MetricDevice{model='" + model + "', osVersion='" + osVersion + "', locale='" + locale
                + "', screen=" + screenWidth + "x" + screenHeight + '}';
    }
}
