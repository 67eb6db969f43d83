/*
 * Shows a two-page walkthrough in a dialog that slides in from the bottom, with a ViewPager of two
 * page fragments, a circle indicator, and back and next buttons. onCreateView inflates the layout,
 * sizes the container and connects the pager, indicator and buttons, and onStart then adds the
 * background dim. Page changes and button clicks drive each other: page 0 hides back and labels
 * next as next_step, page 1 shows back and labels next as confirm, and next on page 1 closes the
 * dialog. Closing through dismiss() then notifies the optional callback.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import me.relex.circleindicator.CircleIndicator;

import java.util.ArrayList;

public class DialogHowDownload extends DialogFragment {
    public View mView;
    public Context mCtx;
    public boolean mIsFirst = false;
    public IOnDismissCallback mOnDismissCallback;
    public Button btn_last, btn_next;

    /**
     * This constructor leaves the callback null, so dismiss() notifies no one. The framework
     * recreates fragments through it, so the flag and callback given to the other constructor are
     * lost after recreation.
     */
    public DialogHowDownload() {

    }

    public DialogHowDownload(boolean isFirst, IOnDismissCallback cb) {
        mIsFirst = isFirst;
        mOnDismissCallback = cb;
    }

    @Override
    public void dismiss() {
        // The dialog closes before the callback runs. Closing paths that do not call this method,
        // such as cancelling with back, skip the callback.
        super.dismiss();
        if (mOnDismissCallback != null) {
            mOnDismissCallback.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_how_download, null);
        mCtx = getContext();
        setCancelable(true);
        // Back still cancels because the dialog is cancelable, but touches outside the dialog are
        // ignored.
        getDialog().setCanceledOnTouchOutside(false);
        // 获取window
        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.style_dialog_ani_from_bottom);
        //背景色
        window.setBackgroundDrawable(new BitmapDrawable());
        DisplayMetrics dm = getResources().getDisplayMetrics();

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) ll_container.getLayoutParams();
        // For example, a screen 1080 px wide gives a container 918 px wide.
        llparams.width = (int) (dm.widthPixels * 0.85f);

        ViewPager pager = mView.findViewById(R.id.vp_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, because the adapter holds two pages.
                if (position == 0) {
                    btn_last.setVisibility(View.GONE);
                    btn_next.setText(getResources().getText(R.string.next_step));
                } else if (position == 1) {
                    btn_last.setVisibility(View.VISIBLE);
                    btn_next.setText(getResources().getText(R.string.confirm));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CircleIndicator indicator = mView.findViewById(R.id.circle_indicator);
        // The child fragment manager ties the pages to this dialog's lifecycle, and this behavior
        // lets only the visible page reach the resumed state.
        HowDownloadAdapter adapter = new HowDownloadAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

        btn_last = mView.findViewById(R.id.btn_last);
        btn_last.setOnClickListener((view) -> {
            // Scrolls back smoothly, and onPageSelected then hides this button again.
            pager.setCurrentItem(0, true);
        });

        btn_next = mView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(view -> {
            // On the last page, next closes the dialog through the dismiss() override so the
            // callback fires. On the first page it advances to page 1.
            if (pager.getCurrentItem() == 1) {
                dismiss();
            } else {
                pager.setCurrentItem(1);
            }
        });
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 背景暗度
        params.dimAmount = 0.6f;
        // The dim amount only takes effect once FLAG_DIM_BEHIND is set. At 0.6, whatever is behind
        // the dialog is darkened by 60%.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    /**
     * Static, so the framework can recreate it without an outer instance. Its content comes only
     * from its layout, its hooks do nothing and its title is null.
     */
    public static class HowDownloadFragment1 extends BaseFragment {
        public static HowDownloadFragment1 newInstance() {
            HowDownloadFragment1 fragment = new HowDownloadFragment1();
            return fragment;
        }

        @Override
        public View setView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.dialog_how_download_fragment_1, null);
        }

        @Override
        public void initData(View view) {

        }

        @Override
        public void initControl(View view) {

        }

        @Override
        public String getTitle() {
            return null;
        }
    }

    /**
     * The second page, built the same way as the first from its own layout.
     */
    public static class HowDownloadFragment2 extends BaseFragment {
        public static HowDownloadFragment2 newInstance() {
            HowDownloadFragment2 fragment = new HowDownloadFragment2();
            return fragment;
        }

        @Override
        public View setView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.dialog_how_download_fragment_2, null);
        }

        @Override
        public void initData(View view) {

        }

        @Override
        public void initControl(View view) {

        }

        @Override
        public String getTitle() {
            return null;
        }
    }

    /**
     * Both page fragments are created once in the constructor, and getItem returns those same
     * instances instead of building new ones.
     */
    public class HowDownloadAdapter extends FragmentStatePagerAdapter {
        public ArrayList<BaseFragment> mArrayDatas = new ArrayList<>();

        public HowDownloadAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
            mArrayDatas.add(HowDownloadFragment1.newInstance());
            mArrayDatas.add(HowDownloadFragment2.newInstance());
        }

        @Override
        public int getCount() {
            return mArrayDatas.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mArrayDatas.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Makes the pager treat every page as removed on each notifyDataSetChanged, so each
            // page is rebuilt.
            return POSITION_NONE;
        }
    }

    /**
     * Implemented by the caller to learn that the dialog was closed through dismiss().
     */
    public interface IOnDismissCallback {
        void dismiss();
    }
}
