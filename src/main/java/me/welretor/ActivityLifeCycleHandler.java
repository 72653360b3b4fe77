package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities, registered by WelreTorApplication: those created and not yet
 * destroyed, and those started and not yet stopped (none started means the app is in the
 * background).
 */
public class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int sRunningActivities;
    private static int sStartedActivities;

    public static int getNumberOfRunningActivities() {
        return sRunningActivities;
    }

    public static boolean isApplicationInBackground() {
        return sStartedActivities <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        sRunningActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sStartedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        sRunningActivities--;
    }
}
