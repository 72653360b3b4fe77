/*
 * Draws the pager's titles itself. onDraw reads them from the ViewPager's adapter, centres the
 * current one in bold and the selected colour, and places ellipsized neighbours against the left
 * and right edges. It then paints a footer line and an optional triangle or underline mark at the
 * centre. setViewPager registers the view as a page-change listener, so onPageSelected keeps
 * mCurrentPage in step. Taps in the outer thirds call setCurrentItem, which moves both the pager
 * and the index. With no pager or an empty adapter, only the footer is drawn.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import me.welretor.ui.util.UIUtils;

/**
 * Shows the current page's title in the middle with the previous and next titles at the sides,
 * over a footer line marked under the middle title. Tapping a side title turns to that page.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public enum IndicatorStyle {
        NONE, TRIANGLE, UNDERLINE
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * These dp sizes are fixed in the constructor. onMeasure and onDraw both use them, so the
     * measured height leaves room for the text, the mark and the footer line.
     */
    private final int mFooterLineHeight;
    private final int mFooterIndicatorHeight;
    private final int mPadding;

    private ViewPager mViewPager;
    private int mCurrentPage = 0;
    private int mTextColor = Color.GRAY;
    private int mSelectedColor = Color.BLACK;
    /**
     * NONE by default, so only the footer line is drawn until setFooterIndicatorStyle picks a
     * mark.
     */
    private IndicatorStyle mIndicatorStyle = IndicatorStyle.NONE;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(UIUtils.convertDPtoPX(15, context));
        // With left alignment each drawText x is the text's left edge; onDraw works out centred
        // and right-aligned positions from measureText.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mFooterPaint.setStyle(Paint.Style.FILL);
        mFooterPaint.setColor(Color.BLACK);
        mFooterLineHeight = UIUtils.convertDPtoPX(2, context);
        mFooterIndicatorHeight = UIUtils.convertDPtoPX(6, context);
        mPadding = UIUtils.convertDPtoPX(10, context);
    }

    public void setFooterIndicatorStyle(IndicatorStyle style) {
        mIndicatorStyle = style;
        invalidate();
    }

    public void setFooterColor(int color) {
        mFooterPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager stops its page changes from moving this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // viewPager must be non-null. The listener is what keeps mCurrentPage in step when pages
        // change by swiping.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    /**
     * onDraw reads titles and the count from the adapter on every draw, so after adapter changes a
     * redraw is enough; requestLayout also re-runs onMeasure.
     */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            // ViewPager reports a real page change back through onPageSelected; the assignment
            // below also covers the case with no pager.
            mViewPager.setCurrentItem(item);
        }
        mCurrentPage = item;
        invalidate();
    }

    private int getPageCount() {
        // Returns 0 when there is no pager or no adapter, which the draw and touch code treat as
        // nothing to show.
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private String getTitle(int position) {
        CharSequence title = mViewPager.getAdapter().getPageTitle(position);
        // A null title becomes an empty string, so measureText and drawText never receive null.
        return title == null ? "" : title.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The height is one text line, 10 dp above and below it, the 6 dp mark and the 2 dp
        // footer, plus the view's padding. For example, a 20 px line at 1 px per dp gives 20 + 20
        // + 6 + 2 = 48 px before padding.
        int height = (int) (fm.descent - fm.ascent) + 2 * mPadding + mFooterLineHeight + mFooterIndicatorHeight
                + getPaddingTop() + getPaddingBottom();
        // The width takes whatever the spec offers; resolveSize lets an exact height, or a smaller
        // at-most limit, override the computed one.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        int width = getWidth();
        int height = getHeight();
        // ascent() is negative, so subtracting it puts the top of the text 10 dp below the top
        // padding.
        float baseline = getPaddingTop() + mPadding - mTextPaint.ascent();

        // The second check guards against an index left over from an adapter that has since
        // shrunk.
        if (count > 0 && mCurrentPage < count) {
            String current = getTitle(mCurrentPage);
            float currentWidth = mTextPaint.measureText(current);
            mTextPaint.setColor(mSelectedColor);
            // Bold and colour are reset right after this draw because the same paint draws the
            // side titles.
            mTextPaint.setFakeBoldText(true);
            canvas.drawText(current, (width - currentWidth) / 2f, baseline, mTextPaint);
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setColor(mTextColor);
            if (mCurrentPage > 0) {
                // Side titles are capped at a quarter of the width; on a 400 px view each gets at
                // most 100 px, starting 10 dp in from its edge.
                canvas.drawText(ellipsize(getTitle(mCurrentPage - 1), width / 4f), mPadding, baseline, mTextPaint);
            }
            if (mCurrentPage < count - 1) {
                String next = ellipsize(getTitle(mCurrentPage + 1), width / 4f);
                // Right-aligned by hand: x is the width minus the padding minus the width of the
                // ellipsized text.
                canvas.drawText(next, width - mPadding - mTextPaint.measureText(next), baseline, mTextPaint);
            }
        }

        // The footer sits just above the bottom padding and spans the full width, regardless of
        // horizontal padding.
        float footerTop = height - getPaddingBottom() - mFooterLineHeight;
        canvas.drawRect(0, footerTop, width, footerTop + mFooterLineHeight, mFooterPaint);
        float center = width / 2f;
        if (mIndicatorStyle == IndicatorStyle.TRIANGLE) {
            mPath.reset();
            // The triangle points up: its apex sits one mark height above the footer, and its base
            // is twice that height wide, centred.
            mPath.moveTo(center, footerTop - mFooterIndicatorHeight);
            mPath.lineTo(center + mFooterIndicatorHeight, footerTop);
            mPath.lineTo(center - mFooterIndicatorHeight, footerTop);
            mPath.close();
            canvas.drawPath(mPath, mFooterPaint);
        } else if (mIndicatorStyle == IndicatorStyle.UNDERLINE) {
            // The underline spans the middle third, for example 100 to 200 px on a 300 px view,
            // which is the same zone taps leave alone.
            canvas.drawRect(width / 3f, footerTop - mFooterIndicatorHeight, 2 * width / 3f, footerTop, mFooterPaint);
        }
    }

    private String ellipsize(String text, float maxWidth) {
        // Text that fits is returned unchanged. Otherwise the leading characters that fit in
        // maxWidth minus the ellipsis width are kept, and the ellipsis is appended.
        if (mTextPaint.measureText(text) <= maxWidth) {
            return text;
        }
        int end = mTextPaint.breakText(text, true, maxWidth - mTextPaint.measureText("…"), null);
        // If not even one character fits, the result is the ellipsis alone.
        return text.substring(0, Math.max(0, end)) + "…";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when there is nothing to page lets the touch pass through to views
        // beneath.
        if (mViewPager == null || getPageCount() == 0) {
            return false;
        }
        // Only the release acts. Returning true for every event keeps the gesture, which is why
        // the ACTION_UP reaches this method.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            // The left third goes back a page and the right third forward, each only if that page
            // exists; the middle third does nothing.
            if (event.getX() < third && mCurrentPage > 0) {
                setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > 2 * third && mCurrentPage < getPageCount() - 1) {
                setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    /**
     * Scroll progress is not shown; the titles change only once a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
