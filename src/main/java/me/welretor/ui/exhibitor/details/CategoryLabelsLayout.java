/*
 * A ViewGroup that turns each category into a rounded, white-text TextView label and arranges the
 * labels in wrapping rows. setData rebuilds the children. onMeasure and onLayout then walk the
 * children in the same order, using the same wrap rule and the same mSpacing gap, so the measured
 * height matches where the labels are actually placed. Each label's colour comes from its
 * category's colour string, with the primary colour as the fallback.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The exhibitor's categories as coloured labels, laid out left to right and wrapped onto new rows
 * when a row is full.
 */
public class CategoryLabelsLayout extends ViewGroup {

    /**
     * The gap in pixels between labels in a row and between rows, equal to 6 dp on the current
     * display.
     */
    private int mSpacing;

    public CategoryLabelsLayout(Context context) {
        this(context, null);
    }

    public CategoryLabelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = dp(6);
    }

    /**
     * Earlier labels are removed first, and the categories list must not be null. An empty list
     * leaves a visible layout with no children, measured at its padding height.
     */
    public void setData(List<ExhibitorDetailsViewModel.Category> categories, String itemId) {
        removeAllViews();
        setVisibility(VISIBLE);
        for (ExhibitorDetailsViewModel.Category category : categories) {
            TextView label = new TextView(getContext());
            label.setText(category.name);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setPadding(dp(8), dp(4), dp(8), dp(4));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(4));
            background.setColor(parseColor(category.color));
            label.setBackgroundDrawable(background);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width available for labels inside the horizontal padding.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps, so every label goes on one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A label wraps only when its row already holds one (x > 0), so a label wider than the
            // row still gets a row of its own. For example, with maxWidth 200, spacing 12 and
            // labels 120 and 100, the first label leaves x at 132, and 132 + 100 > 200 moves the
            // second label to a new row.
            if (!unbounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            // x carries a trailing gap after each label, and widest subtracts that gap back out.
            x += w + mSpacing;
            widest = Math.max(widest, x - mSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // A bounded width always takes the whole offered size. Only the unbounded case uses the
        // width of the content.
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        // The height is the last row's top plus its tallest label. For example, two rows of 30 px
        // with 12 px spacing give 72 px plus padding.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the height within the parent's height constraint.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit in this view's own coordinates, since l and r are positions in the
        // parent.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Uses the same wrap rule as onMeasure, shifted by the left padding.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    private int parseColor(String color) {
        if (StringUtils.isNotBlank(color)) {
            try {
                // Accepts colours with or without a leading hash. Color.parseColor throws
                // IllegalArgumentException on anything it cannot read, which sends the method to
                // the fallback.
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                // not a colour: the primary colour is used instead
            }
        }
        return UIUtils.getPrimaryColor(getContext());
    }

    /**
     * Converts dp to pixels for the current display, then truncates; for example, 6 dp at a
     * density of 1.5 gives 9 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
