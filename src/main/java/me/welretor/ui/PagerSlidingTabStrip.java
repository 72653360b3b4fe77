/*
 * Registers itself as a page-change listener of the pager and builds one text tab per adapter
 * page. Scroll events store the current position and the fraction moved toward the next page, and
 * onDraw uses them to place the underline between two tabs. A newly selected page restyles the
 * tabs so that the current one is bold and fully opaque. Each event is then passed on to any
 * listener set with setOnPageChangeListener.
 */
package me.welretor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.ui.util.UIUtils;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. The current
 * tab is underlined in the theme colour and the underline slides with the pager; tapping a tab
 * turns to its page. The row scrolls sideways when the tabs don't fit.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorHeight;
    private final int mTabPadding;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mDelegateListener;
    private int mCurrentPosition = 0;
    private float mCurrentPositionOffset = 0f;
    private int mTextColor = Color.DKGRAY;
    private int mTextSizePx;
    private Typeface mTypeface = null;
    private int mTypefaceStyle = Typeface.BOLD;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to the strip's width when the tabs are narrower.
        // Drawing has to be turned on because a ViewGroup skips onDraw by default, and onDraw
        // paints the underline.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The sizes are given in dp and sp and kept in pixels.
        mIndicatorHeight = UIUtils.convertDPtoPX(3, context);
        mTabPadding = UIUtils.convertDPtoPX(16, context);
        mTextSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mIndicatorPaint.setColor(Color.BLACK);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Stops an earlier pager from still moving the underline.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPosition = viewPager.getCurrentItem();
        // The tabs are built from the adapter only here, so pages added to the adapter later get
        // no tab until setViewPager is called again.
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegateListener = listener;
    }

    /**
     * Colour of the underline of the current tab.
     */
    public void setThemeColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
        updateTabStyles();
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(int textSizePx) {
        mTextSizePx = textSizePx;
        updateTabStyles();
    }

    private void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        // Without an adapter, the row is left empty.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setMaxLines(1);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row's width evenly among the tabs.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
            // The current tab is always bold, while the others use the style that was set. The
            // others are also drawn at 70% opacity.
            tab.setTypeface(mTypeface, i == mCurrentPosition ? Typeface.BOLD : mTypefaceStyle);
            tab.setTextColor(mTextColor);
            tab.setAlpha(i == mCurrentPosition ? 1f : 0.7f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabsContainer.getChildCount() == 0) {
            return;
        }
        // Clamped so that a position past the last tab still underlines the last one.
        View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, mTabsContainer.getChildCount() - 1));
        float left = current.getLeft();
        float right = current.getRight();
        // While swiping, each edge moves linearly toward the next tab's edge. With the current tab
        // at 0..100, the next at 100..250 and an offset of 0.5, the underline runs from 50 to 175.
        if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabsContainer.getChildCount() - 1) {
            View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            left = left + (next.getLeft() - left) * mCurrentPositionOffset;
            right = right + (next.getRight() - right) * mCurrentPositionOffset;
        }
        int height = getHeight();
        // A bar of the indicator height along the strip's bottom edge.
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, the pager reports the first page shown as the position, with the offset
        // toward the next page. The strip scrolls so that this tab sits one tab padding in from
        // the left.
        mCurrentPosition = position;
        mCurrentPositionOffset = positionOffset;
        if (position < mTabsContainer.getChildCount()) {
            smoothScrollTo(mTabsContainer.getChildAt(position).getLeft() - mTabPadding, 0);
        }
        invalidate();
        if (mDelegateListener != null) {
            mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
        // A settled page has no offset, so the underline sits exactly under its tab.
        mCurrentPositionOffset = 0f;
        updateTabStyles();
        if (mDelegateListener != null) {
            mDelegateListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mDelegateListener != null) {
            mDelegateListener.onPageScrollStateChanged(state);
        }
    }
}
