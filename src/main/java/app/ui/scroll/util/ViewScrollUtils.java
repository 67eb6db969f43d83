package app.ui.scroll.util;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ScrollingView;

/**
 * Touch and scroll helpers for over-scrolled content.
 */
public class ViewScrollUtils {
    /**
     * True if the point (x, y) in parent's coordinates lies inside child, taking the parent's scroll
     * and the child's translation into account. outOffset gets what to add to the point to get
     * child coordinates.
     */
    public static boolean isTouchPointInChild(ViewGroup parent, View child, float x, float y, PointF outOffset) {
        float dx = parent.getScrollX() - child.getLeft() - child.getTranslationX();
        float dy = parent.getScrollY() - child.getTop() - child.getTranslationY();
        float cx = x + dx, cy = y + dy;
        boolean inside = cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight();
        if (inside && outOffset != null) outOffset.set(dx, dy);
        return inside;
    }

    /**
     * True for views that scroll their content vertically.
     */
    public static boolean isScrollableView(View view) {
        return view instanceof AbsListView || view instanceof ScrollView || view instanceof ScrollingView
                || view instanceof WebView || view instanceof NestedScrollingChild;
    }

    public static void scrollListBy(AbsListView listView, int y) {
        listView.scrollListBy(y);
    }
}
