/*
 * Reserves one pixel after each row in getItemOffsets and, for a vertical list, paints the divider
 * drawable into that gap in onDraw. A horizontal list gets the gap but no drawing.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.welretor.R;

/**
 * Draws a one pixel divider between the rows of a vertical agenda list.
 */
public class DividerItemDecorationAgenda extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mOrientation;
    private final int mHeight;

    public DividerItemDecorationAgenda(Context context, int orientation) {
        mDivider = context.getResources().getDrawable(R.color.dark_divider_color);
        mOrientation = orientation;
        // Height in pixels, used both for the reserved gap and for the drawn line so the two
        // match.
        mHeight = 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation != LinearLayoutManager.VERTICAL) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // No divider below the last row.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a row ending at y 120 with no bottom margin gets a line from 120 to 121,
            // the gap that getItemOffsets left under it. Only attached children are visited, so
            // rows off screen are not drawn.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + mHeight);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mHeight);
        } else {
            outRect.set(0, 0, mHeight, 0);
        }
    }
}
