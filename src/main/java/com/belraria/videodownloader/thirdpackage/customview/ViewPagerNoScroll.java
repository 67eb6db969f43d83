/*
 * A ViewPager whose swipe paging can be switched off: while isScroll is false, both
 * onInterceptTouchEvent and onTouchEvent return false, so the pager ignores drags and does not
 * consume the touch. Paging from code such as setCurrentItem is not overridden and keeps working.
 */
package com.belraria.videodownloader.thirdpackage.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerNoScroll extends ViewPager {
    public ViewPagerNoScroll(@NonNull Context context) {
        super(context);
    }

    public ViewPagerNoScroll(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Defaults to false, so swiping stays off until setScroll(true) is called.
     */
    public boolean isScroll;
}
