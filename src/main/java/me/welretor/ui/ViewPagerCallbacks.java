package me.welretor.ui;

/**
 * A screen that shows a view pager over its content; opening a menu entry hides the pager.
 */
public interface ViewPagerCallbacks {
    void hideViewPager();
}
