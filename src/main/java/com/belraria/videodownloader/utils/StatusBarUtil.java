/*
 * Colors the status bar of an activity's window. setTransparent builds on setColor and then lets
 * content be laid out under the bar, so screens using it must keep their own views clear of the
 * bar.
 */
package com.belraria.videodownloader.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * Transparent status bar with the content laid out beneath it.
     */
    public static void setTransparent(Activity activity) {
        setColor(activity, Color.TRANSPARENT);
        // This call replaces every earlier visibility flag on the decor view. LAYOUT_STABLE keeps
        // the insets the same when bars hide or show.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // A translucent status flag would override setStatusBarColor, so it is cleared first. The
        // window must also draw system bar backgrounds, or the color is ignored.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
