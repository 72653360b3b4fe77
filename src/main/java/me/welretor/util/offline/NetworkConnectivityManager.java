/*
 * Registers a connectivity receiver on the application context when constructed and keeps the last
 * state it saw in mNetworkState. When a broadcast shows a change from not connected to connected
 * and the lead queue is not empty, it starts CacheBoundService to send the queued leads.
 */
package me.welretor.util.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import me.welretor.image.Utils;

/**
 * Watches the network; when it comes back, the leads scanned while offline are sent.
 */
public class NetworkConnectivityManager {

    public enum State {
        CONNECTED,
        DISCONNECTED
    }

    private final Context mContext;
    private State mNetworkState;

    public NetworkConnectivityManager(Context context) {
        mContext = context.getApplicationContext();
        // The state is read at construction so that a first broadcast while already online is not
        // taken as a reconnection.
        mNetworkState = isOnline(mContext) ? State.CONNECTED : State.DISCONNECTED;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                State state = isOnline(context) ? State.CONNECTED : State.DISCONNECTED;
                // Only the change to connected counts: DISCONNECTED then CONNECTED with 2 queued
                // leads starts the service once, and a later CONNECTED broadcast does nothing. The
                // queue is read only on that change.
                if (state == State.CONNECTED && mNetworkState != State.CONNECTED
                        && LeadTaskQueueHelper.create(context, null).size() > 0) {
                    context.startService(new Intent(context, CacheBoundService.class));
                }
                // The state is stored after the check so that the comparison above sees the
                // previous value.
                mNetworkState = state;
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public State getNetworkState() {
        return mNetworkState;
    }

    public boolean isOnline(Context context) {
        return Utils.isNetworkConnected(context);
    }
}
