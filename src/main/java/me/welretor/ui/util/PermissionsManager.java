package me.welretor.ui.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welretor.R;

/**
 * Asks for runtime permissions. Permissions already held go straight to the callback's takeAction;
 * missing ones are requested, after an explanation when the system asks for one, and the answer
 * comes back to the activity's or fragment's onRequestPermissionsResult.
 */
public class PermissionsManager {

    public interface PermissionGrantedCallback {
        void takeAction(int requestCode);

        void takeCancelAction(int requestCode);
    }

    private PermissionsManager() {
    }

    /**
     * @param permissionMessageMap each permission with the name shown for it in the explanation
     * @param fragment             the fragment that receives the result, or null for the activity
     * @param message              the explanation shown before the request
     */
    public static void askMultiplePermissions(Map<String, String> permissionMessageMap, final Fragment fragment,
                                              final int requestCode, final PermissionGrantedCallback callback,
                                              final Activity activity, String message) {
        final List<String> missing = new ArrayList<>();
        List<String> needExplanation = new ArrayList<>();
        for (Map.Entry<String, String> entry : permissionMessageMap.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, entry.getKey())) {
                    needExplanation.add(entry.getValue());
                }
            }
        }

        if (missing.isEmpty()) {
            callback.takeAction(requestCode);
            return;
        }

        final String[] permissions = missing.toArray(new String[missing.size()]);
        if (needExplanation.isEmpty()) {
            requestPermissions(permissions, fragment, requestCode, activity);
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(message + "\n\n" + TextUtils.join(", ", needExplanation))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(permissions, fragment, requestCode, activity);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.takeCancelAction(requestCode);
                        }
                    })
                    .show();
        }
    }

    private static void requestPermissions(String[] permissions, Fragment fragment, int requestCode, Activity activity) {
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
