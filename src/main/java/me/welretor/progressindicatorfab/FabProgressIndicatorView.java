package me.welretor.progressindicatorfab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;

import me.welretor.R;

/**
 * The view intended to make it easy to show progress on a Floating Action Button.
 */
public class FabProgressIndicatorView extends FrameLayout implements ProgressIndicatorView.ProgressAnimationListener {
    private FloatingActionButton mFloatingActionButton;
    private ProgressIndicatorView mProgressIndicatorView;
    private AnimationCompleteListener mAnimationEndListener;

    public FabProgressIndicatorView(Context context) {
        this(context, null);
    }

    public FabProgressIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabProgressIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Set the progress, and show the designated icon as the icon for the floating action button
     *
     * @param progress      0-100 value representing the progress, 100 is complete
     * @param fabDrawableId the drawable resource ID to set on the FAB
     * @param doFadeIn      whether or not to fade the icon of the FAB using an animation.
     */
    public void setProgress(float progress, @DrawableRes int fabDrawableId, boolean doFadeIn) {
        setProgress(progress);

        // A resource ID of 0 means no icon change, so only the progress is forwarded.
        if (fabDrawableId != 0) {
            if (doFadeIn) {
                startFadeAnimation(fabDrawableId);
            } else {
                setFabImage(fabDrawableId);
            }
        }
    }

    /**
     * Set a reference to a listener implementation that wants to be notified when the entire
     * animation has been completed.
     */
    public void setAllAnimationCompletedListerner(AnimationCompleteListener listener) {
        mAnimationEndListener = listener;
    }

    /**
     * Sets the designated progress by passing it along to the actual progress animation.
     */
    public void setProgress(float progress) {
        mProgressIndicatorView.setProgress(progress);
    }

    /**
     * Set the point in the progress bar where the FAB dot animation kicks in.
     */
    public void setDotAnimationThreshold(int animationProgress) {
        mProgressIndicatorView.setDotAnimationThreshold(animationProgress);
    }

    /**
     * Starts the animation on the progress indicator view
     */
    public void startAnimation() {
        mProgressIndicatorView.startAnimation();
    }

    /**
     * Set the color of all of the "brand pieces" of the progress indicator, for easily putting in
     * brand colors without bothering with AttributeSets.
     */
    public void setBrandColor(int color) {
        mProgressIndicatorView.setBrandColor(color);
    }

    @Override
    public void onProgressAnimationComplete() {
        // Captured before the animation starts, so the second step slides the view down by one
        // full screen height, which takes it off the bottom whatever its current position.
        final int height = getResources().getDisplayMetrics().heightPixels;
        mFloatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        // The two steps are chained: shrinking by half first (scale 1 to 0.5), then the slide
        // starts only from the first animator's end. The listener therefore fires only after both
        // have finished.
        animate().scaleXBy(-.5f).scaleYBy(-.5f).setDuration(400).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animate().translationYBy(height).setDuration(400).setInterpolator(new AnticipateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener is nulled when the view detaches, so a slide that ends
                        // after detach notifies no one.
                        if (mAnimationEndListener != null) {
                            mAnimationEndListener.onAnimationCompleted();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // We said the progress indicator would have a size of 6:7 relative to the FAB, so set the
        // FAB size as such
        if (mFloatingActionButton != null) {
            LayoutParams layoutParams = (LayoutParams) mFloatingActionButton.getLayoutParams();
            // 0.86 is about 6/7, so a 70px container gives a 60px FAB. The layout params are
            // changed in place without a new layout request, so the new size takes effect on the
            // next layout pass.
            layoutParams.height = (int) (h * .86f);
            layoutParams.width = (int) (w * .86f);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clear the reference so we don't leak the listener
        mAnimationEndListener = null;
    }

    private void startFadeAnimation(@DrawableRes final int fabDrawableId) {
        // Any earlier view animation is cleared before the property fade starts. The icon is
        // swapped at 70% alpha and then faded back to fully opaque.
        mFloatingActionButton.clearAnimation();
        mFloatingActionButton.animate().alpha(.7f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setFabImage(fabDrawableId);
                mFloatingActionButton.animate().setListener(null).alpha(1);
            }
        });
    }

    private void setFabImage(@DrawableRes int resourceId) {
        // The themed getDrawable overload exists only from Lollipop on; older releases fall back
        // to the unthemed call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mFloatingActionButton.setImageDrawable(getResources().getDrawable(resourceId, getContext().getTheme()));
        } else {
            //noinspection deprecation
            mFloatingActionButton.setImageDrawable(getResources().getDrawable(resourceId));
        }
    }

    private void init() {
        View v = View.inflate(getContext(), R.layout.fab_loader, this);
        mFloatingActionButton = (FloatingActionButton) v.findViewById(R.id.fab);
        // The FAB only displays progress and an icon; it is kept disabled so it does not take
        // clicks.
        mFloatingActionButton.setEnabled(false);
        mProgressIndicatorView = (ProgressIndicatorView) v.findViewById(R.id.progress_indicator);

        // This view reacts to the indicator finishing by running its own exit animation.
        mProgressIndicatorView.setProgressAnimationCompleteListener(this);

        // Let the indicator draw outside of the bounds of the view
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Implement this and pass the instance to the setAllAnimationCompletedListerner method in order
     * to be notified after all of the various animations complete.
     */
    public interface AnimationCompleteListener {
        void onAnimationCompleted();
    }
}
