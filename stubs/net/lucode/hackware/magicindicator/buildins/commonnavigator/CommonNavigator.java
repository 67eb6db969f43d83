// Stands in for MagicIndicator (net.lucode.hackware.magicindicator, not served): only the members the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the adapter's titles with its indicator drawn under them. In adjust mode the titles
 * share the width equally.
 */
public class CommonNavigator extends FrameLayout {
    private CommonNavigatorAdapter mAdapter;
    private boolean mAdjustMode;
    private List<View> mTitles = new ArrayList<>();
    private IPagerIndicator mIndicator;
    private int mCurrentIndex;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        mAdapter = adapter;
        notifyDataSetChanged();
    }

    /**
     * Builds the titles and the indicator again from the adapter, keeping the selected index.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        mTitles = new ArrayList<>();
        mIndicator = null;
        if (mAdapter == null) {
            return;
        }
        // Titles sit in a plain LinearLayout inside this FrameLayout, so a row wider than the view
        // is cut off. The library instead puts them in a HorizontalScrollView outside adjust mode
        // and scrolls it to follow the pager.
        LinearLayout titleContainer = new LinearLayout(getContext());
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View title = (View) mAdapter.getTitleView(getContext(), i);
            titleContainer.addView(title, mAdjustMode ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTitles.add(title);
        }
        mIndicator = mAdapter.getIndicator(getContext());
        if (mIndicator != null) {
            mIndicator.onPositionDataProvide(mTitles);
            addView((View) mIndicator);
        }
        addView(titleContainer);
        onPageSelected(mCurrentIndex);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mIndicator != null) {
            mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        mCurrentIndex = position;
        for (int i = 0; i < mTitles.size(); i++) {
            IPagerTitleView title = (IPagerTitleView) mTitles.get(i);
            if (i == position) {
                title.onSelected(i, mTitles.size());
            } else {
                title.onDeselected(i, mTitles.size());
            }
        }
        onPageScrolled(position, 0f, 0);
    }
}
