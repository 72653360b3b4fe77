/*
 * An image button that can swap its icon for a spinner. It is a FrameLayout holding an ImageView
 * and a small indeterminate ProgressBar, both centred. createImageViewButton sets the icon and
 * puts the click listener on the frame itself. showProgress swaps the icon for the spinner and
 * stops clicks, and showButton reverses that. The view starts with only the icon showing.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An image button that can swap its icon for a small spinner while its action runs.
 */
public class ButtonProgressBarView extends FrameLayout {

    private final ImageView mImageView;
    private final ProgressBar mProgressBar;

    public ButtonProgressBarView(Context context) {
        this(context, null);
    }

    public ButtonProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        // The spinner starts GONE, so only the icon shows until showProgress is called.
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void createImageViewButton(int drawableResId, View.OnClickListener listener) {
        createImageViewButton(getResources().getDrawable(drawableResId), listener);
    }

    /**
     * Sets the icon and, when given, the click listener; a null listener keeps the current one.
     */
    public void createImageViewButton(Drawable drawable, View.OnClickListener listener) {
        mImageView.setImageDrawable(drawable);
        if (listener != null) {
            // The listener goes on the frame, so a tap anywhere inside it counts, not only on the
            // icon.
            setOnClickListener(listener);
        }
    }

    public void showProgress() {
        // INVISIBLE rather than GONE keeps the icon's space, so a wrap_content frame keeps its
        // size while the spinner shows.
        mImageView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        // Clicks stay off until showButton; a later setOnClickListener call also makes the view
        // clickable again.
        setClickable(false);
    }

    public void showButton() {
        mProgressBar.setVisibility(GONE);
        mImageView.setVisibility(VISIBLE);
        setClickable(true);
    }
}
