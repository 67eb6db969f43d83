/*
 * Keeps the menu's position as one pixel offset, clamped to 0..mMenuSize and applied as the
 * translation of child 1; setOffset is the only place that moves the menu and reports the slide. A
 * touch down in onInterceptTouchEvent decides whether the gesture is tracked, checkDragStart turns
 * a tracked move into a drag, and onTouchEvent moves the offset and on release hands it to
 * animateTo. State changes pass through setDrawerState, which reports only real changes. Both
 * children must exist before the first layout or offset is set.
 */
package com.belraria.videodownloader.thirdpackage.flowingdrawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Drawer holding two children from XML: child 0 is the content and fills the drawer, child 1 is
 * the menu, laid out menu-size wide just left of the drawer and slid in over the content. The menu
 * opens and closes animated, or by a drag (from the left edge in bezel mode, anywhere in fullscreen
 * mode, and always to close an open menu); a tap beside an open menu closes it. State changes and
 * the slide offset go to the listener.
 */
public abstract class ElasticDrawer extends ViewGroup {
    public static final int STATE_CLOSED = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_DRAGGING_OPEN = 2;
    public static final int STATE_DRAGGING_CLOSE = 4;
    public static final int STATE_OPENING = 6;
    public static final int STATE_OPEN = 8;
    public static final int TOUCH_MODE_NONE = 0;
    public static final int TOUCH_MODE_BEZEL = 1;
    public static final int TOUCH_MODE_FULLSCREEN = 2;

    /**
     * Menu width and upper bound of the offset; 240 dp by default, e.g. 480 px at density 2.
     */
    protected int mMenuSize;
    protected int mTouchMode = TOUCH_MODE_BEZEL;
    protected int mDrawerState = STATE_CLOSED;
    /**
     * 0 means hidden, mMenuSize fully open; setOffset keeps it in that range.
     */
    protected int mOffsetPixels;
    protected OnDrawerStateChangeListener mOnDrawerStateChangeListener;
    /**
     * At most one animation runs: animateTo and a starting drag cancel the previous one.
     */
    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private final int mBezelSize;
    /**
     * mLastX is where the menu was last moved from, so each move adds only its own delta.
     */
    private float mDownX, mDownY, mLastX;
    private boolean mTracking, mDragging;

    public ElasticDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mMenuSize = (int) (240 * density);
        mBezelSize = (int) (24 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface OnDrawerStateChangeListener {
        void onDrawerStateChange(int oldState, int newState);

        void onDrawerSlide(float openRatio, int offsetPixels);
    }

    public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener listener) {
        mOnDrawerStateChangeListener = listener;
    }

    public void setMenuSize(int size) {
        mMenuSize = size;
        // mMenuSize is set first so the clamp in setOffset lets an open menu reach the new width.
        if (mDrawerState == STATE_OPEN) setOffset(size);
        requestLayout();
    }

    /**
     * TOUCH_MODE_NONE, TOUCH_MODE_BEZEL or TOUCH_MODE_FULLSCREEN: where a drag may open the menu.
     */
    public void setTouchMode(int mode) {
        mTouchMode = mode;
    }

    /**
     * Closes an open or opening menu, otherwise opens it.
     */
    public void toggleMenu() {
        // Closed, closing and both dragging states open.
        animateTo(mDrawerState != STATE_OPEN && mDrawerState != STATE_OPENING);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Hides the menu and reports offset 0 once the children exist.
        setOffset(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(mMenuSize, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getChildAt(0).layout(0, 0, r - l, b - t);
        // The menu starts just off the left edge; a translation of mOffsetPixels slides it in, so
        // at full offset its right edge meets mMenuSize.
        getChildAt(1).layout(-mMenuSize, 0, 0, b - t);
    }

    private void setOffset(int offset) {
        // E.g. with a 480 px menu, 530 becomes 480 and -20 becomes 0.
        mOffsetPixels = Math.max(0, Math.min(mMenuSize, offset));
        View menu = getChildAt(1);
        menu.setTranslationX(mOffsetPixels);
        menu.setVisibility(mOffsetPixels > 0 ? VISIBLE : INVISIBLE);
        // The size check avoids dividing by zero; e.g. 240 of 480 px reports 0.5.
        if (mOnDrawerStateChangeListener != null && mMenuSize > 0) {
            mOnDrawerStateChangeListener.onDrawerSlide((float) mOffsetPixels / mMenuSize, mOffsetPixels);
        }
    }

    private void setDrawerState(int state) {
        if (state != mDrawerState) {
            int oldState = mDrawerState;
            mDrawerState = state;
            if (mOnDrawerStateChangeListener != null) mOnDrawerStateChangeListener.onDrawerStateChange(oldState, state);
        }
    }

    private void animateTo(final boolean open) {
        // Cancelling makes the old listener skip its end step, so it cannot overwrite the state
        // set next.
        if (mAnimator != null) mAnimator.cancel();
        setDrawerState(open ? STATE_OPENING : STATE_CLOSING);
        // Starts from the current offset, so reversing midway continues from where the menu is;
        // 250 ms whatever the distance.
        mAnimator = ValueAnimator.ofInt(mOffsetPixels, open ? mMenuSize : 0);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(animation -> setOffset((int) animation.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so this flag stops a cancelled run from
                // snapping to its target.
                if (mCanceled) return;
                setOffset(open ? mMenuSize : 0);
                setDrawerState(open ? STATE_OPEN : STATE_CLOSED);
            }
        });
        mAnimator.start();
    }

    /**
     * Starts a drag once a tracked touch has moved sideways past the touch slop.
     */
    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        // Needs mostly sideways motion beyond the slop, and a closed menu only drags to the right;
        // e.g. slop 24, dx 30, dy 10 starts a drag, while dx -30 on a closed menu does not.
        if (mTracking && !mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                && (mOffsetPixels > 0 || dx > 0)) {
            mDragging = true;
            // Offsets are measured from here, so the slop distance is not added to the menu.
            mLastX = ev.getX();
            if (mAnimator != null) mAnimator.cancel();
            setDrawerState(mOffsetPixels > 0 ? STATE_DRAGGING_CLOSE : STATE_DRAGGING_OPEN);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // In TOUCH_MODE_NONE only a visible menu is tracked.
                mTracking = mOffsetPixels > 0 || mTouchMode == TOUCH_MODE_FULLSCREEN
                        || mTouchMode == TOUCH_MODE_BEZEL && mDownX < mBezelSize;
                // A touch beside an open menu belongs to the drawer.
                return mOffsetPixels > 0 && mDownX > mOffsetPixels;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
        }
        // Once dragging, true takes the rest of the gesture from the children.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // False on an untracked down means this view gets no more of the gesture.
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (mDragging) {
                    // E.g. offset 100 and a 30 px move right gives 130, still clamped by
                    // setOffset.
                    setOffset(mOffsetPixels + (int) (ev.getX() - mLastX));
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A released drag settles on the nearer side; a tap beside the menu closes it.
                if (mDragging) {
                    // E.g. with a 480 px menu, 241 opens and 240 closes.
                    animateTo(mOffsetPixels > mMenuSize / 2);
                } else if (mOffsetPixels > 0 && ev.getX() > mOffsetPixels) {
                    animateTo(false);
                }
                mDragging = false;
                mTracking = false;
                break;
        }
        // True keeps the remaining events of the gesture coming here.
        return true;
    }
}
