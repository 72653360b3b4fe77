package me.welretor.ui.views.parallexedtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The tab strip of a sticky-tabs screen. It starts below the header and moves up with the page's
 * scroll until it docks at the top of its parent, where it stays.
 */
public class StickyTabsIndicator extends FrameLayout {

    private float mCurrentScroll = 0;

    public StickyTabsIndicator(Context context) {
        super(context);
    }

    public StickyTabsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyTabsIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Moves the strip up by the scroll offset, at most as far as its distance to the top.
     */
    public void moveToYCoordinate(float offsetY) {
        mCurrentScroll = Math.max(0, Math.min(offsetY, getTop()));
        setTranslationY(-mCurrentScroll);
    }

    /**
     * How far the strip has moved up; the other pages are scrolled to this offset.
     */
    public float getCurrentIndicatorScroll() {
        return mCurrentScroll;
    }
}
