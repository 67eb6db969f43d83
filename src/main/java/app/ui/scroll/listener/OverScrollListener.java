package app.ui.scroll.listener;

import android.animation.ValueAnimator;

/**
 * Receives the over-scroll offset of a content view.
 */
public interface OverScrollListener {
    /**
     * Moves the content (or its header/footer views, by id; View.NO_ID for none) by offset.
     */
    void moveHeaderAndFooter(int offset, int headerId, int footerId);

    /**
     * A listener that scrolls the content along an animation of the offset back to end, or null
     * when the content cannot scroll that way.
     */
    ValueAnimator.AnimatorUpdateListener prepareScrollAnimation(int end);
}
