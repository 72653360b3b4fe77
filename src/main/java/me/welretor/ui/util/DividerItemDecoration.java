/*
 * Reserves and paints divider space in a RecyclerView. getItemOffsets makes room above each row
 * from the second on, or from the first when showFirstDivider is set, and below the last row when
 * showLastDivider is set. onDraw applies the same position rules, so each line lands in the gap
 * that was reserved for it. With no drawable, neither method does anything.
 */
package me.welretor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider between the rows of a vertical RecyclerView, and optionally above the first
 * and below the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme defines no list divider; both methods then do nothing.
     */
    private Drawable mDivider;
    private boolean mShowFirstDivider;
    private boolean mShowLastDivider;

    /**
     * Uses the theme's list divider.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs, boolean showFirstDivider, boolean showLastDivider) {
        // Reads one attribute from the theme; the array must be recycled once the drawable is
        // taken out.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        }
        // Rows being removed have no adapter position and get no offset.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // With showFirstDivider false, row 0 gets no top offset, and rows 1 onward each get the
        // divider's intrinsic height above them.
        if (position > 0 || mShowFirstDivider) {
            outRect.top = mDivider.getIntrinsicHeight();
        }
        // The item count of the current layout pass decides which row is last.
        if (mShowLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Other layout managers still get the offsets but no lines are drawn; GridLayoutManager is
        // a LinearLayoutManager, so it does get lines.
        if (mDivider == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // Lines span the content width inside the list's horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // A ColorDrawable reports an intrinsic height of -1, so the line is drawn at least one
        // pixel tall.
        int height = Math.max(1, mDivider.getIntrinsicHeight());
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (position > 0 || mShowFirstDivider) {
                // The line ends at the child's top minus its margin: a top of 200, a margin of 8
                // and a height of 2 give bounds from 190 to 192.
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(c);
            }
            if (mShowLastDivider && position == state.getItemCount() - 1) {
                // Drawn just below the last row's bottom margin, inside the bottom offset.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(c);
            }
        }
    }
}
