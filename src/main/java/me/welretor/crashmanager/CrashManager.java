/*
 * Sends error reports to a chosen crash-reporting backend, of which the enum offers only Sentry.
 * init stores the chosen system in a static field and sets it up, and the static logException
 * reads that same field, so reports go to the system last passed to init. Before any init the
 * field already holds SENTRY. Sentry setup reads a DSN from the WelreTorApplication object and,
 * when it is not empty, starts Sentry and adds a listener that tags each captured event with
 * build, device, OS, platform, environment and package details.
 */
package me.welretor.crashmanager;

import android.content.Context;
import android.os.Build;

import com.joshdholtz.sentry.Sentry;
import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;

import java.util.HashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class CrashManager {

    public static final String BUILD_VERSION= "Build-Version";
    public static final String DEVICE_MODEL = "Device-model";
    public static final String OS_VERSION   = "OS-version";
    public static final String PLATFORM     = "Platform";
    public static final String DEBUG        = "Debug";
    public static final String PRODUCTION   = "Production";
    public static final String ENVIRONMENT  = "Environment";
    public static final String BUNDLE_IDENTIFIER = "Bundle" + "Identifier";
    public static final String ANDROID = "Android";

    public enum CRASH_SYSTEM {
        SENTRY
    };

    /**
     * Static so the static logException sees the system chosen by the instance method init. Its
     * starting value means calls made before init are routed to Sentry.
     */
    private static CRASH_SYSTEM currentCrashSystem = CRASH_SYSTEM.SENTRY;

    public CrashManager() {
    }

    public static CRASH_SYSTEM getCurrentCrashSystem() {
        return currentCrashSystem;
    }

    /**
     * Overwrites the shared static choice before setup runs, so every later logException call,
     * from any caller, follows the most recent init.
     */
    public void init(final Context context, CRASH_SYSTEM crashSystem) {
        currentCrashSystem = crashSystem;
        switch (currentCrashSystem) {
            case SENTRY:
                setupSentry(context);
                break;
        }
    }

    /**
     * The switch has only a SENTRY case, so a system without a case would quietly drop the report.
     */
    public static void logException(final Throwable ex) {
        switch (currentCrashSystem) {
            case SENTRY:
                // Any Exception thrown by the Sentry client while capturing is caught and ignored,
                // so logging an error does not raise a second exception in the caller.
                try {
                    Sentry.captureException(ex);
                } catch (Exception e) {
                }
                break;
        }
    }

    private void setupSentry(final Context context) {
        // The DSN lookup and the Sentry setup run inside a DefaultTask, and run() is called on the
        // object that Tasker's addTask returns.
        Tasker.create().addTask(new DefaultTask() {
                        @Override
                        public Object run() {
                            String DSN = null;
                            // Both branches read the DSN from WelreTorApplication: either the
                            // context itself or its application context.
                            if(context instanceof WelreTorApplication) {
                                DSN = ((WelreTorApplication)context).getSentryDSN();
                            }else{
                                // A context that is not the application itself must have a
                                // WelreTorApplication as its application context, or this cast
                                // throws ClassCastException.
                                DSN = ((WelreTorApplication)context.getApplicationContext()).getSentryDSN();
                            }

                            // A null or empty DSN leaves Sentry uninitialised and only logs an
                            // error.
                            if (StringUtils.isNotEmpty(DSN)) {
                                Sentry.init(context, DSN);
                                // The listener builds a fresh tag map for each event. Device and
                                // OS values come from android.os.Build, and the bundle identifier
                                // comes from the context's package name.
                                Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {
                                    @Override
                                    public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
                                        Map<String, String> tags = new HashMap<>();
                                        // The build version is a fixed string here and is not read
                                        // from the installed package.
                                        tags.put(BUILD_VERSION, "6.33.1.0");
                                        tags.put(DEVICE_MODEL, Build.DEVICE);
                                        tags.put(OS_VERSION, Build.VERSION.RELEASE);
                                        tags.put(PLATFORM, ANDROID);
                                        tags.put(ENVIRONMENT, PRODUCTION);
                                        tags.put(BUNDLE_IDENTIFIER, context.getPackageName());
                                        builder.setTags(tags);

                                        return builder;
                                    }
                                });

                            } else
                                DDLog.e("DSN not found for Sentry Logging");
                            return null;
                        }
                    }
            ).run();
    }

}
