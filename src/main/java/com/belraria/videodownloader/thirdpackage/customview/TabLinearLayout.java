/*
 * Builds a horizontal tab bar from TabItem objects and switches fragments inside a container view
 * when a tab is selected. The owner calls setInitData with a FragmentManager and container id,
 * then addTab once per item, and that order fixes each tab's index. A tap does not change the
 * selection itself: the TabItem stored in the clicked view's tag goes to
 * ITabBarCallback.onItemClickedCustom, and the look only changes through setBottomSelected or
 * setSelectIndex. Selecting a tab resets every tab to its normal look, marks the chosen one
 * pressed and shows its fragment while hiding the others.
 */
package com.belraria.videodownloader.thirdpackage.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class TabLinearLayout extends LinearLayout {
    public ITabBarCallback mTabBarCallback;
    public FragmentManager mFragmentMgr;
    public int nContainerLayoutId;
    /**
     * Holds dp until initData converts it to pixels, e.g. 52 dp at density 2.0 becomes 104 px.
     */
    public int nTabHeight = 52;            //root container height
    /**
     * Icon width and height, converted the same way: 26 dp at density 2.0 becomes 52 px.
     */
    public int nImgWH = 26;
    /**
     * Tabs in the order they were added; this order defines the indices used by getSelectIndex,
     * getSelectItem, setSelectIndex and addFragment.
     */
    public ArrayList<TabItem> mArrayTabItems;
    public TabItem mCurrentTabItem;

    public void setTabBarCallback(ITabBarCallback _Callback) {
        mTabBarCallback = _Callback;
    }

    public TabLinearLayout(Context context) {
        super(context);
        initData();
    }

    public TabLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    private void initData() {
        mArrayTabItems = new ArrayList<>();
        nTabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nTabHeight, getResources().getDisplayMetrics());
        nImgWH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nImgWH, getResources().getDisplayMetrics());
    }

    /**
     * Each tab's container carries its TabItem as a tag (set in addTab), which is how the click is
     * mapped back to the item; only onItemClickedCustom is called, never onItemClicked.
     */
    private View.OnClickListener rl_tab_onClicked() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                TabItem tabItem = (TabItem) v.getTag();

                if (null != mTabBarCallback) {
                    mTabBarCallback.onItemClickedCustom(tabItem);
                }
            }
        };
    }

    /**
     * mCurrentTabItem is left as it was, so getCurrentTabItem can still return an item that is no
     * longer in the list.
     */
    public void clearAllTab() {
        this.removeAllViews();
        mArrayTabItems.clear();
    }

    // load fragment and set selected icon.
    public void setBottomSelected(TabItem currentTabItem) {
        // Every tab is reset before the chosen one is pressed, so exactly one tab shows the
        // pressed icon and colour afterwards.
        for (TabItem tabItem : mArrayTabItems) {
            tabItem.setNormal();
        }
        currentTabItem.setPressed();
        showFragment(currentTabItem);
        mCurrentTabItem = currentTabItem;
    }

    public TabItem getCurrentTabItem() {
        return mCurrentTabItem;
    }

    /**
     * Returns -1 when the item was never added.
     */
    public int getSelectIndex(TabItem tabItem) {
        return mArrayTabItems.indexOf(tabItem);
    }

    /**
     * An index outside 0..size-1 makes ArrayList.get throw.
     */
    public TabItem getSelectItem(int index) {
        return mArrayTabItems.get(index);
    }

    /**
     * An index at or past the end is ignored, but a negative index reaches get and throws.
     */
    public void setSelectIndex(int index) {
        if (index < mArrayTabItems.size())
            setBottomSelected(mArrayTabItems.get(index));
    }

    /**
     * Hides every fragment the manager holds, not only tab fragments, adds the item's fragment to
     * the container if the manager does not have it yet, and then shows it.
     * commitAllowingStateLoss lets the switch run after state has been saved, at the risk of the
     * change being lost on restore. A tab without a fragment still changes its look in
     * setBottomSelected, but the fragments stay as they were.
     */
    private void showFragment(TabItem item) {
        if (null == item.baseFragment)
            return;

        List<Fragment> fragmentsList = mFragmentMgr.getFragments();
        boolean isAdd = false;

        FragmentTransaction transaction = mFragmentMgr.beginTransaction();

        BaseFragment currentFragment = item.baseFragment;
        if (fragmentsList != null) {
            for (Fragment mFragment : fragmentsList) {
                // Identity comparison: only this exact fragment instance counts as already added.
                if (mFragment == currentFragment) {
                    isAdd = true;
                }
                transaction.hide(mFragment);
            }
        }
        if (!isAdd) {
            transaction.add(nContainerLayoutId, currentFragment);
        }
        transaction.show(currentFragment);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Adds the fragment without hiding others or showing it, and uses commit(), which throws if
     * called after the activity has saved its state.
     */
    public void addFragment(int index) {
        if (null == mArrayTabItems || index >= mArrayTabItems.size()) {
            return;
        }

        BaseFragment currentFragment = mArrayTabItems.get(index).baseFragment;
        if (null == currentFragment)
            return;

        FragmentTransaction transaction = mFragmentMgr.beginTransaction();
        transaction.add(nContainerLayoutId, currentFragment);
        transaction.commit();
    }

    public void setInitData(FragmentManager fragmentMgr, int nContainerId) {
        mFragmentMgr = fragmentMgr;
        nContainerLayoutId = nContainerId;
    }

    public void addTab(TabItem tabItem) {
        if (null == mFragmentMgr)
            new Throwable("not invoke setInitData() method ");

        RelativeLayout relLayout = new RelativeLayout(getContext());

        // Width 0 with weight 1 splits the bar evenly, e.g. four tabs each get a quarter of the
        // width.
        LayoutParams layoutRel = new LayoutParams(0, nTabHeight);
        layoutRel.weight = 1;
        relLayout.setLayoutParams(layoutRel);
        relLayout.setTag(tabItem);
// TabItem init
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(VERTICAL);
        LayoutParams layoutLine = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(layoutLine);

        LayoutParams flayoutP = new LayoutParams(nImgWH, nImgWH);
        tabItem.imageView.setLayoutParams(flayoutP);
        linearLayout.addView(tabItem.imageView);

        flayoutP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Puts a 3 dp gap between the icon and the label.
        flayoutP.topMargin = Utility.dip2px(getContext(), 3);

        tabItem.textView.setLayoutParams(flayoutP);
        // The label is copied once here, so changing szTextDesc later does not update the tab.
        tabItem.textView.setText(tabItem.szTextDesc);

        linearLayout.addView(tabItem.textView);

        relLayout.addView(linearLayout);
        relLayout.setOnClickListener(rl_tab_onClicked());

        addView(relLayout);
        mArrayTabItems.add(tabItem);
    }

    public static interface ITabBarCallback {
        void onItemClicked(TabItem tabItem);

        void onItemClickedCustom(TabItem tabItem);
    }

    /**
     * The caller fills baseFragment, nRsidNormal, nRsidPressed and szTextDesc before addTab; the
     * views are created in the constructor and reused by the bar.
     */
    public static class TabItem {
        @NonNull
        public BaseFragment baseFragment;

        @NonNull
        public int nRsidNormal;
        @NonNull
        public int nRsidPressed;

        @NonNull
        public String szTextDesc;

        public ImageView imageView;
        public TextView textView;

        public Drawable drawable_normal;
        public Drawable drawable_pressed;

        public int nColor_Normal = Color.parseColor("#A1A6AD");
        public int nColor_Pressed = Color.parseColor("#1A7EFF");

        public Context mCtx;

        /**
         * Uses the deprecated one-argument Resources.getDrawable, which applies no theme.
         */
        private Drawable getDrawableByRsid(int rsid) {
            Resources resources = mCtx.getResources();
            Drawable drawable = resources.getDrawable(rsid);
            return drawable;
        }

        public TabItem(Context ctx) {
            mCtx = ctx;
            imageView = new ImageView(mCtx);

            textView = new TextView(mCtx);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            // isPackage4 switches the pressed colour to #2368CB; the normal colour stays the same.
            if (PackageConfigUtils.isPackage4()) {
                nColor_Pressed = Color.parseColor("#2368CB");
            }
        }

        /**
         * Each drawable is loaded on first use and cached, so repeated selection does not reload
         * the resource.
         */
        public void setNormal() {
            if (null == drawable_normal)
                drawable_normal = getDrawableByRsid(nRsidNormal);
            imageView.setImageDrawable(drawable_normal);
            textView.setTextColor(nColor_Normal);
        }

        public void setPressed() {
            if (null == drawable_pressed)
                drawable_pressed = getDrawableByRsid(nRsidPressed);
            imageView.setImageDrawable(drawable_pressed);
            textView.setTextColor(nColor_Pressed);
        }
    }
}
