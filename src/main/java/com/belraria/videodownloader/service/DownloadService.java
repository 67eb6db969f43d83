/*
 * Runs a bound Android service that downloads media with FileDownloader, shows a progress
 * notification per download and reports state to bound clients through a Messenger. A client
 * binds, sends code 2 with its replyTo to register, then sends code 259 with a Bundle holding a
 * VideoHistoryModel to start a download. Models with an audio URL take downloadVoiceAndVideo: the
 * audio file first, then video index 0. Other models take downloadVideo, which chains through
 * every media index. Progress and completion update the model, the database and the notification,
 * then loop back through the service's own Messenger so the handler forwards them to clients. The
 * in-progress list and the client list are shared between the handler and the download callbacks.
 */
package com.belraria.videodownloader.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.MediaStoreUtils;
import com.belraria.videodownloader.utils.Mp4ToGif;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;
import com.belraria.videodownloader.widget.MyReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 下载服务，负责下载并在通知栏显示下载进度
 */
public class DownloadService extends Service {
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs the
     * service. onBind hands out this Messenger's binder, and sendRefreshListMsg and
     * sendDownloadSuccessMsg post to it too, so client traffic goes through this one handler.
     */
    public final Messenger mMessenger = new Messenger(new ServiceHandler());
    public static String TAG = "DownloadService";
    /**
     * Appended to history_id to form the success channel and builder id, keeping it apart from the
     * progress channel, whose id is the bare history_id.
     */
    public static final String SUBFIX_NOFITYCHANNEL = "_suc";
    /**
     * Set in onCreate, and used for every notification, toast, event log and resource lookup.
     */
    public Context mCtx;
    // 记录正在下载的视频列表
    public final ArrayList<VideoHistoryModel> mArrayDownloadingDatas = new ArrayList<>();

    public class ServiceHandler extends Handler {
        // 客户端列表
        public final List<Messenger> mMessengerList = new ArrayList<Messenger>();
        /**
         * Codes: 2 registers a client, 3 unregisters it, 1 forwards a refreshed model, 259 starts
         * a download, and 261 forwards a finished model. Replies to clients use 22 for the
         * in-progress list and 1 or 261 for single models.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // The new client is appended even if already present, so a replyTo registered
                // twice gets every later message twice. The in-progress list then goes to every
                // registered client, not only the new one.
                case 2://客户端请求连接
                    mMessengerList.add(msg.replyTo);
                    try {
                        bundle = new Bundle();
                        bundle.putSerializable("arrayVideos", mArrayDownloadingDatas);
                        for (Messenger messenger : mMessengerList) {
                            // The first RemoteException ends the loop, so clients after a failing
                            // one get nothing for this message.
                            messenger.send(Message.obtain(null, 22, bundle));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is a bare VideoHistoryModel here, as posted by sendRefreshListMsg, and
                // it is wrapped in a Bundle under "model" before the fan-out.
                case 1://刷新下载列表
                    try {
                        bundle = new Bundle();
                        bundle.putSerializable("model", (VideoHistoryModel) msg.obj);
                        for (Messenger messenger : mMessengerList) {//下载中
                            messenger.send(Message.obtain(null, 1, bundle));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3://客户端断开连接
                    // The client that sends the message, named by its replyTo, is removed.
                    mMessengerList.remove(msg.replyTo);
                    break;
                // msg.obj must be a Bundle whose "model" entry is a VideoHistoryModel; a different
                // object fails the cast.
                case 259://添加新的下载任务
                    VideoHistoryModel videoHistoryModel = (VideoHistoryModel) ((Bundle) msg.obj).getSerializable("model");
                    videoHistoryModel.has_download_percent = 0.0f;


                    if (videoHistoryModel.getMediaType().equals(VideoHistoryModel.MEDIA_TYPE_IMAGE)) {
                        FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADPHOTO_START");
                    }

                    // A non-empty audio_url selects the two-pass path (audio, then video). Only
                    // the single-stream branch below shows the start toast and asks for a
                    // full-screen ad.
                    if (!Utility.isNullOrEmpty(videoHistoryModel.audio_url)) {
                        FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADVIDEO_START");
                        downloadVoiceAndVideo(videoHistoryModel, true, 0);
                    } else {

                        if(videoHistoryModel.isStoriesUrl()){
                            FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADSTORY_START");
                        }

                        if(videoHistoryModel.isFbUrl()){
                            FirebaseUtils.logEvent(mCtx,"FB_VIDEODOWNLOAD_START");
                        }
                        if(videoHistoryModel.isNormalInstgramUrl()){
                            FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADVIDEO_START");
                        }
                        // The return value only decides whether the extra event is logged; the
                        // download starts either way.
                        boolean isShowAds = GoogleAdsUtils.getInstance().showFullAds();
                        Utility.toastMake(mCtx, mCtx.getResources().getString(R.string.start_downloading), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                        if(isShowAds){
                            FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADVIDEO_START_SHOWADS");
                        }

                        downloadVideo(videoHistoryModel, 0);
                    }
                    break;
                // msg.obj is passed on unchanged, not wrapped in a Bundle, and only the most
                // recently registered client receives it. With no clients the message is dropped.
                case 261://下载完成，通知最后连接的客户端
                    try {
                        if (mMessengerList.size() > 0) {
                            mMessengerList.get(mMessengerList.size() - 1).send(Message.obtain(null, 261, msg.obj));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            // Runs after every case, including unknown codes.
            super.handleMessage(msg);
        }
    }

    /**
     * 下载 带声音的MP4
     * @param videoHistoryModel
     * @param bDownloadAudio
     * @param startIndex
     */
    public void downloadVoiceAndVideo(final VideoHistoryModel videoHistoryModel , boolean bDownloadAudio ,final int startIndex) {

        // Only the audio pass adds the model, so the follow-up video pass does not list it twice.
        // downloadFinished or downloadError removes it.
        if(bDownloadAudio){
            mArrayDownloadingDatas.add(videoHistoryModel);
        }
        // Captured by the listener below, so its completed callback knows which pass just ended.
        final boolean isAudioDownload = bDownloadAudio;
        String downDirectStr ;
        String fileNameStr ;
        String downloadURL ;
        // The audio pass saves to the saved dir as history_id + ".mp4" and stores that path in the
        // model and database before starting. The video pass reads its URL and local path from
        // media index 0.
        if(isAudioDownload){
            downDirectStr = Utility.getSavedDir();
            fileNameStr = videoHistoryModel.history_id + ".mp4";
            videoHistoryModel.audio_local_file = downDirectStr + "/" + fileNameStr;
            DbViewModel.sharedInstance().updateLocalAudioFile(videoHistoryModel.audio_local_file,videoHistoryModel.history_id);
            downloadURL = videoHistoryModel.audio_url;
        }else{
            File fileTmp = new File(videoHistoryModel.getLocalUrlByIndex(0));
            downDirectStr = fileTmp.getParent();
            fileNameStr = fileTmp.getName();
            downloadURL = videoHistoryModel.getVideoUrlByIndex(0);
        }

        // Each pass makes its own task. Its id becomes download_id, which replaces the earlier
        // pass's id.
        BaseDownloadTask task = FileDownloader.getImpl().create(downloadURL);
        task.setPath(downDirectStr + "/" + fileNameStr);
        task.setListener(new FileDownloadListener() {
            @Override
            public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            public void progress(BaseDownloadTask task, int currentOffset, int total) {
                Log.i(TAG, "currentOffset:" + currentOffset + "  total:" + videoHistoryModel.size);
                videoHistoryModel.is_downloading = true;
                videoHistoryModel.has_download_size = currentOffset;
                videoHistoryModel.size = total;
                // Written on every progress callback, before any UI throttling.
                DbViewModel.sharedInstance().updateVideoHasDownloadSize(videoHistoryModel.history_id,videoHistoryModel.has_download_size ,videoHistoryModel.size );

                // The two passes split the bar in halves: startIndex 0 (audio) covers 0 to 0.5,
                // and 1 (video) covers 0.5 to 1. For example, the video pass at 300 of 600 bytes
                // gives 0.5 + (300 / 600) / 2 = 0.75.
                float base = startIndex * 1.0f / 2;
                videoHistoryModel.download_percent = base * 1  + (currentOffset * 1f / total * 1f) / 2 * 1f;

                // The notification and clients are refreshed only when isNeedUpdateUI() allows it,
                // or when the total reaches 100%.
                if (videoHistoryModel.isNeedUpdateUI() || videoHistoryModel.download_percent >= 1f) {
                    // remoteView is null before the first notification and after clearNotify, so
                    // the progress notification is rebuilt before it is touched.
                    if (videoHistoryModel.remoteView == null) {
                        showNotifyProgress(videoHistoryModel);
                    }
                    videoHistoryModel.remoteView.setTextViewText(R.id.txv_downloading_desc, String.format(StringUtils.getRsString(mCtx,"now_is_downloading")));
                    videoHistoryModel.remoteView.setProgressBar(R.id.pb_view, 100, (int) (videoHistoryModel.download_percent * 100), false);
                    updateNotify(videoHistoryModel);
                    sendRefreshListMsg(videoHistoryModel);
                }

            }
            @Override
            public void paused(BaseDownloadTask task, int currentOffset, int total) {
            }
            @Override
            public void completed(BaseDownloadTask task) {
                // Once the audio finishes, the same model starts its video pass with startIndex 1;
                // only the video pass counts as the download's success.
                if(isAudioDownload){
                    videoHistoryModel.is_audio_download_finished = 1;
                    DbViewModel.sharedInstance().updateAudioFinishDownload(videoHistoryModel.history_id);
                    downloadVoiceAndVideo(videoHistoryModel,false, startIndex + 1 );
                }else{
                    FirebaseUtils.logEvent(mCtx, "HOME_DOWNLOADVIDEO_SUCCESS");
                    downloadFinished(videoHistoryModel);
                }
            }
            @Override
            public void error(BaseDownloadTask task, Throwable e) {
                downloadError(videoHistoryModel);
            }
            @Override
            public void warn(BaseDownloadTask task) {
            }
        });

        // notify_id is set only on the first pass, so the video pass keeps updating the
        // notification the audio pass created under the audio task's id.
        int downloadId = task.start();
        videoHistoryModel.download_id = downloadId;
        if(startIndex == 0){
            videoHistoryModel.notify_id = downloadId ;
            showNotifyProgress(videoHistoryModel);
        }
    }

    /**
     * 下载视频
     * @param currentModel
     */
    public void downloadVideo(final VideoHistoryModel currentModel ,  final int nStartIndex) {
        // PN_SUCCESS_DOWNLOAD_TIMES is raised by one in downloadFinished, so a value of 1 means
        // one earlier success. This check runs on every call, including each later index of a
        // multi-file model.
        int downloadTimes = DbViewModel.sharedInstance().getIntParamValue(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES);
        if(downloadTimes == 1){
            if(!SpUtils.getHasAutoShowFullScreenAds()){
                FirebaseUtils.logEvent(mCtx,"NO_FULLADS_SECONDDOWNLOAD_START");
                if(GoogleAdsUtils.getInstance().isInterstitialAdLoaded()){
                    GoogleAdsUtils.getInstance().showFullAds();
                    FirebaseUtils.logEvent(mCtx,"NO_FULLADS_SECONDDOWNLOAD_START_DISPLAYAD");
                }
            }else{
                FirebaseUtils.logEvent(mCtx,"NO_FULLADS_SECONDDOWNLOAD_START_ELSE");
            }
        }
        // The model is added once, at the first file, and downloadFinished removes it after the
        // last one, downloadError after a failed one.
        if (nStartIndex == 0) {
            mArrayDownloadingDatas.add(currentModel);
        }
        // Each index has its own remote URL and local path, and the local file's parent and name
        // are taken from that path.
        String remoteUrlStr = currentModel.getVideoUrlByIndex(nStartIndex);
        String localFilePathStr = currentModel.getLocalUrlByIndex(nStartIndex);
        final File fileNameTmp = new File(localFilePathStr);

        String downDirectStr = fileNameTmp.getParent();
        String fileNameStr = fileNameTmp.getName();
        Log.i(TAG, "开始下载:" + remoteUrlStr);
        currentModel.is_downloading = true;
        BaseDownloadTask task = FileDownloader.getImpl().create(remoteUrlStr);
        task.setPath(localFilePathStr);

        task.setListener(new FileDownloadListener() {

            @Override
            public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            public void progress(BaseDownloadTask task, int currentOffset, int total) {
                Log.i(TAG, "currentOffset:" + currentOffset + "  total:" + currentModel.size);
                currentModel.is_downloading = true;
                currentModel.has_download_size = currentOffset;
                currentModel.size = total;


                // Only the total size is saved here, unlike the audio/video path, which also saves
                // the bytes received.
                DbViewModel.sharedInstance().updateVideoSize(currentModel.history_id,currentModel.size);

                //根据进度计算下载的百分比
                float base = 1f * nStartIndex / currentModel.getMediaCount();
                // Each of getMediaCount() files gets an equal share of the bar. For example, with
                // 3 files, index 1 at half its bytes gives 1/3 + 0.5/3 = 0.5.
                currentModel.download_percent = base * 1f + (1f * currentOffset / total * 1f) / currentModel.getMediaCount() * 1f;
                //根据百分比更新通知栏的进度显示
                if (currentModel.isNeedUpdateUI() || currentModel.download_percent >= 1f) {
                    if (currentModel.remoteView == null) {
                        showNotifyProgress(currentModel);
                    }
                    currentModel.remoteView.setTextViewText(R.id.txv_downloading_desc, String.format(StringUtils.getRsString(mCtx,"now_is_downloading")));
                    currentModel.remoteView.setProgressBar(R.id.pb_view, 100, (int) (currentModel.download_percent * 100), false);
                    updateNotify(currentModel);

                    sendRefreshListMsg(currentModel);
                }
            }

            @Override
            public void paused(BaseDownloadTask task, int currentOffset, int total) {
            }

            @Override
            public void completed(BaseDownloadTask task) {
                // With one file, the first completion finishes the model. Otherwise the next index
                // starts, and a failure at any index goes to downloadError and stops the chain.
                if (nStartIndex + 1 == currentModel.getMediaCount()) {
                    downloadFinished(currentModel);
                } else {
                    downloadVideo(currentModel, nStartIndex + 1);
                }
            }

            @Override
            public void error(BaseDownloadTask task, Throwable e) {
                downloadError(currentModel);
            }

            @Override
            public void warn(BaseDownloadTask task) {
            }
        });

        int downloadId = task.start();
        currentModel.download_id = downloadId;
        // Set only on this path; downloadVoiceAndVideo stores no task in the model.
        currentModel.downloadTask = task;
        //第一个才显示通知栏
        if (nStartIndex == 0) {
            // Later indices reuse this id, so one notification covers every file of the model.
            currentModel.notify_id = downloadId ;
            showNotifyProgress(currentModel);
        }
    }

    /**
     * 文件下载失败
     * @param currentModel
     */
    private void downloadError(final VideoHistoryModel currentModel) {
        // Clears download_id but keeps notify_id. The model leaves the in-progress list and
        // clients are told, and nothing here writes the failure to the database.
        Toast.makeText(mCtx, StringUtils.getRsString(mCtx,"download_error"), Toast.LENGTH_SHORT).show();
        currentModel.is_downloading = false;
        clearNotify(currentModel);
        mArrayDownloadingDatas.remove(currentModel);

        currentModel.download_id = 0;
        sendRefreshListMsg(currentModel);
    }

    /**
     * 文件下载成功
     */
    private void downloadFinished(final VideoHistoryModel currentModel) {
        // A model already marked finished returns here, so counters, events and messages are not
        // repeated for it.
        if(currentModel.is_download_finished == 1){
            return;
        }
        if(currentModel.isStoriesUrl()){
            FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADSTORY_SUCCESS");
        }

        if(currentModel.getMediaType().equals(VideoHistoryModel.MEDIA_TYPE_IMAGE)){
            FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADPHOTO_SUCCESS");
        }else if (VideoHistoryModel.MEDIA_TYPE_MP4.equals(currentModel.getMediaType())) {
            if(currentModel.isInstgramUrl()){
                FirebaseUtils.logEvent(mCtx,"HOME_DOWNLOADVIDEO_SUCCESS");
            }else if (currentModel.isFbUrl()) {
                FirebaseUtils.logEvent(mCtx,"FB_VIDEODOWNLOAD_OK");
            }
        }
        // The flag must be 1 before clearNotify, which shows the success notification only for
        // finished models while the app is in the background.
        currentModel.is_download_finished = 1;
        currentModel.is_downloading = false;
        clearNotify(currentModel);

        mArrayDownloadingDatas.remove(currentModel);
        DbViewModel.sharedInstance().updateFinishDownload(currentModel.history_id);

        //有音频，需要合并
        if (!TextUtils.isEmpty(currentModel.audio_url)) {
            //合并
            currentModel.isMergeingAV = true;
            // During the merge the model looks in progress again: not finished, still downloading.
            // mergeVideoAudio's thread sets both flags back.
            currentModel.is_download_finished = 0 ;
            currentModel.is_downloading = true;
            mergeVideoAudio(currentModel);
        }

        //是否需要转换成Gif
        if(VideoHistoryModel.MEDIA_TYPE_ANIMATED_GIF.equals(currentModel.media_type)){
            // isMergeingAV is raised here and cleared by mp4ToGif's thread once the GIF is
            // written.
            currentModel.isMergeingAV = true;
            mp4ToGif(currentModel);
        }

        //更新下载次数
        int downloadTimes = DbViewModel.sharedInstance().getIntParamValue(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES);
        // A read then a write of the stored counter, raised by one per finished model;
        // downloadVideo's ad check reads this count.
        DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES,String.valueOf(downloadTimes + 1));
        sendRefreshListMsg(currentModel);
        // With an audio track, mergeVideoAudio sends the success message once merging is done.
        if (TextUtils.isEmpty(currentModel.audio_url)) {
            sendDownloadSuccessMsg(currentModel);
        }
        // Image models get the image-saved toast; every other media type gets the video text.
        if(currentModel.getMediaType().equals(VideoHistoryModel.MEDIA_TYPE_IMAGE)) {
            Utility.toastMake(mCtx,  StringUtils.getRsString(mCtx,"has_saved_image"), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }else{
            Utility.toastMake(mCtx, StringUtils.getRsString(mCtx,"has_saved_video"), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }
        // The sound plays after the toasts and messages above, and only if the user setting allows
        // it.
        playDefaultNotify();

    }

    /**
     * Returns early when the download sound setting is off. getRingtone may give null, and any
     * exception from lookup or playback is caught and only printed.
     */
    private void playDefaultNotify() {
        boolean isNotifySound = SpUtils.getDownloadNotifySound();
        if(!isNotifySound){
            return;
        }
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mCtx, notification);
            if(r != null){
                r.play();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the duration in milliseconds, or 0 if the source can't be read or the key is absent.
     * The retriever is released in every case, and release errors are ignored.
     */
    private long getVideoTime(String url) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            duration = Utility.getSafeLong( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) ;//时长(毫秒)
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
        return duration;
    }

    /**
     * The title and display name are the file name, both date columns take the same time value as
     * given, and the size is the file's current length (0 if the file is absent).
     */
    public static ContentValues initCommonContentValues(String path, long time) {
        ContentValues values = new ContentValues();
        File file = new File(path);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        return values;
    }

    /**
     * Width and height are written only when positive, so a zero or negative size leaves those
     * columns unset. The MIME type is always image/jpeg, and the insert goes to external images
     * through the application context's resolver.
     */
    public static void insertImageToMediaStore(Context context, String path, long time, int width, int height) {
        ContentValues values = initCommonContentValues(path, time);
        Uri uri;
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.MediaColumns.ORIENTATION, 0);
        if (width > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, width);
        }
        if (height > 0) {
            values.put(MediaStore.MediaColumns.HEIGHT, height);
        }

        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        context.getApplicationContext().getContentResolver().insert(uri, values);
    }

    /**
     * Duration, width and height are each added only when positive, and the row goes to external
     * video with MIME type video/mp4.
     */
    public static void insertVideoToMediaStore(Context context, String path, long time, int width, int height, long duration) {
        ContentValues values = initCommonContentValues(path, time);

        Uri uri;
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, time);

        if (duration > 0) {
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        }

        if (width > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, width);
        }

        if (height > 0) {
            values.put(MediaStore.MediaColumns.HEIGHT, height);
        }

        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        context.getContentResolver().insert(uri, values);
    }

    /**
     * 判断应用是否处于后台
     */
    private boolean isAppInBackground(Context context) {
        // Starts as true and turns false only when a process of foreground importance lists this
        // package, so an empty process list reads as background.
        boolean isInBackground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * 取消通知
     *
     * @param currentModel
     */
    private void clearNotify(VideoHistoryModel currentModel) {
        // Cancels the progress notification by notify_id and drops remoteView, so any later
        // progress builds a fresh one. The success notification follows only when the app is
        // marked as in the background and the model is finished.
        NotificationManager mNotificationManager =
                (NotificationManager) mCtx.getSystemService(NOTIFICATION_SERVICE);

        mNotificationManager.cancel(currentModel.notify_id);
        currentModel.remoteView = null;


        if (GlobalSetting.isAppEnterBackground && currentModel.is_download_finished == 1) {
            showDownloadSuccessNotify(currentModel);
        }

    }


    /**
     * @param currentModel
     */
    private void mp4ToGif(final VideoHistoryModel currentModel) {
        // The conversion runs on a new thread, writing to the saved dir as a timestamp plus
        // history_id with a .gif suffix. Afterwards the model points at the GIF, and clients and
        // the database are updated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // The history id keeps two conversions started in the same second apart.
                String fileName = Utility.getSavedDir() + "/" + sdf.format(new Date()) + "_" + currentModel.history_id + ".gif";
                Mp4ToGif.createGifByVideo(mCtx,currentModel.local_file_path,fileName );

                Log.i(TAG, "Mp4->gif finished" + fileName);
                currentModel.local_file_path = fileName;
                currentModel.isMergeingAV = false ;
                sendRefreshListMsg(currentModel);
                DbViewModel.sharedInstance().updateLocalVideoFile(fileName,currentModel.history_id);
            }
        }).start();


    }

    /**
     * @param currentModel
     */
    private void mergeVideoAudio(final VideoHistoryModel currentModel) {
        // Runs on a new thread and touches no files: if audio_url is still set, it marks the model
        // finished and not merging, then sends the refresh and success messages.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!TextUtils.isEmpty(currentModel.audio_url)) {
                    currentModel.is_download_finished = 1;
                    currentModel.is_downloading = false;
                    currentModel.isMergeingAV = false;
                    sendRefreshListMsg(currentModel);
                    sendDownloadSuccessMsg(currentModel);
                }
            }
        }).start();

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each binding gets this one Messenger, so all clients share one handler and one client
        // list.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the Context for the rest of the class.
        mCtx = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示下载中...
     *
     * @param currentModel
     */
    private void showNotifyProgress(VideoHistoryModel currentModel) {

        // The channel and builder id are the model's history_id, so each download has its own
        // progress channel. A fresh RemoteViews replaces the model's, and the progress listeners
        // update it afterwards.
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, currentModel.history_id );
        currentModel.remoteView = new RemoteViews(mCtx.getPackageName(), R.layout.item_download_notify); //自定义的RemoteViews对象

        builder.setSmallIcon(R.mipmap.ic_launcher_36); // 小图
        //为通知设置一个自定义的RemoteViews对象
        builder.setContent(currentModel.remoteView);

        Intent intentClick = new Intent(mCtx, MyReceiver.class);
        // Every progress tap shares request code 1, and the intent carries no extras; its action
        // keeps it apart from the success intents.
        intentClick.setAction(MyReceiver.ACTION_NOTIFY_DOWNLOAD_CLICKED);
        // Every progress tap shares request code 1; it carries no extras, and its action keeps it
        // apart from the success ones.
        PendingIntent pendingIntentClick =  PendingIntent.getBroadcast(mCtx, 1, intentClick, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntentClick);

        currentModel.notification = builder.build();
        // This assignment replaces the flags from the builder, so the notification can't be swiped
        // away; only clearNotify's cancel removes it.
        currentModel.notification.flags = Notification.FLAG_NO_CLEAR;//不能被清除

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //建立NotificationChannel，api26后才能创建并显示通知栏，api26前自动创建通知栏
            NotificationChannel chan = new NotificationChannel(currentModel.history_id,  "channel_name_fb", NotificationManager.IMPORTANCE_DEFAULT);
            chan.enableLights(true);
            chan.setLightColor(Color.RED);
            chan.setShowBadge(false);
            chan.setSound(null,null);
            notificationManager.createNotificationChannel(chan);
        }
        // Posted under notify_id, which callers must set before this first call.
        notificationManager.notify(currentModel.notify_id, currentModel.notification);

    }

    /**
     * 显示下载成功的通知栏
     *
     * @param historyModel
     */
    private void showDownloadSuccessNotify(final VideoHistoryModel historyModel) {
        // Uses its own channel, history_id plus the success suffix, and id download_id + 1, which
        // is set apart from the progress notification's notify_id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx,   historyModel.history_id + SUBFIX_NOFITYCHANNEL);
        builder.setSmallIcon(R.mipmap.ic_launcher_36); // 小图

        final RemoteViews remoteViews = new RemoteViews(mCtx.getPackageName(), R.layout.item_download_suc_notify); //自定义的RemoteViews对象
        remoteViews.setTextViewText(R.id.tv_title, historyModel.getTitle());

        builder.setCustomContentView(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        final Notification notification = builder.build();


        {
            // 加载网络图片的地址
            // 按原始尺寸加载
            final FutureTarget<Bitmap> bitmapFutureTarget = Glide.with(mCtx).asBitmap().load(historyModel.thumb_url).submit();

            // The thumbnail is fetched off the main thread. If the fetch fails the bitmap is null
            // and the notification is posted again anyway, with that null cover.
            new AsyncTask<Object, Object, Bitmap>() {
                @Override
                public Bitmap doInBackground(Object... params) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = bitmapFutureTarget.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    remoteViews.setImageViewBitmap(R.id.img_cover, bitmap);
                    NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posts the same Notification object again, so it carries whatever
                    // contentIntent and flags were set on it by then, now with the cover image.
                    mNotificationManager.notify(historyModel.download_id + 1, notification);
                }
            }.execute();
        }


        Intent intentClick = new Intent(mCtx, MyReceiver.class);
        intentClick.setAction(MyReceiver.ACTION_NOTIFY_DOWNLOAD_SUCCESS);
        intentClick.putExtra("videoHistory", historyModel);
        // PendingIntent matching ignores extras, so each success takes its notification id as
        // request code; with one shared code, every notification would carry the latest
        // videoHistory.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(mCtx, historyModel.download_id + 1, intentClick,  PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE );
        notification.contentIntent = pendingIntentClick;

        // Replaces all earlier flags, so a tap dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) mCtx.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //建立NotificationChannel，api26后才能创建并显示通知栏，api26前自动创建通知栏
            NotificationChannel chan = new NotificationChannel(historyModel.history_id + SUBFIX_NOFITYCHANNEL,  "channel_name_fb", NotificationManager.IMPORTANCE_HIGH);
            chan.enableLights(true);
            chan.setLightColor(Color.RED);
            chan.setShowBadge(false); // 去掉角标
            chan.setSound(null,null);
            notificationManager.createNotificationChannel(chan);

        }

        // This first post goes out at once without the cover; the thumbnail task posts again under
        // the same id when it finishes.
        notificationManager.notify(historyModel.download_id + 1, notification);
    }

    /**
     * 更新通知栏
     *
     * @param currentModel
     */
    private void updateNotify(VideoHistoryModel currentModel) {
        // Re-posts the stored notification under notify_id after its RemoteViews text and bar have
        // been set, and swallows any posting error.
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(currentModel.notify_id, currentModel.notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 刷新列表
     *
     * @param dParams
     */
    private void sendRefreshListMsg(VideoHistoryModel dParams) {
        // Posts code 1 to the service's own handler, which wraps the model and sends it to every
        // client. Worker threads in mp4ToGif and mergeVideoAudio reach clients the same way.
        try {
            mMessenger.send(Message.obtain(null, 1, dParams));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载成功后 显示下载完成的标记
     *
     * @param dParams
     */
    private void sendDownloadSuccessMsg(VideoHistoryModel dParams) {
        try {
            // Posts code 261 first, then adds the file to the gallery and logs the event. If the
            // post throws, the gallery sync and event are skipped.
            mMessenger.send(Message.obtain(null, 261, dParams));
            MediaStoreUtils.syncGalley(mCtx,dParams,true);
            FirebaseUtils.logEvent(mCtx,"APP_DOWNLOAD_POST_SUCCESS");

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
