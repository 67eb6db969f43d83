/*
 * Shows a dialog for one saved download record: thumbnail and cover images, author, title, a
 * media-type badge, a duration for MP4 items, and buttons that hand the record to PopupMenuMore to
 * delete, repost, copy the link or share. The record is stored in mVideoHistoryModel before the
 * base dialog is shown, and every click handler reads it from there. After the views are bound, a
 * native ad is placed in the template view if the ads utility returns one. Firebase events are
 * logged for the display and for the view, delete, copy-link and share clicks.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.MultiplyPreviewActivity;
import com.belraria.videodownloader.fragment.DownloadFragment;
import com.belraria.videodownloader.nativetemplates.NativeTemplateStyle;
import com.belraria.videodownloader.nativetemplates.TemplateView;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.ImageLoadingUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.util.ArrayList;

public class DialogAds extends BaseDialogView {
    public RecyclerView rv_lastest;
    public LinearLayout ll_bottom_menu_1;
    public LinearLayout ll_delete, ll_copy_link, ll_share_1, ll_edit;

    public TemplateView template;
    //---
    public ArrayList<VideoHistoryModel> mArrayDatas = null;
    /**
     * Record being shown. It is replaced on each showDialogView call and read later by the click
     * listeners.
     */
    public VideoHistoryModel mVideoHistoryModel = null;
    public DownloadFragment.VideoHistoryAdapter mAdapterVideoHistory;

    public DialogAds(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_ads_new, null);
    }

    private void setAds() {

        // A null result leaves the template as the layout defines it, and skips both the display
        // event and the follow-up load.
        NativeAd unifiedNativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(true);
        if (unifiedNativeAd != null) {
            FirebaseUtils.logEvent(mCtx, "ADS_NATIVE_HOME_DISPLAY");
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().
                    withMainBackgroundColor(new ColorDrawable(Color.WHITE)).
                    build();
            template.setVisibility(View.VISIBLE);
            ((MediaView) template.findViewById(R.id.media_view)).setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            template.setStyles(styles);
            template.setNativeAd(unifiedNativeAd);
            //加载下一个广告
            GoogleAdsUtils.getInstance().loadNextNativeAds(mCtx, true);
        }
    }

    public Context getContext() {
        return mCtx;
    }

    public void showDialogView(VideoHistoryModel model) {
        FirebaseUtils.logEvent(mCtx, "NATIVE_NEWDLG_DISPLAY");
        mVideoHistoryModel = model;
        super.showDialogView();

        if (mView == null) {
            return;
        }

        // Touches outside do not close the dialog. Inside it, img_close and the view and delete
        // actions are the paths that call dismiss.
        mDlg.setCanceledOnTouchOutside(false);

        // Assigned here because setAds, which runs last, reads template. Calling setAds before
        // this line would hit a null field.
        template = mView.findViewById(R.id.my_template);

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // The container is 90% of the display width, truncated to an int: 1080 px gives 972.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.9f);

        RelativeLayout ll_container_item = mView.findViewById(R.id.ll_container_item);
        // Dismisses the dialog before opening the preview screen for the stored record.
        ll_container_item.setOnClickListener((v) -> {
            FirebaseUtils.logEvent(mCtx, "NATIVE_NEWDLG_CLICK_VIEW");
            dismiss();
            MultiplyPreviewActivity.navThis(mCtx, mVideoHistoryModel);
        });

        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener((v) -> {
            dismiss();
        });

        TextView tv_saved = mView.findViewById(R.id.tv_saved);
        // MP4 gets the saved-video text. Every other media type, including the multi type, gets
        // the saved-image text.
        if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(model.media_type)) {
            tv_saved.setText(R.string.has_saved_video);
        } else {
            tv_saved.setText(R.string.has_saved_image);
        }

        ImageLoadingUtils.loadingImage((ImageView) mView.findViewById(R.id.img_thumb), mVideoHistoryModel.thumb_url);
        ImageLoadingUtils.loadingImage((ImageView) mView.findViewById(R.id.img_cover), mVideoHistoryModel.thumb_url);
        ImageLoadingUtils.loadingImage((ImageView) mView.findViewById(R.id.img_profile), mVideoHistoryModel.user_profile_url);

        ((TextView) mView.findViewById(R.id.tv_user_name)).setText(Utility.getSafeString(mVideoHistoryModel.user_name));
        ((TextView) mView.findViewById(R.id.tv_title)).setText(Utility.getSafeString(mVideoHistoryModel.getTitle()));

        ImageView img_media_type = mView.findViewById(R.id.img_media_type);
        // MP4 or image items with more than one media item show the multi badge. A single MP4
        // shows the video badge. A single image hides the badge but keeps its space, so an image
        // with getMediaCount() of 1 ends INVISIBLE. The multi type always shows the multi badge,
        // and any other type keeps the layout's image.
        if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(mVideoHistoryModel.media_type)) {
            if (mVideoHistoryModel.getMediaCount() > 1) {
                img_media_type.setImageResource(R.mipmap.multiply_media);
            } else {
                img_media_type.setImageResource(R.mipmap.video);
            }
        } else if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(mVideoHistoryModel.media_type)) {
            if (mVideoHistoryModel.getMediaCount() > 1) {
                img_media_type.setImageResource(R.mipmap.multiply_media);
            } else {
                img_media_type.setVisibility(View.INVISIBLE);
            }
        } else if (VideoHistoryModel.MEDIA_TYPE_MUTIPLY.equals(mVideoHistoryModel.media_type)) {
            img_media_type.setImageResource(R.mipmap.multiply_media);
        }

        // Only MP4 items get a visible duration label.
        if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(mVideoHistoryModel.media_type)) {
            TextView tv_time = mView.findViewById(R.id.tv_time);
            tv_time.setVisibility(View.VISIBLE);
            tv_time.setText(mVideoHistoryModel.getVideoTime());
        }

        ll_bottom_menu_1 = mView.findViewById(R.id.ll_bottom_menu_1);
        ll_delete = mView.findViewById(R.id.ll_delete);
        ll_copy_link = mView.findViewById(R.id.ll_copy_link);
        ll_share_1 = mView.findViewById(R.id.ll_share_1);
        ll_edit = mView.findViewById(R.id.ll_edit);

        ll_delete.setOnClickListener((v) -> {
            FirebaseUtils.logEvent(mCtx, "NATIVE_NEWDLG_CLICK_DELETE");
            // The dialog is closed before the delete flow runs. The callback passes the deleted
            // record to removeAndRefresh on DownloadFragment's static instance, and is skipped
            // when that instance is null.
            dismiss();

            PopupMenuMore.IMenuOperatorCallback callback = new PopupMenuMore.IMenuOperatorCallback() {
                @Override
                public void onDelete(VideoHistoryModel model) {
                    if (DownloadFragment.mDownloadFragment != null) {
                        DownloadFragment.mDownloadFragment.removeAndRefresh(model);
                    }
                }

                @Override
                public void onRefreshList() {

                }
            };
            PopupMenuMore popupMenu = new PopupMenuMore(mCtx, mVideoHistoryModel, callback);
            popupMenu.deleteItem();
        });

        ll_edit.setOnClickListener((v) -> {
            // Repost, copy-link and share pass a null callback and leave the dialog open.
            PopupMenuMore popupMenu = new PopupMenuMore(mCtx, mVideoHistoryModel, null);
            popupMenu.repost();
        });

        ll_copy_link.setOnClickListener((v) -> {
            FirebaseUtils.logEvent(mCtx, "NATIVE_NEWDLG_CLICK_COPYURL");
            PopupMenuMore popupMenu = new PopupMenuMore(mCtx, mVideoHistoryModel, null);
            popupMenu.copyUrl();
        });
        ll_share_1.setOnClickListener((v) -> {
            FirebaseUtils.logEvent(mCtx, "NATIVE_NEWDLG_CLICK_SHARE");
            PopupMenuMore popupMenu = new PopupMenuMore(mCtx, mVideoHistoryModel, null);
            popupMenu.share();
        });

        // Runs last so that template has been looked up before the ad is bound.
        setAds();
    }

}
