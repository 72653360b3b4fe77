/*
 * A FrameLayout button holding centred white, all-caps 16sp text and a hidden small spinner over a
 * colour or drawable background. setData sets the text, background and listener and always returns
 * to the text state. showProgress hides the text, shows the spinner and disables the button, and
 * hideProgress undoes that. The setEnabled override dims a disabled button to half opacity, except
 * while the spinner is showing.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.welretor.ui.util.UIUtils;

/**
 * A button filled with a colour (or a drawable) with white text, which can show a spinner in
 * place of its text while its action runs.
 */
public class ColoredButton extends FrameLayout {

    private final TextView mTextView;
    private final ProgressBar mProgressBar;

    public ColoredButton(Context context) {
        this(context, null);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12dp of padding on every side, converted to pixels for the device's density.
        int padding = UIUtils.convertDPtoPX(12, context);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.setGravity(Gravity.CENTER);
        // Ellipsizing only takes effect once the text's lines are limited, for example through
        // setMaxLines.
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setAllCaps(true);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setData(String text, int color, View.OnClickListener listener) {
        // The colour is an ARGB int wrapped in a ColorDrawable, so both setData forms end in the
        // same path.
        setData(text, new ColorDrawable(color), listener);
    }

    public void setData(String text, Drawable background, View.OnClickListener listener) {
        mTextView.setText(text);
        setBackgroundDrawable(background);
        setOnClickListener(listener);
        // A button reused while it was still spinning gets its text back and is enabled again.
        hideProgress();
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setMaxLines(int maxLines) {
        mTextView.setMaxLines(maxLines);
    }

    public void setTypeFace(Typeface typeface) {
        mTextView.setTypeface(typeface);
    }

    public void setTextAllCaps(boolean allCaps) {
        mTextView.setAllCaps(allCaps);
    }

    public void showProgress() {
        // INVISIBLE keeps the text's space, so the button does not shrink to the spinner's size.
        mTextView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        // The spinner is made visible before disabling, so the override below keeps full opacity;
        // calling setEnabled first would dim the spinner to 0.5.
        setEnabled(false);
    }

    public void hideProgress() {
        mProgressBar.setVisibility(GONE);
        mTextView.setVisibility(VISIBLE);
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // For example, setEnabled(false) with the spinner gone gives 0.5, during progress it gives
        // 1, and enabled always gives 1.
        setAlpha(enabled || mProgressBar.getVisibility() == VISIBLE ? 1f : 0.5f);
    }
}
