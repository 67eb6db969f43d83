package app.ui.scroll.api;

import android.graphics.PointF;
import android.view.View;

/**
 * Tells whether a content view may be over-scrolled at its top or bottom edge, and finds the
 * scrollable view under a touch point.
 */
public interface VerticalScrollChecker {
    /**
     * True when the content is at its top edge, so it may be pulled down.
     */
    boolean canScrollUp();

    /**
     * True when the content is at its bottom edge, so it may be pulled up.
     */
    boolean canScrollDown();

    /**
     * The scrollable view under the point (in searchFrom's coordinates), or originalTarget.
     */
    View findScrollTarget(View searchFrom, PointF offset, View originalTarget);
}
