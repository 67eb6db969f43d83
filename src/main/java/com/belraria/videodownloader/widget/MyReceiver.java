/*
 * Turns notification broadcasts into launches of MainActivity, packing each recognised action into
 * a NotificationModel passed as the "params" extra. A download-clicked broadcast navigates to
 * downloads. A clipboard broadcast forwards its "url" extra and dismisses notification 257. A
 * download-success broadcast forwards its serialized VideoHistoryModel for playback. Any other
 * action is only logged.
 */
package com.belraria.videodownloader.widget;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.vo.NotificationModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

public class MyReceiver extends BroadcastReceiver {

    public static String ACTION_NOTIFY_CANCEL_DOWNLOAD = "com.bytsh.NOTIFY_CANCEL_DOWNLOAD";
    public static String ACTION_NOTIFY_DOWNLOAD_CLICKED = "ACTION_NOTIFY_DOWNLOAD_CLICKED";
    public static String ACTION_NOTIFY_CLIPBOARD_DATA = "ACTION_NOTIFY_CLIPBOARD_DATA";
    public static String ACTION_NOTIFY_DOWNLOAD_SUCCESS = "ACTION_NOTIFY_DOWNLOAD_SUCCESS";

    public static String ACTION_NOTIFY_RECV = "com.bytsh.bytshlib.widget.BytshReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationModel notificationModel = new NotificationModel();
        if(ACTION_NOTIFY_DOWNLOAD_CLICKED.equals(intent.getAction())){
            notificationModel.action = NotificationModel.ACTION_NAV_DOWNLOAD;
            navMain(context, notificationModel);
        }else if(ACTION_NOTIFY_CLIPBOARD_DATA.equals(intent.getAction())){
            // The shared static flag is set before the activity starts, so it is already true when
            // the launch is handled.
            GlobalSetting.isFromNotifyClick = true;
            notificationModel.action = "clipData";
            notificationModel.objParam = intent.getStringExtra("url");
            navMain(context, notificationModel);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification with id 257 once the clipboard URL has been handed on.
            mNotificationManager.cancel(257);
        }else if(ACTION_NOTIFY_DOWNLOAD_SUCCESS.equals(intent.getAction())){
            VideoHistoryModel videoHistoryModel = (VideoHistoryModel) intent.getSerializableExtra("videoHistory");
            notificationModel.action = NotificationModel.ACTION_PLAY_VIDEO;
            notificationModel.objParam = videoHistoryModel;
            navMain(context, notificationModel);
        }
        // Runs for every broadcast, including actions that none of the branches handle.
        Log.i("###BR:", intent.getAction());
    }

    private void cancelDownload(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void navMain(Context context, NotificationModel notificationModel){
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context.
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the intent to
        // onNewIntent instead of creating a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(notificationModel != null)
            intent.putExtra("params", notificationModel);
        context.startActivity(intent);
    }
}
