/*
 * Shows the media files of one downloaded history entry in a swipeable pager, with one image or
 * video fragment per file and a toolbar to copy, share, repost or open the source post. The model
 * arrives as a serializable intent extra in onBaseCreate. initControl wires the toolbar, and
 * initData splits local_file_path into fragments and builds the adapter. Both steps read the model
 * and stop when it is missing, and initControl also finishes the activity in that case.
 * mArrayFragments is built once in initData and then shared by the adapter, the page counter and
 * the video visibility callbacks.
 */
package com.belraria.videodownloader.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.fragmentmedia.MediaImageFragment;
import com.belraria.videodownloader.activity.fragmentmedia.MediaVideoFragment;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.thirdpackage.customview.ViewPagerWithZoomImageFixed;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.view.InstagramRepostShareUtils;
import com.belraria.videodownloader.view.PopupMenuMore;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

@ContentView(R.layout.activity_multiply_preview)
public class MultiplyPreviewActivity extends BaseFragmentActivity  {

    /**
     * Starts the preview for a result with request code 263. ctx is cast, so it must be an
     * Activity, and the model is read back with getSerializableExtra under the same "videoHistory"
     * key.
     */
    public static void navThis(Context ctx, VideoHistoryModel videoHistoryModel){
        Intent intent = new Intent(ctx, MultiplyPreviewActivity.class);
        intent.putExtra("videoHistory", videoHistoryModel);

        ((Activity)ctx).startActivityForResult(intent, 263);
    }
    @ViewInject(R.id.vp_pager)
    public ViewPagerWithZoomImageFixed vp_pager;
    @ViewInject(R.id.img_back)
    public ImageView img_back;
    @ViewInject(R.id.img_copy)
    public ImageView img_copy;
    @ViewInject(R.id.img_viewon_ins)
    public ImageView img_viewon_ins;
    @ViewInject(R.id.img_repost)
    public ImageView img_repost;
    @ViewInject(R.id.img_share)
    public ImageView img_share;
    @ViewInject(R.id.tv_page)
    public TextView tv_page;
    /**
     * copy text to clipboard
     * @param s
     */
    private void copyText(String s, String toastInfo){
        ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", s);
        clipboard.setPrimaryClip(clip);

        if(!TextUtils.isEmpty(toastInfo)){
            Utility.toastMakeSuccess(mCtx, toastInfo);
        }
    }

    public ArrayList<BaseFragment> mArrayFragments;
    public VideoHistoryModel mVideoHistoryModel;
    @ViewInject(R.id.ll_bar_container)
    public LinearLayout ll_bar_container;
    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        // Null when the extra is absent, which initControl and initData both check for.
        mVideoHistoryModel = (VideoHistoryModel)mIntent.getSerializableExtra("videoHistory");
    }

    /**
     * The counter is one-based, so page index 2 of 5 shows "3/5"; with zero or one fragment the
     * text is left as it was.
     */
    private void setPageText(int pos){
        if(mArrayFragments.size() > 1){
            String szPage = String.format("%d/%d", pos + 1, mArrayFragments.size());
            tv_page.setText(szPage);
        }
    }

    @Override
    public void initControl() {
        if(mVideoHistoryModel == null){
            finish();
            return;
        }
        // Keeps the counter in step with swipes; initData adds a second listener that handles the
        // bar.
        vp_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPageText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        img_back.setOnClickListener(view -> {
            finish();
        });
        img_copy.setOnClickListener(view -> {
            FirebaseUtils.logEvent(mCtx, "IEW_COPYALL_CLICK");
            // Title and source URL go on two lines; a null title becomes the text "null" through
            // string concatenation.
            String szContent = "" + mVideoHistoryModel.getTitle() + "\n" + mVideoHistoryModel.origin_url;

            copyText(szContent, StringUtils.getRsString(mCtx, "toast_copy_all"));
        });
        img_viewon_ins.setOnClickListener(view -> {
            FirebaseUtils.logEvent(mCtx, "VIEW_VIEWIG_CLICK");
            
            // Opens the source URL in the Instagram app when it is installed, otherwise falls back
            // to WebActivity, whose "instagram" title makes it show the logo instead of a text
            // title.
            if(Utility.isInstallSomeApp(mCtx, "com.instagram.android")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.instagram.android");
                intent.setData(Uri.parse(mVideoHistoryModel.origin_url));
                mCtx.startActivity(intent);
            }else{
                WebActivity.navThis(mCtx, mVideoHistoryModel.origin_url, "instagram");
            }
        });
        img_repost.setOnClickListener(view -> {
            FirebaseUtils.logEvent(mCtx, "VIEW_REPOST_CLICK");
            
            // The title goes on the clipboard without a toast before the repost share, and the
            // copied notice is shown after the share call.
            copyText(mVideoHistoryModel.getTitle(), "");

            InstagramRepostShareUtils.showShare(mCtx, mVideoHistoryModel);

            ViewUtils.showCopiedToClipboard(mCtx);
        });
        img_share.setOnClickListener(view -> {
            FirebaseUtils.logEvent(mCtx, "VIEW_SHARE_CLICK");
            
            new PopupMenuMore(mCtx, mVideoHistoryModel, null).share();
        });

        // The Instagram-only buttons are hidden for sources whose URL lacks "instagram.com".
        if (!Utility.getSafeString(mVideoHistoryModel.origin_url).contains("instagram.com")){
            img_viewon_ins.setVisibility(View.GONE);
            img_repost.setVisibility(View.GONE);

        }
    }

    @Override
    public void initData() {
        if(mVideoHistoryModel == null)
            return;
        mArrayFragments = new ArrayList<>();
        // local_file_path holds comma-separated paths and each matching path becomes one page, so
        // "a.jpg,b.gif" gives two image pages; a path matching none of the suffixes gets no page.
        String[] arrayFile = Utility.getSafeString(mVideoHistoryModel.local_file_path).split("[,]");
        for(String file: arrayFile){
            if(file.endsWith("jpg") || file.endsWith(".gif")){
                mArrayFragments.add(MediaImageFragment.newInstance(file));
            } else if(file.endsWith(VideoHistoryModel.MEDIA_TYPE_MP4) || file.endsWith(VideoHistoryModel.MEDIA_TYPE_AUDIO) ||
            file.endsWith(VideoHistoryModel.MEDIA_TYPE_WEBM)){
                // visibility is a View visibility constant applied to the bar and counter. The later
                // calls override it: image pages always keep both visible, and full screen always
                // hides the counter.
                mArrayFragments.add(MediaVideoFragment.newInstance(file, mVideoHistoryModel.audio_local_file, new MediaVideoFragment.IPlayerViewOnTouchCallback() {
                    @Override
                    public void onNavbarIsVisible(int visibility, boolean isFullScreen) {
                        ll_bar_container.setVisibility(visibility);
                        tv_page.setVisibility(visibility);

                        // Checks the fragment currently on screen, not necessarily the one that
                        // raised the callback.
                        int currPos  = vp_pager.getCurrentItem();
                        BaseFragment fragment = mArrayFragments.get(currPos);
                        if(fragment instanceof  MediaImageFragment){
                            ll_bar_container.setVisibility(View.VISIBLE);
                            tv_page.setVisibility(View.VISIBLE);
                        }

                        if(isFullScreen){
                            tv_page.setVisibility(View.GONE);
                        }
                    }
                }));
            }
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, and
        // neighbouring pages stay at STARTED.
        mAdapterMultiply = new MultiplyAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        vp_pager.setAdapter(mAdapterMultiply);

        // Re-shows the bar on landing on an image page, since a video page's callback may have
        // hidden it.
        vp_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment fragment = mArrayFragments.get(position);
                if(fragment instanceof  MediaImageFragment){
                    ll_bar_container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Shows "1/N" before any swipe, because onPageSelected is not fired for the initial page.
        setPageText(0);

        // A single-video entry starts playing at once; with several pages autoplay is not set
        // here.
        if(mArrayFragments.size() == 1 && mArrayFragments.get(0) instanceof MediaVideoFragment){
            MediaVideoFragment fragmentVideo = (MediaVideoFragment)mArrayFragments.get(0);
            fragmentVideo.setAutoPlay(true);
        }


        // Reports RESULT_OK to the caller whenever the model loaded.
        setResult(RESULT_OK);
    }

    public MultiplyAdapter mAdapterMultiply;
    /**
     * Serves pages straight from mArrayFragments, so the list must not change after the adapter is
     * set.
     */
    public class MultiplyAdapter extends FragmentStatePagerAdapter{

        public MultiplyAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return mArrayFragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead of keeping
            // existing ones.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mArrayFragments.get(position);
        }
    }
}
