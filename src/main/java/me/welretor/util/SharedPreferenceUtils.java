package me.welretor.util;

import android.content.Context;

import java.io.File;

/**
 * SharedPreferences file helpers.
 */
public class SharedPreferenceUtils {

    private SharedPreferenceUtils() {
    }

    /**
     * Empties the named preferences file and removes it from the device.
     */
    public static void deleteSharedPreference(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        File file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
        if (file.exists() && !file.delete()) {
            DDLog.e(DDLog.DEFAULT_TAG, "Could not delete " + file);
        }
    }
}
