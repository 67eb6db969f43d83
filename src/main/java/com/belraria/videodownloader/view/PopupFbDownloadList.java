/*
 * Shows a popup listing the download choices for one video and styles each row by its quality.
 * Tapping an enabled row dismisses the popup and broadcasts ACTION_START_DOWNLOAD_FB with that
 * row's model, while a watch row opens the player instead. Sizes load lazily: rendering a row
 * whose size is 0 starts one size query, whose callback posts MSG_QUERY_VIDEO_SIZE to mHandler. On
 * that message the whole list redraws. showDialogView stores the list that the adapter reads, so
 * it must run before any row is drawn.
 */
package com.belraria.videodownloader.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.simpleplayer.SimpleVideoPlayerActivity;
import com.belraria.videodownloader.base.BaseNewAdapter;
import com.belraria.videodownloader.utils.FetchVideoUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.util.ArrayList;

public class PopupFbDownloadList extends BasePopupView {

  public final int MSG_QUERY_VIDEO_SIZE = 0x101;
  public ArrayList<VideoHistoryModel> mArrayDatas;

  public DownloadItemAdapter mAdapterDownloadItem;
  /**
   * Routes each finished size query through this handler's looper, so notifyDataSetChanged runs
   * there whatever thread the callback comes back on.
   */
  public Handler mHandler = new Handler() {
    @Override
    public void handleMessage(@NonNull Message msg) {
      if (MSG_QUERY_VIDEO_SIZE == msg.what) {
        Object[] params = (Object[]) msg.obj;
        VideoHistoryModel videoInfo = (VideoHistoryModel) params[0];
        mAdapterDownloadItem.notifyDataSetChanged();
      }
    }
  };

  public PopupFbDownloadList(Context ctx) {
    super(ctx);
  }

  @Override
  public View getView() {
    return LayoutInflater.from(mCtx).inflate(R.layout.popup_download, null);
  }

  /**
   * Dismisses the popup before broadcasting, so the receiver starts the download with the list
   * already closed.
   */
  private void navDownload(VideoHistoryModel videoInfo) {
    dismiss();
    Intent intent = new Intent();
    intent.setAction("ACTION_START_DOWNLOAD_FB");
    intent.putExtra("videoInfo", videoInfo);
    mCtx.sendBroadcast(intent);
  }

  private void queryVideoSize(final VideoHistoryModel videoInfo) {
    // With no URL there is nothing to measure, so the row keeps its spinner, and the is_query_size
    // flag set by the caller blocks any retry.
    if (Utility.isNullOrEmpty(videoInfo.video_url)) {
      return;
    }

    FetchVideoUtils.sharedInstance(mCtx).getVideoSize(videoInfo, new FetchVideoUtils.IQueryVideoSizeCallback() {
      @Override
      public void onQueryFinished() {
        // The handler reads only index 0; the two null slots carry nothing.
        Object[] params = new Object[]{videoInfo, null, null};
        Message msg = new Message();
        msg.what = MSG_QUERY_VIDEO_SIZE;
        msg.obj = params;
        mHandler.sendMessage(msg);
      }
    });
  }

  public void showDialogView(View anchorView, ArrayList<VideoHistoryModel> videoList) {
    // The list is stored before the anchor check, so it is replaced even when the popup is not
    // shown.
    mArrayDatas = videoList;

    if (anchorView == null) return;
    super.showDialogView(anchorView);
    if (mView == null) return;

    LinearLayout llContainer = mView.findViewById(R.id.ll_container);

    // Allows 66 dp per row plus one extra row, capped at 80% of the screen height. For example, if
    // 66 dp is 132 px, 3 items give 132 × 4 = 528 px; 20 items give 2772 px, which on a 2000 px
    // screen is cut to 1600 px.
    int dlgHeight = Utility.dip2px(mCtx, 66f) * (mArrayDatas.size() + 1);
    int maxHeight = (int) (mCtx.getResources().getDisplayMetrics().heightPixels * 0.8f);
    dlgHeight = dlgHeight > maxHeight ? maxHeight : dlgHeight;
    llContainer.getLayoutParams().height = dlgHeight;

    ImageView imgClose = mView.findViewById(R.id.img_close);
    imgClose.setOnClickListener(view -> dismiss());

    ListView lvItems = mView.findViewById(R.id.lv_items);
    // A new adapter is made on every showing, and the handler refreshes whichever adapter was made
    // last.
    mAdapterDownloadItem = new DownloadItemAdapter(mCtx);
    lvItems.setAdapter(mAdapterDownloadItem);
  }

  public class DownloadItemAdapter extends BaseNewAdapter {
    public DownloadItemAdapter(Context ctx) {
      setInflater(ctx);
    }

    @Override
    public int getCount() {
      return mArrayDatas.size();
    }

    @Override
    public Object getItem(int position) {
      return mArrayDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      VideoHistoryModel vinfo = mArrayDatas.get(position);

      // A fresh row is inflated on every call, so each tag, listener and style below is set from
      // scratch.
      view = LayoutInflater.from(mCtx).inflate(R.layout.popup_item_download, null);

      LinearLayout llContainer = view.findViewById(R.id.ll_container);
      LinearLayout llContainerWatch = view.findViewById(R.id.ll_container_watch);
      TextView tvTitle = view.findViewById(R.id.tv_title);
      TextView tvSize = view.findViewById(R.id.tv_size);
      ImageView imgDownload = view.findViewById(R.id.img_download);
      ProgressBar pbProgress = view.findViewById(R.id.pb_progress);
      LinearLayout llProgressContainer = view.findViewById(R.id.ll_progress_container);
      llContainerWatch.setTag(vinfo);
      llContainerWatch.setOnClickListener(v -> {
        VideoHistoryModel tvinfo = (VideoHistoryModel) v.getTag();
        SimpleVideoPlayerActivity.navThis(mCtx, tvinfo.video_url);
      });
      llContainer.setTag(vinfo);
      llContainer.setOnClickListener(v -> {
        VideoHistoryModel tvinfo = (VideoHistoryModel) v.getTag();
        if (tvinfo.is_can_clicked) {
          navDownload(tvinfo);
        }
      });

      // Defaults are applied first, so each quality branch below only has to override what
      // differs.
      llContainer.setVisibility(View.VISIBLE);
      llContainerWatch.setVisibility(View.GONE);

      llContainer.setBackgroundResource(R.drawable.selector_item_download);
      tvTitle.setTextColor(Color.BLACK);
      tvSize.setTextColor(Color.parseColor("#888888"));
      imgDownload.setImageTintList(ColorStateList.valueOf(Color.GRAY));

      // A quality of "sd" gets the highlighted white style, "hd" and "audio" change only the
      // title, and "watch_sd" swaps in the watch row. Any other non-empty quality keeps the
      // layout's own title, and an empty quality shows video_quality as the title.
      if (!Utility.isNullOrEmpty(vinfo.quality)) {
        if ("sd".equals(vinfo.quality)) {
          tvTitle.setText(mCtx.getResources().getString(R.string.sd_video_download));

          llContainer.setBackgroundResource(R.drawable.shape_view_facebook_download);
          tvTitle.setTextColor(Color.WHITE);
          tvSize.setTextColor(Color.WHITE);
          imgDownload.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        } else if ("hd".equals(vinfo.quality)) {
          tvTitle.setText(mCtx.getResources().getString(R.string.hd_video_download));
        } else if ("watch_sd".equals(vinfo.quality)) {
          llContainerWatch.setVisibility(View.VISIBLE);
          llContainer.setVisibility(View.GONE);
        } else if ("audio".equals(vinfo.quality)) {
          tvTitle.setText(mCtx.getResources().getString(R.string.audio_video_download));
        }
      } else {
        tvTitle.setText(vinfo.video_quality);
      }

      // The disabled background here replaces any sd highlight set above; the row's click handler
      // also checks is_can_clicked, so tapping a disabled row does nothing.
      if (!vinfo.is_can_clicked) {
        llProgressContainer.setVisibility(View.GONE);
        llContainer.setBackgroundResource(R.drawable.selector_item_download_disabled);
      }

      // The flag is set before the query starts, so redraws that happen while a query is pending
      // do not start another one for the same model.
      if (vinfo.size == 0 && !vinfo.is_query_size) {
        vinfo.is_query_size = true;
        queryVideoSize(vinfo);
      }
      // A positive size replaces the spinner with getMbSizeDesc text; a size of 0 keeps the
      // spinner until a query result triggers a redraw.
      if (vinfo.size > 0) {
        pbProgress.setVisibility(View.GONE);
        tvSize.setText(vinfo.getMbSizeDesc());
      } else {
        pbProgress.setVisibility(View.VISIBLE);
      }

      return view;
    }
  }
}
