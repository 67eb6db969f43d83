package com.belraria.videodownloader.thirdpackage.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages. A pinch on a page can hand the pager a pointer index it no longer
 * has; the IllegalArgumentException that follows is swallowed and the event is left unhandled.
 */
public class ViewPagerWithZoomImageFixed extends ViewPager {
    public ViewPagerWithZoomImageFixed(@NonNull Context context) {
        super(context);
    }

    public ViewPagerWithZoomImageFixed(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
