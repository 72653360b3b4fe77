package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A thin vertical line drawn the full height of the view, as a time line beside rows.
 */
public class VerticalLine extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The line's x position in dp; negative draws it through the middle.
     */
    private int mXPosDp = -1;

    public VerticalLine(Context context) {
        this(context, null);
    }

    public VerticalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(context.getResources().getColor(R.color.vertical_line_color));
        mPaint.setStrokeWidth(UIUtils.convertDPtoPX(2, context));
    }

    public void setColorRes(int colorResId) {
        mPaint.setColor(getResources().getColor(colorResId));
        invalidate();
    }

    public void setXPos(int xPosDp) {
        mXPosDp = xPosDp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = mXPosDp < 0 ? getWidth() / 2f : UIUtils.convertDPtoPX(mXPosDp, getContext());
        canvas.drawLine(x, 0, x, getHeight(), mPaint);
    }
}
