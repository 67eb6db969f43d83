/*
 * Walks the user through three instruction pages in a ViewPager with a dot indicator, a "method N"
 * caption and back/next buttons. The page fragments are built once into mArrayDatas, which both
 * the adapter and the button logic read for the page count. The next button on the last page, or
 * the back key, ends the tutorial. When it was started as a first run, it opens MainActivity
 * before finishing.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.xutils.x;

import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import me.relex.circleindicator.CircleIndicator;
import com.belraria.videodownloader.utils.PackageConfigUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@ContentView(R.layout.activity_how_download)
public class HowDownloadActivity extends BaseFragmentActivity {

    @ViewInject(R.id.btn_last) public Button btn_last;
    @ViewInject(R.id.btn_next) public Button btn_next;
    @ViewInject(R.id.ll_last) public LinearLayout ll_last;
    @ViewInject(R.id.tv_download_method) public TextView tv_download_method;
    @ViewInject(R.id.vp_pager) public ViewPager vp_pager;
    @ViewInject(R.id.circle_indicator) public CircleIndicator circle_indicator;

    /**
     * Read from the "isFirst" extra (false when absent); decides whether finishing opens
     * MainActivity.
     */
    public boolean mIsFirst;
    /**
     * Filled in initControl before the adapter is set. Its order is the page order, and its size,
     * 3, defines the last page.
     */
    public ArrayList<BaseFragment> mArrayDatas = new ArrayList<>();

    public static void navThis(Context ctx, boolean isFirst) {
        Intent it = new Intent(ctx, HowDownloadActivity.class);
        it.putExtra("isFirst", isFirst);
        ctx.startActivity(it);
    }

    /**
     * Shared exit for the last-page button and the back key.
     */
    private void onFinished() {
        if (mIsFirst) {
            MainActivity.navThis(mCtx);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so a first-run user pressing back still lands on
        // MainActivity.
        onFinished();
    }

    @Override
    public void initControl() {

        mArrayDatas.add(HowDownloadFragment1.newInstance());
        mArrayDatas.add(HowDownloadFragment2.newInstance());
        mArrayDatas.add(HowDownloadFragment3.newInstance());

        // Caption for page 0; onPageSelected rewrites it as position + 1, so page index 2 reads
        // "... 3".
        tv_download_method.setText(String.format(getResources().getString(R.string.download_method_0) + " 1"));

        vp_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
             @Override
             public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
             }

             @Override
             public void onPageSelected(int position) {
                 tv_download_method.setText(String.format(getResources().getString(R.string.download_method_0) + " " + (position + 1)));
                 // Page 0 hides the back row, and page 1 shows it and labels next "next step". The
                 // final page, index 2 of 3, only relabels next: "start" for packages 3 and 4,
                 // "confirm" otherwise, and it leaves the back row visible as page 1 set it. Going
                 // back from 2 to 1 restores "next step".
                 if (position == 0) {
                     ll_last.setVisibility(View.GONE);
                     btn_next.setText(getResources().getText(R.string.next_step));
                 } else if (position == 1) {
                     ll_last.setVisibility(View.VISIBLE);
                     btn_next.setText(getResources().getText(R.string.next_step));
                 } else {

                     if (position == mArrayDatas.size() - 1) {
                         if (PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage4()) {
                             btn_next.setText(getResources().getText(R.string.start));
                         } else {
                             btn_next.setText(getResources().getText(R.string.confirm));
                         }
                     }
                 }
             }

             @Override
             public void onPageScrollStateChanged(int state) {

             }
         });

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED;
        // neighbouring pages stop at STARTED.
        HowDownloadAdapter adapter = new HowDownloadAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        vp_pager.setAdapter(adapter);
        // Bound after setAdapter so the indicator can read the page count and draw three dots.
        circle_indicator.setViewPager(vp_pager);

        // Steps one page back with smooth scrolling; on page 0 the ViewPager clamps the -1 index
        // to 0.
        btn_last.setOnClickListener((view) -> {
            int currentItem = vp_pager.getCurrentItem();
            vp_pager.setCurrentItem(currentItem - 1, true);
        });

        // The whole back row is clickable and forwards the click to the back button.
        ll_last.setOnClickListener((view) -> {
            btn_last.performClick();
        });

        btn_next.setOnClickListener((view) -> {
            int currentItem = vp_pager.getCurrentItem();
            // On the last page (index 2 of three) this ends the tutorial; otherwise it advances
            // one page.
            if (currentItem == mArrayDatas.size() - 1) {
                onFinished();
            } else {
                vp_pager.setCurrentItem(currentItem + 1);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mIsFirst = mIntent.getBooleanExtra("isFirst", false);
    }

    public class HowDownloadAdapter extends FragmentStatePagerAdapter {

        public HowDownloadAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return HowDownloadAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mArrayDatas.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of creating one, so each position maps to the
            // same fragment object every time.
            return mArrayDatas.get(position);
        }
    }

    /**
     * Three near-identical page fragments follow. Each only inflates its own layout without a
     * parent, returns no title and leaves both init hooks empty; this one shows the first step.
     */
    public static class HowDownloadFragment1 extends BaseFragment {

        public static HowDownloadFragment1 newInstance() {
            return new HowDownloadFragment1();
        }

        @Override
        public View setView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.dialog_how_download_fragment_1, null);
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public void initControl(View v) {

        }

        @Override
        public void initData(View v) {

        }

    }

    public static class HowDownloadFragment2 extends BaseFragment {

        public static HowDownloadFragment2 newInstance() {
            return new HowDownloadFragment2();
        }

        @Override
        public View setView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.dialog_how_download_fragment_2, null);
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public void initControl(View v) {

        }

        @Override
        public void initData(View v) {

        }

    }

    public static class HowDownloadFragment3 extends BaseFragment {

        public static HowDownloadFragment3 newInstance() {
            return new HowDownloadFragment3();
        }

        @Override
        public View setView(LayoutInflater inflater) {
            return inflater.inflate(R.layout.dialog_how_download_fragment_3, null);
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public void initControl(View v) {

        }

        @Override
        public void initData(View v) {

        }

    }
}
