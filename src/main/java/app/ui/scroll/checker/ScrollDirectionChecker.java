package app.ui.scroll.checker;

import android.view.View;

/**
 * Decides from a view's own scroll range whether it sits at its top or bottom edge.
 */
public class ScrollDirectionChecker {
    /**
     * True when the view cannot scroll further up, i.e. it shows its top.
     */
    public boolean canScrollUp(View view) {
        return !view.canScrollVertically(-1);
    }

    /**
     * True when the view cannot scroll further down, i.e. it shows its bottom.
     */
    public boolean canScrollDown(View view) {
        return !view.canScrollVertically(1);
    }
}
