/*
 * Circular progress indicator. setValue clamps and stores the value, then invalidates the view.
 * onDraw redraws the ring, arc and label from mValue and the view's current size.
 */
package com.belraria.videodownloader.thirdpackage.customview.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: a faint ring, a white arc from the top that grows clockwise with the value
 * (0..100) and the value as a percentage in the middle.
 */
public class CircleProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mValue;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setValue(float value) {
        // For example, 120 becomes 100 and -5 becomes 0.
        mValue = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the shorter side, and the radius keeps the whole stroke inside
        // the bounds. For 100 px this gives stroke 10 and radius 45, so the ring's outer edge
        // reaches 50.
        float stroke = size / 10;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = (size - stroke) / 2;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // An angle of -90 starts the arc at twelve o'clock, with 3.6 degrees per percent, so a
        // value of 25 sweeps 90 degrees to three o'clock.
        canvas.drawArc(mOval, -90, mValue * 3.6f, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size / 4);
        // The cast truncates, so 99.9 shows as 99%. Shifting the baseline by half of ascent plus
        // descent centres the text vertically.
        canvas.drawText((int) mValue + "%", cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
