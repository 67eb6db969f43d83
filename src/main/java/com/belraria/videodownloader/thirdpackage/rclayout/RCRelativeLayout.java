/*
 * A RelativeLayout with rounded corners, or a circle, that can also be checked. It keeps all of
 * its shape, stroke and checked state in one RCHelper. The setters write into that helper and then
 * call invalidate(), which rebuilds the helper's clip path and touch region before the redraw.
 * Later, draw() clips to that path, and dispatchTouchEvent() drops gestures that begin outside the
 * region.
 */
package com.belraria.videodownloader.thirdpackage.rclayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.belraria.videodownloader.thirdpackage.rclayout.helper.RCAttrs;
import com.belraria.videodownloader.thirdpackage.rclayout.helper.RCHelper;

public class RCRelativeLayout extends RelativeLayout implements Checkable, RCAttrs {

    /**
     * Holds every shape and check value. The radii array stores an x and y pair for each corner:
     * 0-1 top-left, 2-3 top-right, 4-5 bottom-right, 6-7 bottom-left, as the setters below show.
     */
    public RCHelper mRCHelper;

    public RCRelativeLayout(Context context) {
        this(context, null);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The helper is created only after super() returns, so any invalidate() reached during the
     * super constructor finds mRCHelper still null; that is why invalidate() checks for null.
     */
    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRCHelper = new RCHelper();
        mRCHelper.initAttrs(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A DOWN outside mAreaRegion returns false, so this view gets no later events of that
        // gesture. A DOWN inside has no break and falls into the UP case, which refreshes the
        // drawable state before normal dispatch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                refreshDrawableState();
                break;
            case MotionEvent.ACTION_DOWN:
                // Ignore touches that start outside the rounded area
                if (!mRCHelper.mAreaRegion
                        .contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
            case MotionEvent.ACTION_UP:
                refreshDrawableState();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save()/restore() pair keeps the clip from the rounded path limited to this view's
        // own drawing, so it does not leak into whatever the canvas draws afterwards.
        if (mRCHelper.mClipBackground) {
            canvas.save();
            canvas.clipPath(mRCHelper.mClipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super has updated the drawable state, so the helper sees the current pressed
        // and checked flags.
        mRCHelper.drawableStateChanged(this);
    }


    @Override
    public float getBottomLeftRadius() {
        // The getters read the first value of each corner's pair; the setters keep both values of
        // a pair equal.
        return mRCHelper.radii[6];
    }

    @Override
    public float getBottomRightRadius() {
        return mRCHelper.radii[4];
    }

    @Override
    public int getStrokeColor() {
        return mRCHelper.mStrokeColor;
    }

    @Override
    public int getStrokeWidth() {
        return mRCHelper.mStrokeWidth;
    }

    @Override
    public float getTopLeftRadius() {
        return mRCHelper.radii[0];
    }

    @Override
    public float getTopRightRadius() {
        return mRCHelper.radii[2];
    }

    @Override
    public void invalidate() {
        // Each shape setter ends here, so the touch region and clip path are rebuilt from the new
        // radii, stroke or circle flag before the next draw() and the next touch.
        if (mRCHelper != null) mRCHelper.refreshRegion(this);
        super.invalidate();
    }

    @Override
    public boolean isChecked() {
        return mRCHelper.mChecked;
    }

    @Override
    public boolean isClipBackground() {
        return mRCHelper.mClipBackground;
    }

    @Override
    public boolean isRoundAsCircle() {
        return mRCHelper.mRoundAsCircle;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the new width and height to the helper so it can rebuild the path and region for
        // the new bounds.
        mRCHelper.onSizeChanged(this, w, h);
    }

    @Override
    public void setBottomLeftRadius(int bottomLeftRadius) {
        // Sets both the x and the y radius of the corner, so the corner stays circular rather than
        // elliptical.
        mRCHelper.radii[7] = mRCHelper.radii[6] = bottomLeftRadius;
        invalidate();
    }

    @Override
    public void setBottomRightRadius(int bottomRightRadius) {
        mRCHelper.radii[5] = mRCHelper.radii[4] = bottomRightRadius;
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state changes, and the listener fires, only when the value really changes.
        // Calling setChecked(true) twice notifies once.
        if (mRCHelper.mChecked != checked) {
            mRCHelper.mChecked = checked;
            refreshDrawableState();
            if (mRCHelper.mOnCheckedChangeListener != null)
                mRCHelper.mOnCheckedChangeListener.onCheckedChanged(this, mRCHelper.mChecked);
        }
    }

    @Override
    public void setClipBackground(boolean clipBackground) {
        mRCHelper.mClipBackground = clipBackground;
        invalidate();
    }

    public void setOnCheckedChangeListener(RCHelper.OnCheckedChangeListener onCheckedChangeListener) {
        mRCHelper.mOnCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void setRadius(int radius) {
        // Fills all eight entries, so every corner gets the same x and y radius.
        for (int i = 0; i < mRCHelper.radii.length; i++) {
            mRCHelper.radii[i] = radius;
        }
        invalidate();
    }

    @Override
    public void setRoundAsCircle(boolean roundAsCircle) {
        mRCHelper.mRoundAsCircle = roundAsCircle;
        invalidate();
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        mRCHelper.mStrokeColor = strokeColor;
        invalidate();
    }

    @Override
    public void setStrokeWidth(int strokeWidth) {
        mRCHelper.mStrokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    public void setTopLeftRadius(int topLeftRadius) {
        mRCHelper.radii[1] = mRCHelper.radii[0] = topLeftRadius;
        invalidate();
    }

    @Override
    public void setTopRightRadius(int topRightRadius) {
        mRCHelper.radii[3] = mRCHelper.radii[2] = topRightRadius;
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!mRCHelper.mChecked);
    }
}
