package me.welretor.ui.views.parallexedtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll to a StickyScrollListener.
 */
public class ObservableScrollView extends ScrollView {

    private StickyScrollListener mScrollListener;
    private boolean mSyncing = false;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(StickyScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    /**
     * Scrolls to y as another page asked, without telling the listener.
     */
    public void syncScroll(int y) {
        mSyncing = true;
        scrollTo(0, y);
        mSyncing = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null && !mSyncing) {
            mScrollListener.onScrollChanged(t);
        }
    }
}
