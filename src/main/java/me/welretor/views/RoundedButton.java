/*
 * Builds a pill-shaped toggle entirely in code. The constructor sizes the padding and a rounded
 * outline from dp values. setSelected and setUnselected then switch the fill and text colour
 * together on the one GradientDrawable the view keeps as its background.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import me.welretor.ui.util.UIUtils;

/**
 * A pill-shaped toggle button: outlined in the primary colour when unselected, filled with it
 * when selected.
 */
public class RoundedButton extends TextView {

    /**
     * Kept as a field so both selection methods recolour the same background in place rather than
     * replacing it.
     */
    private final GradientDrawable mBackground = new GradientDrawable();
    private final int mColor;

    public RoundedButton(Context context) {
        this(context, null);
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = UIUtils.getPrimaryColor(context);
        int padding = UIUtils.convertDPtoPX(8, context);
        // Horizontal padding is twice the vertical one: 16 dp at the sides and 8 dp above and
        // below.
        setPadding(padding * 2, padding, padding * 2, padding);
        setGravity(Gravity.CENTER);
        mBackground.setCornerRadius(UIUtils.convertDPtoPX(24, context));
        mBackground.setStroke(UIUtils.convertDPtoPX(1, context), mColor);
        setBackgroundDrawable(mBackground);
        setClickable(true);
        // Ends in the unselected look, so the fill and text colour are set before the first draw.
        setUnselected();
    }

    public void setSelected() {
        // setSelected(true) calls View's one-argument overload, not this method, so the view's
        // selected and drawable state change along with the colours.
        setSelected(true);
        mBackground.setColor(mColor);
        setTextColor(Color.WHITE);
    }

    public void setUnselected() {
        setSelected(false);
        mBackground.setColor(Color.TRANSPARENT);
        setTextColor(mColor);
    }

    public void handleClick(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
