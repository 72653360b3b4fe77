/*
 * Draws a bitmap cropped to a circle with a BitmapShader. onBoundsChange scales and centres the
 * shader so that the bitmap's shorter side spans the circle. draw fills a circle with that shader
 * and then, when the border width is positive, strokes a white ring just inside its edge. The
 * intrinsic size is fixed at construction, and alpha and colour filters apply only to the image
 * paint.
 */
package me.welretor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle, centred, with a white border of the given width.
 */
public class CircularDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final int mBorderWidth;
    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param size the diameter; 0 takes the smaller side of the bitmap
     */
    public CircularDrawable(Bitmap bitmap, int borderWidth, int size) {
        mBitmap = bitmap;
        mBorderWidth = borderWidth;
        // For example a 200x120 bitmap with size 0 gives an intrinsic size of 120.
        mSize = size > 0 ? size : Math.min(bitmap.getWidth(), bitmap.getHeight());
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float diameter = Math.min(bounds.width(), bounds.height());
        // Worked case: 60x60 bounds and a 200x120 bitmap give scale 0.5, so the bitmap spans
        // 100x60. It is moved by x = 30 - 50 = -20 and y = 30 - 30 = 0, so the middle 60 columns
        // fill the circle and the sides are cut off.
        float scale = diameter / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.centerX() - mBitmap.getWidth() * scale / 2f,
                bounds.centerY() - mBitmap.getHeight() * scale / 2f);
        // draw reuses this matrix and never recomputes it, so the picture is only placed correctly
        // after bounds have been set.
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius comes from the smaller side, so bounds that are not square show a centred
        // circle with empty strips beside it.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, mPaint);
        if (mBorderWidth > 0) {
            // A stroke straddles its path, so it is drawn at half the border width inside the
            // edge: width 4 on radius 30 gives a path at 28 and a ring from 26 to 30.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        // The white border paint is left alone, so only the image fades.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because everything outside the circle is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
