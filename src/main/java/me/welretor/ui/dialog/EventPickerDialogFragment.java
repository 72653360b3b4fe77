/*
 * Full-screen, transparent, non-cancelable dialog that hosts a FabProgressIndicatorView and lets
 * its host push progress values and a brand color into it. The animation-complete listener must be
 * set before the view is created, because onCreateView hands it to the indicator. The visibility
 * listener is called from onStart once the animation begins. Both listeners are cleared in onStop,
 * so a host showing the dialog again has to set them again.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.progressindicatorfab.FabProgressIndicatorView;

public class EventPickerDialogFragment extends DialogFragment {

    private float mCurrentProgress;

    /**
     * Injected by ButterKnife in onCreateView; null before that, which is why the setters check
     * it.
     */
    @InjectView(R.id.event_picker_progress)
    FabProgressIndicatorView mFabProgressIndicatorView;

    private FabProgressIndicatorView.AnimationCompleteListener mAnimationCompleteListener;

    private EventPickerDialogVisibilityListener mEventPickerDialogVisibilityListener;

    /**
     * Calls made before the fragment is added or its view is injected are dropped silently, and
     * mCurrentProgress is then left unchanged.
     */
    public void setProgress(float progress, @DrawableRes int drawableResId) {
        if (isAdded() && mFabProgressIndicatorView != null) {
            mFabProgressIndicatorView.setProgress(progress, drawableResId, true);
            mCurrentProgress = progress;
        }
    }

    public void setBrandColor(int color) {
        if (isAdded() && mFabProgressIndicatorView != null) {
            this.mFabProgressIndicatorView.setBrandColor(color);
        }
    }

    public void setAnimationCompletedListener(FabProgressIndicatorView.AnimationCompleteListener animCompleteListener) {
        this.mAnimationCompleteListener = animCompleteListener;
    }

    public void setProgress(float progress) {
        if (isAdded() && mFabProgressIndicatorView != null) {
            mFabProgressIndicatorView.setProgress(progress);
            mCurrentProgress = progress;
        }
    }

    public interface EventPickerDialogVisibilityListener {
        void onEventPickerDialogVisible();
    }

    public void setEventPickerDialogVisibilityListener(EventPickerDialogVisibilityListener listener) {
        this.mEventPickerDialogVisibilityListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title area so the indicator layout fills the window.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_picker_dialog, container, false);
        ButterKnife.inject(this, view);

        // Sets Dialog's background as transparent. This ensures there is no translucent background for the dialog
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Prevents the dialog from dismissing when touched outside the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        mFabProgressIndicatorView.setAllAnimationCompletedListerner(this.mAnimationCompleteListener);
        // Besides touches outside the dialog, this also keeps the back key from dismissing it, so
        // only code can close it.
        setCancelable(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not being shown as a dialog, and then no
        // layout, animation or visibility callback happens.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            mFabProgressIndicatorView.setDotAnimationThreshold(80);

            mFabProgressIndicatorView.startAnimation();
            if (mEventPickerDialogVisibilityListener != null) {
                mEventPickerDialogVisibilityListener.onEventPickerDialogVisible();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping both references on stop keeps the dialog from holding its host after it leaves
        // the screen.
        mEventPickerDialogVisibilityListener = null;
        this.mAnimationCompleteListener = null;
    }
}
