/*
 * Shows the saved download history as a paged list, starts new downloads and keeps rows in step
 * with a bound download service. Pages are read from DbViewModel in a progress dialog's background
 * step and appended to mArrayDatas. The nested VideoHistoryAdapter holds that same list by
 * reference, so each change to it needs an adapter notify afterwards. New entries are written to
 * the database, put at index 0 and sent to the service as a Messenger message. Replies to the
 * registered messenger land in mHandle, which replaces or redraws the rows whose history_id
 * matches. initControl binds the service and registers the receiver, and onDestroy undoes both.
 */
package com.belraria.videodownloader.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.MultiplyPreviewActivity;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.itemspace.SpaceItemDecoration;
import com.belraria.videodownloader.nativetemplates.NativeTemplateStyle;
import com.belraria.videodownloader.nativetemplates.TemplateView;
import com.belraria.videodownloader.service.DownloadService;
import de.hdodenhof.circleimageview.CircleImageView;
import com.belraria.videodownloader.thirdpackage.customview.circleprogress.CircleProgressView;
import com.belraria.videodownloader.utils.FileUtils;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.ImageLoadingUtils;
import com.belraria.videodownloader.utils.MediaStoreUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.view.DialogAds;
import com.belraria.videodownloader.view.PopupMenuMore;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.fragment_download)
public class DownloadFragment extends BaseFragment {
    public static final String TAG = DownloadFragment.class.getName();
    @ViewInject(R.id.refreshLayout)
    public SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.lv_videos)
    public RecyclerView lv_videos;
    @ViewInject(R.id.my_template)
    public TemplateView template;
    /**
     * Ad dialog opened from the what 261 branch of mHandle. It is dismissed and cleared before a
     * new one is created, so at most one is kept here.
     */
    public DialogAds mDlgAds;
    public ProgressDlg mProgAdsDlg;
    @ViewInject(R.id.media_view)
    public MediaView media_view;
    @ViewInject(R.id.ll_check_all)
    public LinearLayout ll_check_all;
    @ViewInject(R.id.img_checked_all)
    public ImageView img_checked_all;
    @ViewInject(R.id.ll_bottom_container)
    public LinearLayout ll_bottom_container;
    @ViewInject(R.id.ll_delete_selected)
    public LinearLayout ll_delete_selected;
    /**
     * The select-all handler tells the two states apart by comparing Drawable instances with ==.
     * It only works because initData and the click handler set exactly these two objects on
     * img_checked_all.
     */
    public Drawable mDrawableCheckedAll;
    public Drawable mUnDrawableCheckedAll;
    public final int MENU_PLAY = 1;
    public final int MENU_SHARE = 2;
    public final int MENU_DELETE = 3;
    /**
     * Created in initData over the same mArrayDatas instance, so the fragment and the adapter
     * always see the same rows.
     */
    public VideoHistoryAdapter mAdapterVideoHistrory;
    public ServiceConnection mServiceConnection;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. downloadVideo and
     * removeMessageClientThis check it and send nothing while it is null.
     */
    public Messenger mServiceMessenger;
    /**
     * Backing list for the RecyclerView, ordered as the database pages return it. New downloads
     * are inserted at index 0, which is also the row mirrored to mUrlFragment.
     */
    public ArrayList<VideoHistoryModel> mArrayDatas = new ArrayList<VideoHistoryModel>();
    /**
     * One-based page index passed to DbViewModel. Load-more increments it, and page 1 clears the
     * list before the results are appended.
     */
    public int nPageNum = 1;
    /**
     * Filter value passed with each page query. setType has to be called before initData for the
     * first page to use it.
     */
    public int nType = 0;
    /**
     * Static, so it is shared by every instance of this fragment. When set, it is told about
     * changes to row 0 and about removed rows.
     */
    public static UrlFragment mUrlFragment;
    /**
     * Only stored by setVideoHistoryWaitDownload. Nothing in this class reads it.
     */
    public VideoHistoryModel mVideoHistroyWaitDownload;
    /**
     * Decides both whether initControl registers mBroadcastRecv and whether onDestroy unregisters
     * it. Set it before initControl and leave it unchanged afterwards so the two calls stay
     * paired.
     */
    public boolean mHasMoveOutPrivateNotify = true;
    /**
     * Static pointer to the most recent instance whose initControl ran. removeAndRefresh and the
     * adapter's delete callback require it to be non-null before they update mUrlFragment.
     */
    public static DownloadFragment mDownloadFragment;

    /**
     * Reloads the list from page 1 when the "ACTION_MOVE_OUT_PRIVATE" broadcast arrives.
     * Registration is conditional on mHasMoveOutPrivateNotify.
     */
    public BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_MOVE_OUT_PRIVATE".equals(intent.getAction())) {
                refreshListView();
            }
        }
    };

    /**
     * The tab title is the "download" string when PackageConfigUtils reports package 2, and the
     * "history" string in every other configuration.
     */
    @Override
    public String getTitle() {
        if (PackageConfigUtils.isPackage2())
        {
            return MyApplication.getContext().getResources().getString(R.string.download);
        }
        else
         return MyApplication.getContext().getResources().getString(R.string.history);
    }

    @Override
    public View setView(LayoutInflater inflater) {
        return x.view().inject(this, inflater, null);
    }

    /**
     * Wires the refresh layout, the service connection and the two bottom-bar actions. It then
     * binds and starts DownloadService and, when mHasMoveOutPrivateNotify is set, registers the
     * broadcast receiver. It also records this instance in the static mDownloadFragment.
     */
    @Override
    public void initControl(View view) {
        mDownloadFragment = this;
        media_view.setVisibility(View.GONE);
        // Pull-to-refresh is switched off, so the refresh listener below can only finish an empty
        // refresh. Reloading goes through refreshListView instead.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshLayout.finishRefresh();
            }
        });
        // Each load-more request moves to the next page. queryHistoryVideo appends that page and
        // calls finishLoadMore when it completes.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                ++nPageNum;
                queryHistoryVideo();
            }
        });

        // A spacing decoration of 0 dip, so rows are drawn with no gap between them.
        lv_videos.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx, 0.f)));
        // When the connection comes up, the binder is wrapped in a Messenger and this fragment
        // registers itself with a message whose what is 2. Any message sent to the replyTo
        // Messenger is delivered to mHandle.handleMessage.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mServiceMessenger = new Messenger(service);
                try {
                    // register this fragment's messenger as the reply target of the service
                    Messenger messenger = new Messenger(mHandle);
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = messenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the messenger makes later sends no-ops until the service connects
                // again.
                mServiceMessenger = null;
            }
        };

        // Toggles every row's is_checked field in a single pass and then redraws the whole list.
        // The select-all icon is updated first so that its state matches the rows.
        if (null != ll_check_all) {
            ll_check_all.setOnClickListener(v -> {
                if (img_checked_all.getDrawable() == mDrawableCheckedAll) {
                    img_checked_all.setImageDrawable(mUnDrawableCheckedAll);
                    for (VideoHistoryModel historyModel : mArrayDatas
                    ) {
                        historyModel.is_checked = false;
                    }
                } else {
                    img_checked_all.setImageDrawable(mDrawableCheckedAll);
                    for (VideoHistoryModel historyModel : mArrayDatas
                    ) {
                        historyModel.is_checked = true;
                    }
                }
                // A full redraw is used because every visible checkbox may have changed.
                mAdapterVideoHistrory.notifyDataSetChanged();
            });
        }

        // Deletes every checked row from the downloader, the database, the media store and the
        // list, then shows a success toast. With no row checked, it only shows an error toast.
        if (null != ll_delete_selected) {
            ll_delete_selected.setOnClickListener(v -> {
                // The checked rows are copied into a separate list first. Removing from
                // mArrayDatas while iterating over it in a for-each loop would throw
                // ConcurrentModificationException.
                ArrayList<VideoHistoryModel> arrayModel = new ArrayList<VideoHistoryModel>();
                for (VideoHistoryModel historyModel : mArrayDatas
                ) {
                    if (historyModel.is_checked) {
                        arrayModel.add(historyModel);
                    }
                }

                if (arrayModel.size() == 0) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.no_selected_item));
                    return;
                }

                for (VideoHistoryModel historyModel : arrayModel
                ) {
                    // Rows whose download is not finished have their download cleared by id and
                    // path before the database row and media store entry are removed.
                    if (historyModel.is_download_finished == 0) {
                        FileDownloader.getImpl().clear(historyModel.download_id, historyModel.local_file_path);
                    }
                    // Database row first, then the media store entry, then the in-memory row, so
                    // the screen never shows a row that has already been dropped from storage.
                    DbViewModel.sharedInstance().delVideoHistory(historyModel.history_id);//delete db
                    MediaStoreUtils.deleteFromMediaStore(mCtx, historyModel);
                    mArrayDatas.remove(historyModel);//refresh list view
                }

                // A single full notify after the loop replaces one notify per removed row.
                mAdapterVideoHistrory.notifyDataSetChanged();
                Utility.toastMakeSuccess(mCtx, StringUtils.getRsString(mCtx, "has_delete"));
            });
        }

        // The same Intent is used to bind with BIND_AUTO_CREATE and then to start the service.
        // This keeps it running beyond the binding.
        Intent intent = new Intent(mCtx, DownloadService.class);
        mCtx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // startService can throw, for example when the app may not start services from the
        // background. The failure is only logged, and the binding above still stands.
        try {
            mCtx.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered on mCtx and paired with unregisterReceiver in onDestroy under the same flag.
        if (mHasMoveOutPrivateNotify) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_MOVE_OUT_PRIVATE");
            mCtx.registerReceiver(mBroadcastRecv, intentFilter);
        }
    }

    /**
     * Runs after initControl. It loads the two select-all drawables, attaches the adapter and
     * loads page 1.
     */
    @Override
    public void initData(View view) {
        // These exact Drawable objects are later compared by identity in the select-all handler,
        // so they must not be replaced with other instances.
        mDrawableCheckedAll = mCtx.getDrawable(R.mipmap.ic_checked_all);
        mUnDrawableCheckedAll = mCtx.getDrawable(R.mipmap.ic_unchecked_all);
        // The false argument marks this list as not the home list, so the adapter shows the
        // more-menu button and the date headers.
        mAdapterVideoHistrory = new VideoHistoryAdapter(mCtx, mArrayDatas, view, false,this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCtx);
        lv_videos.setLayoutManager(layoutManager);
        lv_videos.setAdapter(mAdapterVideoHistrory);
        // A new view (as after reattaching) loads the list again from its first page.
        nPageNum = 1;
        queryHistoryVideo();
        // The select-all icon always starts unchecked, which matches rows freshly loaded from the
        // database.
        if (null != img_checked_all) {
            img_checked_all.setImageDrawable(mUnDrawableCheckedAll);
        }
    }

    /**
     * Asks the service to download a model by sending a message with what 259. The model is
     * carried in a Bundle under the key "model".
     */
    private void downloadVideo(VideoHistoryModel historyModel, boolean isContinueDownload) {
        // The "ACTION_REFRESH_BADGE" broadcast goes out only for a new download. Resuming through
        // continueDownload passes true and skips it.
        if (!isContinueDownload) {
            Intent intentRefrshBadge = new Intent("ACTION_REFRESH_BADGE");
            mCtx.sendBroadcast(intentRefrshBadge);
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", historyModel);
            // With no connected service, the message is dropped without any error. The row stays
            // in the list and in the database as it is.
            if(mServiceMessenger != null)
                mServiceMessenger.send(Message.obtain(null, 259, bundle));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the duration of an MP4 entry from its remote URL and stores it in seconds, both on the
     * model and in the database. The list is redrawn afterwards. Entries with an empty URL or any
     * other media type return at once.
     */
    private void getPlayTime(VideoHistoryModel historyModel) {
        if (TextUtils.isEmpty(historyModel.video_url)) {
            return;
        }

        if (!VideoHistoryModel.MEDIA_TYPE_MP4.equals(historyModel.media_type)) {
            return;
        }

        // The progress dialog runs doInBackground off the main thread and then onMainExecute on
        // it. The false argument is passed straight to showDialog.
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {

                    // MediaMetadataRetriever opens the remote URL with a fixed browser User-Agent
                    // header sent alongside the request.
                    if (historyModel.video_url != null) {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                        mmr.setDataSource(historyModel.video_url, headers);
                    }

                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长(毫秒)
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);//宽
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高

                    // The duration string is in milliseconds and is converted to whole seconds.
                    // For example, "12345" becomes 12.345, which is truncated to 12. A missing or
                    // unparsable value goes through Utility.getSafeLong, and any exception is only
                    // logged.
                    historyModel.time = (int) (Utility.getSafeLong(duration) * 0.001);
                    DbViewModel.sharedInstance().updateVideoTime(historyModel.history_id, historyModel.time);
                } catch (Exception ex) {
                    Log.e("TAG", "MediaMetadataRetriever exception " + ex);
                } finally {
                    // The retriever is released on every path. A failure while releasing is
                    // ignored, so the background step still returns.
                    try {
                        mmr.release();
                    } catch (Exception ex) {

                    }
                }

                return "";
            }

            @Override
            public void onMainExecute(Object result) {
                // Redraws every row so the new time appears. The null check covers a call made
                // before initData has created the adapter.
                if (mAdapterVideoHistrory != null) {
                    mAdapterVideoHistrory.notifyDataSetChanged();
                }
            }
        }, false);
    }

    /**
     * Loads page nPageNum with filter nType in the background. It then merges the result into
     * mArrayDatas, recomputes the date headers and redraws the list.
     */
    private void queryHistoryVideo() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // The result is handed to onMainExecute as an Object and cast back to a List
                // there.
                return DbViewModel.sharedInstance().arrayVideoHistorys(nPageNum, nType);
            }

            @Override
            public void onMainExecute(Object result) {
                List<VideoHistoryModel> arrayList = (List<VideoHistoryModel>) result;
                // finishLoadMore is called on every page result, including page 1, so the
                // load-more spinner never stays open.
                refreshLayout.finishLoadMore();
                for (VideoHistoryModel videoHistoryModel : arrayList
                ) {
                    // Rows with no stored duration start their own metadata lookup. Each lookup
                    // writes its time to the database, so it runs only once per row.
                    if (videoHistoryModel.time <= 0) {
                        getPlayTime(videoHistoryModel);
                    }
                }

                // Page 1 replaces the list, and later pages append to it. refreshListView also
                // clears the list before querying, so the list is empty while page 1 is loading.
                if (nPageNum == 1) {
                    mArrayDatas.clear();
                }

                mArrayDatas.addAll(arrayList);
                // Date headers depend on neighbouring rows, so they are recomputed over the whole
                // merged list and not only over the new page.
                handleListDate();

                // A page that comes back empty while rows are already shown ends loading more.
                if (mArrayDatas.size() != 0 && arrayList.size() == 0) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }

                mAdapterVideoHistrory.notifyDataSetChanged();
            }
        }, false);
    }

    /**
     * Shows a queued native ad in the template view and asks GoogleAdsUtils to load the next one.
     * With nothing queued, the template is hidden.
     */
    private void showNativeAds() {
        if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
            FirebaseUtils.logEvent(mCtx, "ADS_NATIVE_HOME_DISPLAY");
            template.setVisibility(View.VISIBLE);
            NativeAd nativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(true);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
            template.setStyles(styles);
            template.setNativeAd(nativeAd);
            GoogleAdsUtils.getInstance().loadNextNativeAds(mCtx, true);
        } else {
            template.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the first row of each run of equal days a date header and clears the header on every
     * other row. The header is the day text, followed by a localized weekday name when the day
     * parses. For rows created on day A, day A and day B, only the first and third rows get a
     * header.
     */
    private void handleListDate() {
        String dayDate = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // Headers are reset on every row before the check, so rows that moved after an insert or
        // delete lose any header they had before.
        for (int i = 0; i < mArrayDatas.size(); ++i) {
            VideoHistoryModel historyModel = mArrayDatas.get(i);
            historyModel.date = "";
            String create_time = Utility.getSafeString(historyModel.create_time);
            // create_time is expected to hold a day part and a time part separated by one space. A
            // value without exactly one space gets no header, and it does not change dayDate.
            String[] arrayDate = create_time.split("[ ]");
            if (arrayDate.length == 2
                    && !dayDate.equals(arrayDate[0])
            ) {
                dayDate = arrayDate[0];
                String weekDay = "";
                try {
                    // Parse failures are only logged. The header then shows the day text with no
                    // weekday.
                    calendar.setTime(format.parse(dayDate));
                    int week = calendar.get(Calendar.DAY_OF_WEEK);
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the string
                    // resource key is "week_1" to "week_7".
                    weekDay = "week_" + week;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                historyModel.date = dayDate;
                if (!Utility.isNullOrEmpty(weekDay)) {
                    historyModel.date += " " + StringUtils.getRsString(mCtx, weekDay);
                }
            }
        }
    }

    /**
     * Receives the messages sent to this fragment's registered Messenger. It is constructed
     * without a Looper, so it runs on the looper of the thread that creates the fragment. Message
     * obj is a Bundle for what 1 and 22, and a VideoHistoryModel for what 261.
     */
    public Handler mHandle = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Single-row update. The row with the matching history_id is replaced only when it is
            // not marked as downloading. It is redrawn in every case with the "progress" payload,
            // which updates only the progress views.
            if (msg.what == 1) {
                Bundle bundle = (Bundle) msg.obj;
                VideoHistoryModel model = (VideoHistoryModel) bundle.getSerializable("model");
                for (int i = 0; i < mArrayDatas.size(); ++i) {
                    VideoHistoryModel history = mArrayDatas.get(i);
                    // history_id must be non-null on every list row, because equals is called on
                    // the list row's id.
                    if (history.history_id.equals(model.history_id)) {
                        if (!history.is_downloading) {
                            mArrayDatas.set(i, model);
                        }
                        mAdapterVideoHistrory.notifyItemChanged(i, "progress");

                        // Row 0 is the newest entry, which mUrlFragment shows as its latest item.
                        // The object passed is the one read before any replacement.
                        if (null != mUrlFragment
                                && 0 == i
                        ) {
                            mUrlFragment.refreshLastestItemView(history);
                        }
                    }
                }
            } else if (msg.what == 261) {
                // Marks the how-to-use hint as no longer needed. The loop below walks at most the
                // first 10 rows, or fewer when the list is shorter, and stops at the first row
                // that is not downloading.
                SpUtils.setIsShowHowToUse(mCtx, false);
                int nCheckCount = 10;
                if (mArrayDatas.size() < 10) {
                    nCheckCount = mArrayDatas.size();
                }
                for (int i = 0; i < nCheckCount; ++i) {
                    VideoHistoryModel history = mArrayDatas.get(i);
                    if (!history.is_downloading) {
                        break;
                    }
                }

                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The ad dialog opens only when the rate-us prompt was not shown, a native
                        // ad is queued and the app is in the foreground. ViewUtils.showRateUs is
                        // evaluated first, so its display takes priority over the ad.
                        if (!ViewUtils.showRateUs(GlobalSetting.activityCurrent)
                                && GoogleAdsUtils.getInstance().hasUnifiedNativeAds() &&
                                !GlobalSetting.isAppEnterBackground) {
                            // In this branch msg.obj is a VideoHistoryModel, unlike the Bundle
                            // used by the other branches. A null model shows nothing.
                            VideoHistoryModel history = (VideoHistoryModel) msg.obj;
                            if (null != history) {
                                try {
                                    // An ad dialog that is still open is dismissed only if its
                                    // Activity is neither finishing nor destroyed. The finally
                                    // block clears the reference even if dismiss throws.
                                    if (mDlgAds != null && mDlgAds.isShowing()) {
                                        Context context = mDlgAds.getContext();
                                        if (context instanceof Activity) {
                                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())  {
                                                mDlgAds.dismiss();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    mDlgAds = null;
                                }

                                // The new dialog is attached to the current Activity held in
                                // GlobalSetting, not to mCtx.
                                mDlgAds = ViewUtils.showDialogAds(GlobalSetting.activityCurrent, history);
                            }
                        }
                    }
                });
            } else if (msg.what == 22) {
                // Batch update. Each incoming model replaces and redraws every list row with the
                // same history_id that is not marked as downloading. The cost is the number of
                // incoming models times the list size.
                Bundle bundle = (Bundle) msg.obj;
                ArrayList<VideoHistoryModel> arrayModel = (ArrayList<VideoHistoryModel>) bundle.getSerializable("arrayVideos");
                for (VideoHistoryModel model : arrayModel) {
                    for (int i = 0; i < mArrayDatas.size(); ++i) {
                        VideoHistoryModel history = mArrayDatas.get(i);
                        // Rows currently marked as downloading keep their in-memory object, so
                        // their live state is not overwritten by the batch.
                        if (history.history_id.equals(model.history_id) && !history.is_downloading) {
                            mArrayDatas.set(i, model);
                            mAdapterVideoHistrory.notifyItemChanged(i);

                            if (0 == i && null != mUrlFragment) {
                                mUrlFragment.refreshLastestItemView(history);
                            }
                        }
                    }
                }
            }
            // Called after every branch, including unknown what values.
            super.handleMessage(msg);
        }
    };

    /**
     * True only when the bottom bar exists in the layout and is visible.
     */
    public boolean isShowBottom() {
        if (ll_bottom_container != null
                && ll_bottom_container.getVisibility() == View.VISIBLE
        ) {
            return true;
        }

        return false;
    }

    /**
     * Switches selection mode for every loaded row and shows or hides the bottom bar to match.
     * Nothing happens if the layout has no bottom bar. Rows loaded later keep whatever
     * is_show_checked value they were created with.
     */
    public void showOrHiddenBottom(boolean is_show) {
        if (ll_bottom_container != null) {
            for (VideoHistoryModel historyModel : mArrayDatas
            ) {
                historyModel.is_show_checked = is_show;
            }

            if (is_show) {
                ll_bottom_container.setVisibility(View.VISIBLE);
            } else {
                ll_bottom_container.setVisibility(View.GONE);
            }
            mAdapterVideoHistrory.notifyDataSetChanged();
        }
    }

    /**
     * Starts again from page 1 with an emptied list. Until the query returns, the adapter sees
     * zero rows.
     */
    public void refreshListView() {
        nPageNum = 1;
        mArrayDatas.clear();
        queryHistoryVideo();
    }

    /**
     * This also dismisses the more-menu popup when it is showing. It returns true exactly when
     * such a dismissal happened.
     */
    public boolean isShowingMenuMoreDialog() {
        if (mAdapterVideoHistrory != null
                && mAdapterVideoHistrory.mMenuMore != null
                && mAdapterVideoHistrory.mMenuMore.isShowing()
        ) {
            mAdapterVideoHistrory.mMenuMore.dismiss();
            return true;
        }

        return false;
    }

    /**
     * Empty means nothing has been loaded or inserted. It does not tell whether the database has
     * rows on later pages.
     */
    public boolean isDownloadListIsEmpty() {
        return mArrayDatas == null || mArrayDatas.size() == 0;
    }

    /**
     * Assigns the static field, so the value applies to every DownloadFragment instance.
     */
    public void setUrlFragment(UrlFragment urlFragment) {
        mUrlFragment = urlFragment;
    }

    /**
     * Creates a new history row for one media item, stores it, puts it at the top of the list and
     * asks the service to download it. The caller supplies media_type and the URLs. This method
     * fills in the id, creation time, flags and local path.
     */
    public void insertAndDownload(VideoHistoryModel historyModel) {
        // A new GUID makes updateVideoHistory store this as a new row. Reusing a model that was
        // already saved therefore duplicates it.
        historyModel.history_id = Utility.getGUID();
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored as "yyyy-MM-dd HH:mm:ss", the format that handleListDate splits on the single
        // space.
        historyModel.create_time = format.format(now);
        historyModel.is_download_finished = 0;
        historyModel.is_downloading = true;
        String localDir = Utility.getSavedDir();
        SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMddHHmmss");
        // The file name is a second-resolution timestamp plus the media type as the extension. For
        // a stamp T and type mp4 the path is the saved directory, a separator, then "T.mp4". Two
        // inserts within the same second produce the same path.
        String fileName = formatFileName.format(new Date()) + "." + historyModel.media_type;
        historyModel.local_file_path = localDir + File.separator + fileName;
        DbViewModel.sharedInstance().updateVideoHistory(historyModel);//insert db
        // Index 0 keeps the newest download at the top, which is the row that mUrlFragment
        // mirrors.
        mArrayDatas.add(0, historyModel);

        // Only an exact 0 triggers the duration lookup here, whereas queryHistoryVideo also
        // accepts negative values.
        if (historyModel.time == 0) {
            getPlayTime(historyModel);
        }

        // Runs after the insert so that the new row, and the row it pushed down, get correct
        // headers.
        handleListDate();
        downloadVideo(historyModel, false);

        // Before initData there is no adapter. The row is stored and the download is requested,
        // but the list is not redrawn and mUrlFragment is not told.
        if (null == mAdapterVideoHistrory) {
            return;
        }

        mAdapterVideoHistrory.notifyDataSetChanged();

        if (null != mUrlFragment) {
            mUrlFragment.refreshLastestItemView(historyModel);
        }

        // The scroll is delayed by 100 ms so the RecyclerView has laid out the inserted row first.
        // A view destroyed in the meantime is skipped.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (null != lv_videos) {
                    lv_videos.scrollToPosition(0);
                }
            }
        }, 100);
    }

    /**
     * Stores several media items as one history row built on the first model. An empty list
     * returns without doing anything. The other models only supply values for the JSON array and
     * the path list, and only the first model is written, shown and downloaded.
     */
    public void insertAndDownloadJpg(List<VideoHistoryModel> listModel) {
        if (listModel.size() == 0) {
            return;
        }
        String localDir = Utility.getSavedDir();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        // create_time and, further down, the id, paths, URL list and flags are written onto the
        // first model only.
        VideoHistoryModel firstModel = listModel.get(0);
        firstModel.create_time = format.format(now);
        JSONArray jsonArray = new JSONArray();
        String local_file_path = "";
        // Each item adds one JSON object and one local path. A JSONException skips that item's
        // object, but its path is still added.
        for (int i = 0; i < listModel.size(); ++i) {
            VideoHistoryModel historyModel = listModel.get(i);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("media_type", historyModel.media_type);
                jsonObject.put("duration", historyModel.time);
                jsonObject.put("size", historyModel.size);
                jsonObject.put("quality", historyModel.video_quality);
                jsonObject.put("url", historyModel.video_url);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMddHHmmss");
            // Every name shares one timestamp taken once, plus the item index. For stamp T and two
            // jpg items, the joined paths are "dir/T_0.jpg,dir/T_1.jpg" after the trailing comma
            // is removed.
            String fileName = formatFileName.format(now) + "_" + i + "." + historyModel.media_type;
            local_file_path += localDir + File.separator + fileName + ",";
        }
        // Removes the trailing comma. The empty-list return above guarantees there is at least one
        // character to remove.
        local_file_path = local_file_path.substring(0, local_file_path.length() - 1);//去掉,
        firstModel.local_file_path = local_file_path;
        // video_url now holds a JSON array of objects with the keys media_type, duration, size,
        // quality and url, instead of a single URL.
        firstModel.video_url = jsonArray.toString();
        firstModel.history_id = Utility.getGUID();
        firstModel.is_download_finished = 0;
        firstModel.is_downloading = true;
        // Like insertAndDownload, the new GUID makes this save a new row.
        DbViewModel.sharedInstance().updateVideoHistory(firstModel);//insert db
        mArrayDatas.add(0, firstModel);
        handleListDate();

        // The analytics event depends on the first model: a stories origin URL first, then MP4,
        // then image, then a mixed event for any other type. origin_url must be non-null here.
        if (firstModel.origin_url.contains("instagram.com/stories")) {
            FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_STORYVIDEO");
        } else if (firstModel.getMediaType().equals(VideoHistoryModel.MEDIA_TYPE_MP4)) {
            FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_VIDEO_MULTI");
        } else if (firstModel.getMediaType().equals(VideoHistoryModel.MEDIA_TYPE_IMAGE)) {
            FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_PHOTO_MULTI");
        } else {
            FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_VIDEO_PHOTO_MULTI");
        }
        // From here on the steps match insertAndDownload, except that a missing adapter only skips
        // the redraw and does not end the method.
        downloadVideo(firstModel, false);
        if (mAdapterVideoHistrory != null) {
            mAdapterVideoHistrory.notifyDataSetChanged();
        }

        if (null != mUrlFragment) {
            mUrlFragment.refreshLastestItemView(firstModel);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (null != lv_videos) {
                    lv_videos.scrollToPosition(0);
                }
            }
        }, 100);

    }

    /**
     * Resumes a stopped row. Passing true skips the badge broadcast that new downloads send.
     */
    public void continueDownload(VideoHistoryModel historyModel) {
        downloadVideo(historyModel, true);
    }

    /**
     * Drops one row from the list and from mUrlFragment and decreases the badge count by one. It
     * does not touch the database or the file.
     */
    public void removeAndRefresh(VideoHistoryModel historyModel) {
        mArrayDatas.remove(historyModel);
        mAdapterVideoHistrory.notifyDataSetChanged();

        // mDownloadFragment is static and set in initControl, so this check passes once any
        // instance has been initialized.
        if (null != mDownloadFragment && null != mUrlFragment) {
            mUrlFragment.removeLastestItemView(historyModel);
        }
        // The badge count read from SpUtils is decremented only when positive, and the new value
        // is passed to setBadge. When mCtx is not a MainActivity, the badge is left unchanged.
        if (mCtx instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mCtx;
            int badge = SpUtils.getBadgeCount();
            if (badge > 0) {
                badge--;
                mainActivity.setBadge(badge);
            }
        }
    }

    /**
     * Stores the model for later use. No method in this class reads the field back.
     */
    public void setVideoHistoryWaitDownload(VideoHistoryModel historyWaitDownload) {
        mVideoHistroyWaitDownload = historyWaitDownload;
    }

    /**
     * Message 3 is the counterpart of the registration (message 2) sent in onServiceConnected, and
     * names the same messenger as its replyTo.
     */
    public void removeMessageClientThis() {
        if (mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3, null);
                msg.replyTo = new Messenger(mHandle);
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called before initControl to take effect.
     */
    public void setHasMoveOutPrivateNotify(boolean has_notify) {
        mHasMoveOutPrivateNotify = has_notify;
    }

    /**
     * Affects the next page query. Existing rows are not reloaded until refreshListView or
     * initData runs.
     */
    public void setType(int type) {
        nType = type;
    }

    /**
     * Unbinds the service and, under the same flag used at registration, unregisters the receiver.
     * Exceptions from either call are ignored, which covers the case where initControl never bound
     * or registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mServiceConnection != null) {
            try {
                mCtx.unbindService(mServiceConnection);
            } catch (Exception ex) {

            }
        }

        if (mHasMoveOutPrivateNotify) {
            try {
                mCtx.unregisterReceiver(mBroadcastRecv);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * The ad slot is refreshed each time the fragment resumes, so a newly queued native ad
     * replaces the one shown before.
     */
    @Override
    public void onResume() {
        super.onResume();
        showNativeAds();
    }

    /**
     * Binds history rows to the item layout. Clicks on the row, the pause button, the checkbox and
     * the more button change the shared row objects and then redraw. Each listener reads its model
     * from the view's tag, not from the captured position.
     */
    public static class VideoHistoryAdapter extends RecyclerView.Adapter<VideoHistoryAdapter.ViewHolder> {
        /**
         * The same list object as the fragment's mArrayDatas. Removals made here are visible to
         * the fragment as well.
         */
        public ArrayList<VideoHistoryModel> mArrayDatas;
        public Context mCtx;
        /**
         * The most recently opened more-menu popup. The fragment's isShowingMenuMoreDialog checks
         * and dismisses it.
         */
        public PopupMenuMore mMenuMore;
        public View mViewParent;
        public boolean mIsFromHome;
        /**
         * Used to resume downloads from row clicks. When it is null, those clicks do nothing.
         */
        public DownloadFragment mDownloadFragment;


        public VideoHistoryAdapter(Context ctx, ArrayList<VideoHistoryModel> arrayData,
                                   View viewParent, boolean isFromHome, DownloadFragment fragment) {
            mCtx = ctx;
            mArrayDatas = arrayData;
            mViewParent = viewParent;
            mIsFromHome = isFromHome;
            mDownloadFragment = fragment;
        }

        @Override
        public int getItemCount() {
            return mArrayDatas.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_fragment_download, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Full bind: thumbnail, profile, title, size, time, progress, media-type icon and the
         * finished or pending state, then listeners, the checkbox and the date header.
         */
        @Override
        public void onBindViewHolder(@NonNull VideoHistoryAdapter.ViewHolder holder, int position) {
            VideoHistoryModel historyModel = mArrayDatas.get(position);
            // The placeholder is set first so a recycled row never shows the previous row's image
            // while the new one loads.
            holder.img_thumb.setImageResource(R.mipmap.image_loading);
            // A thumbnail URL wins. Without one, video rows take a frame from the local file once
            // finished and from the remote URL before that. Other types without a thumbnail keep
            // the placeholder.
            if (!TextUtils.isEmpty(historyModel.thumb_url)) {
                ImageLoadingUtils.loadingImage(holder.img_thumb, historyModel.thumb_url, historyModel.local_file_path);
            } else {
                if (historyModel.isVideo()) {
                    if (historyModel.is_download_finished == 1) {
                        ImageLoadingUtils.loadingImageWithVideoUrl(holder.img_thumb, historyModel.local_file_path);
                    } else {
                        ImageLoadingUtils.loadingImageWithVideoUrl(holder.img_thumb, historyModel.video_url);
                    }
                }
            }

            ImageLoadingUtils.loadingImage(holder.img_profile, historyModel.user_profile_url, "");
            holder.tv_user_name.setText(historyModel.getTitle());
            // Shows downloaded and total size as "downloaded/total" in upper case. A finished row
            // replaces it with the total only.
            holder.tv_size.setText(String.format("%s/%s", historyModel.getHasDownloadMbSizeDesc().toUpperCase()
                    , historyModel.getMbSizeDesc().toUpperCase()));
            holder.tv_time.setText(historyModel.getVideoTime());
            // download_percent is a fraction. For 0.473 the label reads "47%", the bar gets 47,
            // and the circle gets the unrounded 47.3.
            holder.tv_progress.setText(String.format("%d%%", (int) (historyModel.download_percent * 100)));
            holder.circle_progress.setValue(historyModel.download_percent * 100);
            holder.pb_progress.setProgress((int) (historyModel.download_percent * 100));

            String media_type = historyModel.getMediaType();
            holder.img_media_type.setVisibility(View.VISIBLE);
            holder.img_redownload.setVisibility(View.INVISIBLE);
            // The size colour is chosen per package configuration and switched to grey below for
            // finished rows. Recycled rows get their colour reset here.
            if (PackageConfigUtils.isPackage1())
            {
                holder.tv_size.setTextColor(Color.parseColor("#1A7EFF"));
            }
            else if (PackageConfigUtils.isPackage2())
            {
                holder.tv_size.setTextColor(Color.parseColor("#0047FF"));
            }
            // MP4, multiple and audio get fixed icons. Images get the multiple icon only when they
            // hold more than one item, and otherwise the icon is made invisible.
            if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(media_type)) {
                holder.img_media_type.setImageResource(R.mipmap.video);
            } else if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(media_type)) {
                if (historyModel.getMediaCount() > 1) {
                    holder.img_media_type.setImageResource(R.mipmap.multiply_media);
                } else {
                    holder.img_media_type.setVisibility(View.INVISIBLE);
                }
            } else if (VideoHistoryModel.MEDIA_TYPE_MUTIPLY.equals(media_type)) {
                holder.img_media_type.setImageResource(R.mipmap.multiply_media);
            } else if (VideoHistoryModel.MEDIA_TYPE_AUDIO.equals(media_type)) {
                holder.img_media_type.setImageResource(R.mipmap.music);
            }

            // A finished row hides the progress views and the pause icon and sets the bar to 100.
            // Merging rows also show "100%" in their label.
            if (historyModel.is_download_finished == 1) {
                holder.view_alpha.setVisibility(View.GONE);
                holder.circle_progress.setVisibility(View.GONE);
                holder.tv_progress.setVisibility(View.GONE);
                holder.img_pause.setImageResource(0);
                holder.pb_progress.setProgress(100);
                holder.pb_progress.setVisibility(View.INVISIBLE);
                holder.tv_size.setText(historyModel.getMbSizeDesc().toUpperCase());
                if (PackageConfigUtils.isPackage1() || PackageConfigUtils.isPackage2())
                {
                    holder.tv_size.setTextColor(Color.parseColor("#A1A6AD"));
                }
                if (historyModel.isMergeingAV) {
                    holder.tv_progress.setText("100%");
                }
            } else {
                holder.view_alpha.setVisibility(View.VISIBLE);
                holder.circle_progress.setVisibility(View.VISIBLE);
                holder.tv_progress.setVisibility(View.VISIBLE);
                holder.pb_progress.setVisibility(View.VISIBLE);
                // Not finished and not downloading is the waiting state: it shows the redownload
                // marker, an empty progress label and the start icon.
                if (!historyModel.is_downloading) {//等待下载
                    holder.img_redownload.setVisibility(View.VISIBLE);
                    holder.tv_progress.setText("");
                    Log.i(TAG, "waitDownload..." + historyModel.history_id);
                    holder.img_pause.setImageResource(R.mipmap.full_start_circle_filled);
                } else {
                    holder.img_pause.setImageResource(R.mipmap.full_pause_circle_filled);
                }
            }

            // Home lists hide the more button, but it is still tagged and clickable.
            if (mIsFromHome) {
                holder.img_more.setVisibility(View.INVISIBLE);
            } else {
                holder.img_more.setVisibility(View.VISIBLE);
            }
            // The model is stored in the tag so the listener works on the row bound last, even
            // after the holder is recycled.
            holder.img_more.setTag(historyModel);
            holder.img_more.setOnClickListener((view) -> {
                FirebaseUtils.logEvent(mCtx, "LIST_MORE_CLICK");
                VideoHistoryModel historyModelTag = (VideoHistoryModel) view.getTag();
                // Deleting from the popup removes the row from the shared list and tells
                // mUrlFragment. Removing it from storage is left to PopupMenuMore.
                mMenuMore = new PopupMenuMore(mCtx, historyModelTag, new PopupMenuMore.IMenuOperatorCallback() {
                    @Override
                    public void onDelete(VideoHistoryModel historyModelTag) {
                        mArrayDatas.remove(historyModelTag);
                        notifyDataSetChanged();

                        if (null != mDownloadFragment && null != mUrlFragment) {
                            mUrlFragment.removeLastestItemView(historyModelTag);
                        }
                    }

                    @Override
                    public void onRefreshList() {
                        notifyDataSetChanged();
                    }
                });
                mMenuMore.showDialogView(view);
            });

            // Images and animated GIFs never show a duration. Other types show tv_time only when
            // the text set earlier in this method is non-empty, keeping its space with INVISIBLE
            // otherwise.
            if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(historyModel.media_type)
                    || VideoHistoryModel.MEDIA_TYPE_ANIMATED_GIF.equals(historyModel.media_type)) {
                holder.tv_time.setVisibility(View.GONE);
            } else {
                if (!Utility.isNullOrEmpty(holder.tv_time.getText().toString())) {
                    holder.tv_time.setVisibility(View.VISIBLE);
                } else {
                    holder.tv_time.setVisibility(View.INVISIBLE);
                }
            }
            // Tapping a stopped, unfinished row resumes it. Any other tap goes to
            // navPlayOrPreview.
            holder.ll_container.setTag(historyModel);
            holder.ll_container.setOnClickListener((view) -> {
                VideoHistoryModel historyModelTag = (VideoHistoryModel) view.getTag();

                if (historyModelTag.is_download_finished == 0 && !historyModelTag.is_downloading) {
                    if (null != mDownloadFragment) {
                        mDownloadFragment.continueDownload(historyModelTag);
                    }
                } else {
                    navPlayOrPreview(historyModelTag);
                }
            });

            holder.img_pause.setTag(historyModel);
            // A row that is downloading pauses its task. A stopped row without a task object is
            // sent to continueDownload, and one with a task is reused and started again.
            holder.img_pause.setOnClickListener((view) -> {
                VideoHistoryModel historyModelTag = (VideoHistoryModel) view.getTag();
                if (historyModelTag.is_downloading) {
                    if (historyModelTag.downloadTask != null) {
                        historyModelTag.downloadTask.pause();

                    }
                } else {
                    if (null == historyModelTag.downloadTask) {
                        if (null != mDownloadFragment) {
                            mDownloadFragment.continueDownload(historyModelTag);
                        }
                    } else {
                        historyModelTag.downloadTask.reuse();
                        historyModelTag.downloadTask.start();
                    }
                }
                // The flag is flipped after the task call, so the redraw shows the new state at
                // once, before the service reports back.
                historyModelTag.is_downloading = !historyModelTag.is_downloading;
                notifyDataSetChanged();
            });

            // Selection mode shows the checkbox. Tapping it flips is_checked and redraws only that
            // row, found with indexOf on the shared list.
            if (null != holder.img_checked) {
                if (historyModel.is_show_checked) {
                    holder.img_checked.setVisibility(View.VISIBLE);
                } else {
                    holder.img_checked.setVisibility(View.GONE);
                }

                if (historyModel.is_checked) {
                    holder.img_checked.setImageResource(R.mipmap.ic_checked);
                } else {
                    holder.img_checked.setImageResource(R.mipmap.ic_unchecked);
                }

                holder.img_checked.setTag(historyModel);
                holder.img_checked.setOnClickListener((view) -> {
                    VideoHistoryModel historyModelTag = (VideoHistoryModel) view.getTag();
                    historyModelTag.is_checked = !historyModelTag.is_checked;
                    notifyItemChanged(mArrayDatas.indexOf(historyModelTag));
                });
            }

            // Only the rows that handleListDate gave a date get a header, and never in home lists.
            // The header is hidden first, so recycled rows lose an old one.
            if (null != holder.ll_date_container) {
                holder.ll_date_container.setVisibility(View.GONE);
                if (!Utility.isNullOrEmpty(historyModel.date) && !mIsFromHome) {
                    holder.ll_date_container.setVisibility(View.VISIBLE);
                    holder.tv_date.setText(historyModel.date);
                }
            }

            if (mIsFromHome) {
                if (null != holder.view_line) {
                    holder.view_line.setVisibility(View.GONE);
                }
            }

            // These four views end up hidden after every full bind, whatever the finished or
            // pending branches above set.
            holder.view_alpha.setVisibility(View.GONE);
            holder.circle_progress.setVisibility(View.GONE);
            holder.tv_progress.setVisibility(View.GONE);
            holder.img_redownload.setVisibility(View.GONE);
        }

        /**
         * Partial bind. An empty payload list falls back to the full bind. Any payload, such as
         * "progress" from mHandle, redraws only progress, size and state without touching
         * listeners.
         */
        @Override
        public void onBindViewHolder(@NonNull VideoHistoryAdapter.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                VideoHistoryModel historyModel = mArrayDatas.get(position);
                holder.tv_progress.setText(String.format("%d%%", (int) (historyModel.download_percent * 100)));
                holder.tv_size.setText(String.format("%s/%s", historyModel.getHasDownloadMbSizeDesc().toUpperCase(),
                        historyModel.getMbSizeDesc().toUpperCase()));
                holder.pb_progress.setProgress((int) (historyModel.download_percent * 100));
                holder.circle_progress.setValue(historyModel.download_percent * 100);
                if (historyModel.is_download_finished == 1) {
                    holder.view_alpha.setVisibility(View.GONE);
                    holder.circle_progress.setVisibility(View.GONE);
                    holder.tv_progress.setVisibility(View.GONE);
                    holder.img_pause.setImageResource(0);
                    holder.pb_progress.setProgress(100);
                    holder.pb_progress.setVisibility(View.INVISIBLE);
                    holder.tv_size.setText(historyModel.getMbSizeDesc().toUpperCase());
                    if (PackageConfigUtils.isPackage1() || PackageConfigUtils.isPackage2())
                    {
                        holder.tv_size.setTextColor(Color.parseColor("#A1A6AD"));
                    }
                    // On a finished row the total size is stored as both the downloaded and the
                    // total size. This write repeats on every payload bind of that row.
                    DbViewModel.sharedInstance().updateVideoHasDownloadSize(historyModel.history_id, historyModel.size, historyModel.size);
                    if (historyModel.isMergeingAV) {
                        holder.tv_progress.setText("100%");
                    }

                    // When the download completes, a video row without a thumbnail URL gets its
                    // frame reloaded from the local file.
                    if (TextUtils.isEmpty(historyModel.thumb_url)) {
                        if (historyModel.isVideo()) {
                            ImageLoadingUtils.loadingImageWithVideoUrl(holder.img_thumb, historyModel.local_file_path);
                        }
                    }
                } else {
                    holder.view_alpha.setVisibility(View.VISIBLE);
                    holder.circle_progress.setVisibility(View.VISIBLE);
                    holder.tv_progress.setVisibility(View.VISIBLE);
                    holder.img_redownload.setVisibility(View.INVISIBLE);
                    holder.pb_progress.setVisibility(View.VISIBLE);
                    if (!historyModel.is_downloading) {//等待下载
                        Log.i(TAG, "waitDownload..." + historyModel.history_id);
                        holder.img_redownload.setVisibility(View.VISIBLE);
                        holder.tv_progress.setText("");
                        holder.img_pause.setImageResource(R.mipmap.full_start_circle_filled);
                    } else {
                        //下载中
                        holder.img_pause.setImageResource(R.mipmap.full_pause_circle_filled);
                    }
                }
            }

            // As in the full bind, these four views are hidden on every path, after both branches.
            holder.view_alpha.setVisibility(View.GONE);
            holder.img_redownload.setVisibility(View.GONE);
            holder.tv_progress.setVisibility(View.GONE);
            holder.circle_progress.setVisibility(View.GONE);
        }

        /**
         * Finished rows show a full-screen ad and open MultiplyPreviewActivity from the before-ad
         * callback. Unfinished rows get an error toast that depends on whether they are
         * downloading.
         */
        private void navPlayOrPreview(VideoHistoryModel historyModelTag) {
            if (historyModelTag.is_download_finished == 1) {
                // The true argument and the empty onAdsAfter are passed through as they stand.
                // Navigation depends only on ViewUtils calling onAdsBefore.
                ViewUtils.showFullAdsAndNav(mCtx, true, new ViewUtils.IOnAdsBeforeCallback() {
                    @Override
                    public void onAdsBefore() {
                        MultiplyPreviewActivity.navThis(mCtx, historyModelTag);
                    }

                    @Override
                    public void onAdsAfter() {

                    }
                });
                if (historyModelTag.isMulitiplyMedia()) {
                    FirebaseUtils.logEvent(mCtx, "LIST_VIEW_MULTI");
                } else {
                    // The file check and the analytics events run after the ad and navigation call
                    // has been made. A missing file therefore adds only a toast and does not stop
                    // navigation.
                    if (!FileUtils.isFileExists(historyModelTag.local_file_path)) {
                        Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "file_not_found"));
                    } else {
                        if (historyModelTag.isVideo()) {
                            FirebaseUtils.logEvent(mCtx, "LIST_VIEW_VIDEO");
                        } else {
                            FirebaseUtils.logEvent(mCtx, "LIST_VIEW_PHOTO");
                        }
                    }
                }
            } else if (historyModelTag.is_downloading) {
                // The downloading and not-downloading cases show different error strings.
                Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "file_is_downloading"));
            } else {
                Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "file_no_download_finished"));
            }
        }

        /**
         * Holds the row views, looked up once per inflated row. The bind code null-checks
         * img_checked, ll_date_container and view_line, so the layout may lack those three.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ll_container;
            public View view_alpha;
            public CircleProgressView circle_progress;
            public ImageView img_media_type;
            public TextView tv_title;
            public CircleImageView img_profile;
            public TextView tv_user_name;
            public ImageView img_thumb;
            public ProgressBar pb_progress;
            public ImageView img_redownload;
            public TextView tv_progress;
            public TextView tv_size;
            public TextView tv_time;
            public ImageView img_pause;
            public ImageView img_more;
            public ImageView img_checked;
            public LinearLayout ll_date_container;
            public TextView tv_date;
            public View view_line;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ll_container = (LinearLayout) itemView.findViewById(R.id.ll_container);
                view_alpha = itemView.findViewById(R.id.view_alpha);
                circle_progress = (CircleProgressView) itemView.findViewById(R.id.circle_progress);
                img_media_type = (ImageView) itemView.findViewById(R.id.img_media_type);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                img_profile = (CircleImageView) itemView.findViewById(R.id.img_profile);
                tv_user_name = (TextView) itemView.findViewById(R.id.tv_user_name);
                img_thumb = (ImageView) itemView.findViewById(R.id.img_thumb);
                tv_progress = (TextView) itemView.findViewById(R.id.tv_progress);
                tv_size = (TextView) itemView.findViewById(R.id.tv_size);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                img_more = (ImageView) itemView.findViewById(R.id.img_more);
                img_redownload = (ImageView) itemView.findViewById(R.id.img_redownload);
                pb_progress = (ProgressBar) itemView.findViewById(R.id.pb_progress);
                img_pause = (ImageView) itemView.findViewById(R.id.img_pause);
                img_checked = (ImageView) itemView.findViewById(R.id.img_checked);
                ll_date_container = (LinearLayout) itemView.findViewById(R.id.ll_date_container);
                tv_date = (TextView) itemView.findViewById(R.id.tv_date);
                view_line = itemView.findViewById(R.id.view_line);
            }
        }
    }

    /**
     * Left empty. Callers can invoke it on this fragment and nothing happens.
     */
    public void onFragmentClicked() {}
}
