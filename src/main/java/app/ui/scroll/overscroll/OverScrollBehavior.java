/*
 * Adds over-scroll handling to a scrollable view: it answers whether the target view can still
 * scroll each way, finds the scrollable child under a touch point, shifts header, footer or root
 * views by the over-scroll offset, and drives the scroll view from an animator. canScrollUp and
 * canScrollDown combine the enable flags with ScrollDirectionChecker on targetView.
 * prepareScrollAnimation must run before the animator starts, because it seeds lastOffset and
 * hands back this object as the update listener. onAnimationUpdate then scrolls by the change
 * since the previous frame.
 */
package app.ui.scroll.overscroll;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import app.ui.scroll.api.VerticalScrollChecker;
import app.ui.scroll.listener.OverScrollListener;
import app.ui.scroll.checker.ScrollDirectionChecker;
import app.ui.scroll.util.ViewScrollUtils;

public class OverScrollBehavior implements VerticalScrollChecker, OverScrollListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * All three of scrollView, rootView and targetView start as the constructor's view; rootView
     * is searched for header and footer ids and translated, targetView is what the direction
     * checker tests, and scrollView is what the animation scrolls.
     */
    public View scrollView;
    public View targetView;
    public View rootView;
    public View headerView;
    public View footerView;
    /**
     * Animated value from the previous frame, seeded with the end value by prepareScrollAnimation,
     * so that each frame scrolls only by the difference.
     */
    public int lastOffset = 0;

    /**
     * When a flag is false, the matching canScroll method returns false whatever the checker says.
     */
    public boolean downEnabled = true;
    public boolean upEnabled = true;
    public ScrollDirectionChecker scrollChecker = new ScrollDirectionChecker();

    public OverScrollBehavior(@NonNull View scrollView) {
        this.scrollView = scrollView;
        this.rootView = scrollView;
        this.targetView = scrollView;
    }

    @Override
    public boolean canScrollUp() {
        return this.upEnabled && scrollChecker.canScrollUp(targetView);
    }

    @Override
    public boolean canScrollDown() {
        return this.downEnabled && scrollChecker.canScrollDown(targetView);
    }

    @Override
    public View findScrollTarget(View searchFrom, PointF offset, View originalTarget) {
        if (searchFrom instanceof ViewGroup) {
            ViewGroup target = (ViewGroup) searchFrom;
            int childSize = target.getChildCount();
            PointF childOffset = new PointF();
            while (childSize > 0) {
                View child = target.getChildAt(--childSize);
                if (ViewScrollUtils.isTouchPointInChild(target, child, offset.x, offset.y, childOffset)) {
                    // 不是ViewPager 并且 能滚动
                    if (!(child instanceof ViewPager) && ViewScrollUtils.isScrollableView(child)) {
                        return child;
                    }
                    // Moves the point into the child's coordinate space for the recursive call.
                    offset.offset(childOffset.x, childOffset.y);
                    // 递归
                    View result = findScrollTarget(child, offset, originalTarget);
                    // Undoes the shift so the caller's PointF is unchanged when the call returns.
                    offset.offset(-childOffset.x, -childOffset.y);
                    return result;
                }
            }
        }
        return originalTarget;
    }

    @Override
    public void moveHeaderAndFooter(int offset, int headerId, int footerId) {
        // Becomes true once a header or footer found by id has been moved, which decides whether
        // the root moves.
        boolean isTranslationRootY = false;
        if (headerId != View.NO_ID) {
            View headerView = rootView.findViewById(headerId);
            if (headerView != null) {
                // A positive offset moves only the header and a negative one only the footer; for
                // example 40 moves the header by 40, while -30 moves the footer by -30, and in
                // both cases the root goes back to 0.
                if (offset > 0) {
                    isTranslationRootY = true;
                    headerView.setTranslationY(offset);
                } else {
                    if (headerView.getTranslationY() > 0) {
                        headerView.setTranslationY(0);
                    }
                }
            }
        }
        if (footerId != View.NO_ID) {
            View footerView = rootView.findViewById(footerId);
            if (footerView != null) {
                if (offset < 0) {
                    isTranslationRootY = true;
                    footerView.setTranslationY(offset);
                } else {
                    if (footerView.getTranslationY() < 0) {
                        footerView.setTranslationY(0);
                    }
                }
            }
        }
        // 头部或底部已平移时，根视图不再平移
        if (!isTranslationRootY) {
            // Reached when the offset is 0 or no id view was found or moved, so the root itself
            // carries the offset.
            rootView.setTranslationY(offset);
        } else {
            rootView.setTranslationY(0);
        }

        if (this.headerView != null) {
            // Field views are clamped separately: with offset -20 the header stays at 0, and with
            // offset 20 the footer stays at 0.
            this.headerView.setTranslationY(Math.max(0, offset));
        }

        if (this.footerView != null) {
            this.footerView.setTranslationY(Math.min(0, offset));
        }
    }

    @Override
    public ValueAnimator.AnimatorUpdateListener prepareScrollAnimation(int end) {
        // A negative end needs room to scroll down (direction 1) and a positive end needs room to
        // scroll up (direction -1); otherwise null tells the caller there is nothing to animate.
        if (scrollView != null && end != 0) {
            if (end < 0 && scrollView.canScrollVertically(1)
                    || end > 0 && scrollView.canScrollVertically(-1)) {
                this.lastOffset = end;
                return this;
            }
        }
        return null;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int offset = (int) animation.getAnimatedValue();
        try {
            float scale = this.scrollView.getScaleY();
            // Scales the frame's change by scaleY; with lastOffset -100, offset -60 and scale 1,
            // toScroll is 40.
            int toScroll = (int) ((offset - this.lastOffset) * scale);
            // List views are moved through the helper rather than View.scrollBy.
            if (scrollView instanceof AbsListView) {
                ViewScrollUtils.scrollListBy((AbsListView) scrollView, toScroll);
            } else {
                scrollView.scrollBy(0, toScroll);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Updated even after a caught failure, so the next frame's delta does not repeat the lost
        // step.
        this.lastOffset = offset;
    }
}
