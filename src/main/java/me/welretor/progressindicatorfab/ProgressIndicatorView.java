/*
 * Draws a circular progress ring whose shown value follows a target value through a 400 ms
 * ValueAnimator. setProgress clamps and stores the target, but before startAnimation nothing is
 * drawn and no animation runs. startAnimation then animates from the shown value to the stored
 * target. Each animation frame stores the shown value and redraws, and onDraw turns that value
 * into a sweep angle starting at the top. The completion listener fires the first time the shown
 * value reaches 100.
 */
package me.welretor.progressindicatorfab;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring around the floating action button that fills as progress is set, with a dot at its head
 * once the progress passes the dot threshold. When the ring is full it tells its listener.
 */
public class ProgressIndicatorView extends View {

    public interface ProgressAnimationListener {
        void onProgressAnimationComplete();
    }

    private static final long PROGRESS_ANIMATION_DURATION = 400;
    /**
     * The width is in dp and is converted to pixels with the display density in the constructor;
     * for example, density 2 gives 8 px.
     */
    private static final float STROKE_WIDTH_DP = 4;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private ProgressAnimationListener mListener;
    private ValueAnimator mAnimator;
    /**
     * mProgress is the target, and mShownProgress is the value currently drawn.
     */
    private float mProgress;
    private float mShownProgress;
    /**
     * At the default of 100, the dot appears only once the ring is full.
     */
    private int mDotAnimationThreshold = 100;
    private boolean mStarted;
    /**
     * Once set, this stays set for the view, so the listener is called at most once.
     */
    private boolean mCompleted;

    public ProgressIndicatorView(Context context) {
        this(context, null);
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mDotPaint.setStyle(Paint.Style.FILL);
        // Both the arc and the dot use this color until setBrandColor is called again.
        setBrandColor(Color.DKGRAY);
    }

    public void setProgressAnimationCompleteListener(ProgressAnimationListener listener) {
        mListener = listener;
    }

    public void setBrandColor(int color) {
        mProgressPaint.setColor(color);
        mDotPaint.setColor(color);
        invalidate();
    }

    /**
     * The progress (in percent) from which the dot is drawn at the ring's head.
     */
    public void setDotAnimationThreshold(int threshold) {
        mDotAnimationThreshold = threshold;
    }

    /**
     * Shows the ring and animates it to the progress set so far.
     */
    public void startAnimation() {
        mStarted = true;
        animateToProgress();
    }

    /**
     * @param progress in percent, as the callers' progress steps give it; 100 completes the ring
     */
    public void setProgress(float progress) {
        // Values are clamped to 0..100; for example, 120 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        if (mStarted) {
            animateToProgress();
        }
    }

    private void animateToProgress() {
        if (mAnimator != null) {
            // Cancelling the running animator stops two animators writing mShownProgress at once.
            // The new animator starts from wherever the old one stopped, so the ring moves on
            // smoothly.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mShownProgress, mProgress);
        mAnimator.setDuration(PROGRESS_ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mShownProgress = (Float) animation.getAnimatedValue();
                invalidate();
                // A shown value at or above 100 counts as full.
                if (mShownProgress >= 100f && !mCompleted) {
                    mCompleted = true;
                    if (mListener != null) {
                        mListener.onProgressAnimationComplete();
                    }
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before startAnimation, the view draws nothing, not even the track.
        if (!mStarted) {
            return;
        }
        // The bounds are inset by the stroke width so the stroke is not clipped at the view's
        // edges.
        float inset = mProgressPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        // For example, a shown progress of 25 gives a 90° sweep.
        float sweep = 360 * mShownProgress / 100;
        // A start angle of -90° puts the start of the arc at twelve o'clock, and it grows
        // clockwise.
        canvas.drawArc(mBounds, -90, sweep, false, mProgressPaint);
        if (mShownProgress >= mDotAnimationThreshold) {
            // The head of the arc sits at sweep - 90°. For example, a sweep of 90 gives 0 rad,
            // which puts the dot at the middle of the right side.
            double angle = Math.toRadians(sweep - 90);
            float x = (float) (mBounds.centerX() + mBounds.width() / 2 * Math.cos(angle));
            float y = (float) (mBounds.centerY() + mBounds.height() / 2 * Math.sin(angle));
            // The dot's radius is 1.5 times the stroke width.
            canvas.drawCircle(x, y, inset * 1.5f, mDotPaint);
        }
    }
}
