/*
 * Turns a sync result code into calls on the abstract UI hooks each screen implements, so every
 * screen maps the codes to the same UI changes.
 */
package me.welretor.cache.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import me.welretor.R;

/**
 * Shows the state of a sync on a screen: the refresh icon while it runs (1), the network error
 * frame and the server's message when it fails (2), and the end of it (3).
 */
public abstract class ReceiverImpl implements CResultReceiver.Receiver {

    private final Context mContext;

    public ReceiverImpl(Context context) {
        mContext = context;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only code 1 leaves syncing true; codes 2 and 3, and any other code, stop the refresh
        // icon and clear the empty view's syncing state.
        boolean syncing = false;
        switch (resultCode) {
            case 1:
                syncing = true;
                hideNetworkErrorFrame();
                break;
            case 2:
                showNetworkErrorFrame();
                // A null bundle or a missing EXTRA_TEXT shows no toast, though the error frame
                // still shows.
                String errorText = resultData == null ? null : resultData.getString(Intent.EXTRA_TEXT);
                if (errorText != null) {
                    Toast.makeText(mContext, errorText, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                hideNetworkErrorFrame();
                break;
        }
        updateRefreshIconStatus(syncing);
        // A screen that is not a FragmentActivity skips the empty view update; otherwise the
        // fragment in R.id.root_container, or null if there is none, is passed on.
        if (mContext instanceof FragmentActivity) {
            updateCustomEmptyView(((FragmentActivity) mContext).getSupportFragmentManager()
                    .findFragmentById(R.id.root_container), syncing);
        }
    }

    protected abstract void updateRefreshIconStatus(boolean syncing);

    public abstract void updateCustomEmptyView(Fragment fragment, boolean isSyncing);

    protected abstract void showNetworkErrorFrame();

    protected abstract void hideNetworkErrorFrame();
}
