/*
 * Keeps in fields whether the bar is shown and which message it carries, and applies them to the
 * text view whenever one exists. Calls made before the view is created, or after it is destroyed,
 * take effect when the view is next created.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;

/**
 * A bar that tells the user the network can't be reached; hidden until a screen shows it.
 */
public class NoNetworkConnectionFragment extends Fragment {

    private TextView mErrorText;
    private boolean mShown = false;
    private String mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mErrorText = (TextView) inflater.inflate(R.layout.no_network_connection, container, false);
        updateView();
        return mErrorText;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, later calls only change the fields.
        mErrorText = null;
    }

    public void showNoNetworkErrorFrame() {
        mShown = true;
        updateView();
    }

    public void hideNoNetworkErrorFrame() {
        mShown = false;
        updateView();
    }

    /**
     * A null message shows the default text.
     */
    public void setErrorMessageText(String message) {
        mMessage = message;
        updateView();
    }

    private void updateView() {
        if (mErrorText != null) {
            // GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
            mErrorText.setText(mMessage != null ? mMessage : getString(R.string.no_network_connection_found_));
            mErrorText.setVisibility(mShown ? View.VISIBLE : View.GONE);
        }
    }
}
