/*
 * Stand-in for Sentry-Android by joshdholtz (a crash-report service, not served): keeps the DSN and
 * capture listener the app gives it; captureException builds the event, lets the listener add its
 * tags and writes it to the log instead of sending it.
 */
package com.joshdholtz.sentry;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Sentry {

    private static String sDsn;
    private static SentryEventCaptureListener sCaptureListener;

    private Sentry() {
    }

    public static void init(Context context, String dsn) {
        sDsn = dsn;
    }

    public static void setCaptureListener(SentryEventCaptureListener listener) {
        sCaptureListener = listener;
    }

    public static void captureException(Throwable t) {
        if (sDsn == null) {
            return;
        }
        SentryEventBuilder builder = new SentryEventBuilder();
        if (sCaptureListener != null) {
            builder = sCaptureListener.beforeCapture(builder);
        }
        Log.e("Sentry", "Captured (not sent), tags " + builder.mTags, t);
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    public static class SentryEventBuilder {

        private Map<String, String> mTags = new HashMap<>();

        public SentryEventBuilder setTags(Map<String, String> tags) {
            mTags = tags;
            return this;
        }
    }
}
