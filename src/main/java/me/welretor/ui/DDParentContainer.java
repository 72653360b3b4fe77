package me.welretor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

import me.welretor.R;

/**
 * The drawer layout of the navigation-drawer screens. The toolbar lies over the content, so the
 * content frame is padded by the toolbar's height; a screen that moves the toolbar itself (the
 * agenda hides it while My Agenda is open) takes that padding off and pads the side navigation
 * instead.
 */
public class DDParentContainer extends DrawerLayout {

    public DDParentContainer(Context context) {
        super(context);
    }

    public DDParentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DDParentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setContentFramePadding();
    }

    private int getToolbarHeight() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height;
    }

    private void setTopPadding(int viewId, int top) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public void setContentFramePadding() {
        setTopPadding(R.id.content_frame, getToolbarHeight());
    }

    public void removeContentFramePadding() {
        setTopPadding(R.id.content_frame, 0);
    }

    public void setSideNavigationContainerPadding() {
        setTopPadding(R.id.side_navigation_container, getToolbarHeight());
    }

    public void removeSideNavPadding() {
        setTopPadding(R.id.side_navigation_container, 0);
    }
}
