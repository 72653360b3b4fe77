/*
 * Holds four sign-in flags in one object that is saved whole as Gson JSON under a single key of
 * its own SharedPreferences file. Callers load it, set flags and must save it again for a change
 * to last. save and saveLoginFlowMetricsTracker do the same thing.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * What the sign-in flow has shown so far, kept across screens and launches for the login
 * metrics. InitialLogin stays true until the first time the main screen is reached.
 */
public class LoginFlowMetricsTracker {

    private static final String PREFS = "login_flow_metrics";
    private static final String KEY = "tracker";

    /**
     * Gson builds the object through the no-argument constructor, so this initializer still
     * applies to JSON that lacks the field: {"enterEmailActivityCalled":true} loads with
     * initialLogin true.
     */
    private boolean initialLogin = true;
    private boolean enterEmailActivityCalled;
    private boolean enterPasswordActivityCalled;
    private boolean ssoLoginSuccess;

    public static LoginFlowMetricsTracker getLoginFlowMetricsTracker(Context context) {
        String json = getPreferences(context).getString(KEY, null);
        // A missing key gives a fresh tracker without parsing. A stored "null" parses to null and
        // also falls back to a fresh one.
        LoginFlowMetricsTracker tracker = json == null ? null : new Gson().fromJson(json, LoginFlowMetricsTracker.class);
        return tracker == null ? new LoginFlowMetricsTracker() : tracker;
    }

    public static void saveLoginFlowMetricsTracker(Context context, LoginFlowMetricsTracker tracker) {
        getPreferences(context).edit().putString(KEY, new Gson().toJson(tracker)).apply();
    }

    public static void save(Context context, LoginFlowMetricsTracker tracker) {
        saveLoginFlowMetricsTracker(context, tracker);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean getInitialLogin() {
        return initialLogin;
    }

    public void setInitialLogin(boolean initialLogin) {
        this.initialLogin = initialLogin;
    }

    public boolean getEnterEmailActivityCalled() {
        return enterEmailActivityCalled;
    }

    public void setEnterEmailActivityCalled(boolean enterEmailActivityCalled) {
        this.enterEmailActivityCalled = enterEmailActivityCalled;
    }

    public void setEnterPasswordActivityCalled(boolean enterPasswordActivityCalled) {
        this.enterPasswordActivityCalled = enterPasswordActivityCalled;
    }

    public void setSSOLoginSuccess(boolean ssoLoginSuccess) {
        this.ssoLoginSuccess = ssoLoginSuccess;
    }
}
