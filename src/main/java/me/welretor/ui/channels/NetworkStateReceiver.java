/*
 * onReceive ignores the intent's contents and asks ConnectivityManager for the active network,
 * passing true only when one exists and is connected.
 */
package me.welretor.ui.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered at run time for connectivity changes; tells its listener whether the device is now
 * connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkChangeEventListener {
        void onReceive(boolean isConnected);
    }

    private NetworkChangeEventListener mListener;

    public NetworkStateReceiver(NetworkChangeEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the broadcast is ignored and no service is looked up.
        if (mListener != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or no active network both give false.
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            mListener.onReceive(info != null && info.isConnected());
        }
    }
}
