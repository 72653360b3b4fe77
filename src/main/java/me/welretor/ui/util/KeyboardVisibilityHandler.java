/*
 * Tracks whether the soft keyboard is shown by listening to every global layout of the content
 * view. Each pass compares the root view's height with the bottom of the visible window frame. The
 * listener is called only when the shown or hidden state flips. The constructor registers the
 * layout listener, and removeListener must be called to detach it.
 */
package me.welretor.ui.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches the window's visible height and reports when the soft keyboard appears or goes away.
 * The keyboard counts as shown when it covers more than a quarter of the screen.
 */
public class KeyboardVisibilityHandler {

    public interface KeyboardVisibleListener {
        void onKeyboardShown(int keyboardHeight, int viewHeight, int fullScreenHeight);

        void onKeyboardHidden(int keyboardHeight, int viewHeight, int fullScreenHeight);
    }

    private final View mRootView;
    private final KeyboardVisibleListener mListener;
    /**
     * Starts false, so a first layout with the keyboard hidden reports nothing.
     */
    private boolean mKeyboardShown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            mRootView.getWindowVisibleDisplayFrame(visible);
            int fullScreenHeight = mRootView.getRootView().getHeight();
            int viewHeight = visible.bottom;
            // A root height of 1920 with a visible bottom of 1100 gives 820, more than 480, so the
            // keyboard counts as shown.
            int keyboardHeight = fullScreenHeight - viewHeight;
            boolean shown = keyboardHeight > fullScreenHeight / 4;
            // Only changes are reported, so the many layouts while the keyboard stays up cause no
            // repeat calls.
            if (shown != mKeyboardShown) {
                mKeyboardShown = shown;
                if (shown) {
                    mListener.onKeyboardShown(keyboardHeight, viewHeight, fullScreenHeight);
                } else {
                    mListener.onKeyboardHidden(keyboardHeight, viewHeight, fullScreenHeight);
                }
            }
        }
    };

    public KeyboardVisibilityHandler(Window window, KeyboardVisibleListener listener) {
        mRootView = window.getDecorView().findViewById(android.R.id.content);
        mListener = listener;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void removeListener() {
        // Undoes the constructor's registration; without it the listener stays attached to the
        // view tree.
        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
    }
}
