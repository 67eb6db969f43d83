// Stands in for MagicIndicator (net.lucode.hackware.magicindicator, not served): only the members the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.Arrays;
import java.util.List;

/**
 * A line at the bottom of the strip under the selected title, sliding with the pager. It spans the
 * title (MODE_MATCH_EDGE) or is mLineWidth wide and centred on it (MODE_EXACTLY).
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_EXACTLY = 2;

    private int mMode = MODE_MATCH_EDGE;
    private float mLineHeight;
    private float mLineWidth;
    private float mRoundRadius;
    private List<Integer> mColors;
    private List<View> mTitles;
    private int mPosition;
    private float mPositionOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mLineHeight = 3 * density;
        mLineWidth = 10 * density;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
    }

    public void setColors(Integer... colors) {
        mColors = Arrays.asList(colors);
    }

    @Override
    public void onPositionDataProvide(List<View> titleViews) {
        mTitles = titleViews;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    /** Left (side -1) or right (side 1) end of the line under a title. */
    private float edge(View title, int side) {
        // Mode 1, which is MODE_WRAP_CONTENT in the library and sizes the line to the title's
        // text, is not handled in this stub and gets the full title edges.
        if (mMode == MODE_EXACTLY) {
            return (title.getLeft() + title.getRight()) / 2f + side * mLineWidth / 2;
        }
        return side < 0 ? title.getLeft() : title.getRight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTitles == null || mTitles.isEmpty()) {
            return;
        }
        View current = mTitles.get(Math.min(mPosition, mTitles.size() - 1));
        View next = mTitles.get(Math.min(mPosition + 1, mTitles.size() - 1));
        float left = edge(current, -1) + (edge(next, -1) - edge(current, -1)) * mPositionOffset;
        float right = edge(current, 1) + (edge(next, 1) - edge(current, 1)) * mPositionOffset;
        if (mColors != null && !mColors.isEmpty()) {
            // The colour jumps from one position to the next here, whereas the library blends the
            // current and next colours by positionOffset.
            mPaint.setColor(mColors.get(mPosition % mColors.size()));
        }
        mLineRect.set(left, getHeight() - mLineHeight, right, getHeight());
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }
}
