package com.belraria.videodownloader.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

public class NavigationBarUtil {

    /**
     * True when a soft navigation bar takes part of the screen.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics(), shown = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(shown);
        return real.heightPixels > shown.heightPixels || real.widthPixels > shown.widthPixels;
    }

    /**
     * Keeps the content's bottom at the visible frame's bottom, so the navigation bar never covers
     * it, also when the bar is shown or hidden later.
     */
    public static void initActivity(final View content) {
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                int[] location = new int[2];
                content.getWindowVisibleDisplayFrame(frame);
                content.getLocationOnScreen(location);
                int height = frame.bottom - location[1];
                if (height > 0 && content.getLayoutParams().height != height) {
                    content.getLayoutParams().height = height;
                    content.requestLayout();
                }
            }
        });
    }
}
