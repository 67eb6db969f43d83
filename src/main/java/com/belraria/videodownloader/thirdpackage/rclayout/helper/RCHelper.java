package com.belraria.videodownloader.thirdpackage.rclayout.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.belraria.videodownloader.R;

/**
 * State of a rounded layout: corner radii (two entries per corner, clockwise from top left), the
 * clip path and touch region built from them over the view's bounds (a centred circle when
 * mRoundAsCircle), stroke and checked state. Values come from the RCAttrs styleable.
 */
public class RCHelper {
    public float[] radii = new float[8];
    public Path mClipPath = new Path();
    public Region mAreaRegion = new Region();
    public boolean mClipBackground;
    public boolean mRoundAsCircle;
    public boolean mChecked;
    public int mStrokeColor;
    public int mStrokeWidth;
    public OnCheckedChangeListener mOnCheckedChangeListener;
    private ColorStateList mStrokeColorStateList;

    public void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RCAttrs);
        mClipBackground = ta.getBoolean(R.styleable.RCAttrs_rc_clip_background, false);
        mRoundAsCircle = ta.getBoolean(R.styleable.RCAttrs_rc_round_as_circle, false);
        int radius = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_radius, 0);
        radii[0] = radii[1] = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_top_left_radius, radius);
        radii[2] = radii[3] = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_top_right_radius, radius);
        radii[4] = radii[5] = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_bottom_right_radius, radius);
        radii[6] = radii[7] = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_bottom_left_radius, radius);
        mStrokeWidth = ta.getDimensionPixelSize(R.styleable.RCAttrs_rc_stroke_width, 0);
        mStrokeColorStateList = ta.getColorStateList(R.styleable.RCAttrs_rc_stroke_color);
        mStrokeColor = mStrokeColorStateList != null ? mStrokeColorStateList.getDefaultColor() : Color.WHITE;
        ta.recycle();
    }

    public void onSizeChanged(View view, int w, int h) {
        refreshRegion(view);
    }

    /**
     * Rebuilds the clip path and the touch region from the view's current size.
     */
    public void refreshRegion(View view) {
        RectF area = new RectF(0, 0, view.getWidth(), view.getHeight());
        mClipPath.reset();
        if (mRoundAsCircle) {
            mClipPath.addCircle(area.centerX(), area.centerY(), Math.min(area.width(), area.height()) / 2, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(area, radii, Path.Direction.CW);
        }
        mAreaRegion.setPath(mClipPath, new Region(0, 0, view.getWidth(), view.getHeight()));
    }

    /**
     * Picks the stroke color for the view's new drawable state (pressed and so on).
     */
    public void drawableStateChanged(View view) {
        if (mStrokeColorStateList != null && mStrokeColorStateList.isStateful()) {
            mStrokeColor = mStrokeColorStateList.getColorForState(view.getDrawableState(), mStrokeColor);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }
}
