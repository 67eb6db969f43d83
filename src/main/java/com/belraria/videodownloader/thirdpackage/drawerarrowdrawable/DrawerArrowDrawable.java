package com.belraria.videodownloader.thirdpackage.drawerarrowdrawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 24 dp menu icon that morphs from three bars (parameter 0) into a left-pointing arrow
 * (parameter 1). The icon turns half a circle on the way, clockwise or, when flipped,
 * anticlockwise.
 */
public class DrawerArrowDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mSize, mHalf, mGap;
    private boolean mFlip;
    private float mParameter;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        mSize = 24 * density;
        mHalf = 9 * density;
        mGap = 5 * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.BLACK);
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        mFlip = flip;
        invalidateSelf();
    }

    /**
     * 0 shows the bars, 1 the arrow; values between draw the morph.
     */
    public void setParameter(float parameter) {
        mParameter = Math.max(0, Math.min(1, parameter));
        invalidateSelf();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn around the centre as a right-pointing arrow: the outer bars become the head, the
        // middle bar the shaft. The half turn then points it left.
        float p = mParameter, l = mHalf, g = mGap, head = l * 0.6f;
        mPath.rewind();
        mPath.moveTo(lerp(-l, l - head, p), lerp(-g, -head, p));
        mPath.lineTo(l, lerp(-g, 0, p));
        mPath.moveTo(-l, 0);
        mPath.lineTo(l, 0);
        mPath.moveTo(lerp(-l, l - head, p), lerp(g, head, p));
        mPath.lineTo(l, lerp(g, 0, p));
        canvas.save();
        canvas.translate(getBounds().exactCenterX(), getBounds().exactCenterY());
        canvas.rotate(p * (mFlip ? -180 : 180));
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mSize;
    }

    @Override
    public void setAlpha(int alpha) {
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
        return PixelFormat.TRANSLUCENT;
    }
}
