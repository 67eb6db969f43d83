/*
 * Watches the system clipboard from a foreground service and, when the first copied item passes
 * Utility.isInsUrl or Utility.isFacebookUrl, posts a high-priority notification whose tap
 * broadcasts that link to MyReceiver. onCreate promotes the service to the foreground on Android O
 * and later, then starts a thread that removes and re-adds this service as the clipboard listener
 * every 30 seconds while GlobalSetting.isClipMonServiceRunning is true. onPrimaryClipChanged does
 * the link check and builds the notification, and onDestroy unregisters the listener.
 */
package com.belraria.videodownloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.widget.MyReceiver;

public class ClipboardMonService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Set to the service itself in onCreate and used as the context for the notification, its
     * RemoteViews and the broadcast intent.
     */
    public Context mCtx;
    public ClipboardManager mClipboardManager;
    public WindowManager mWinMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        mCtx = this;
        // Fetched before the thread starts, because both the re-registration loop and
        // onPrimaryClipChanged use this manager.
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        createForegroundNotify();
        // Periodically re-register the clipboard listener while monitoring is enabled
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is only checked between sleeps, so clearing it ends the loop up to 30
                // seconds later.
                while (GlobalSetting.isClipMonServiceRunning) {
                    // Removing before adding means repeated cycles leave this service registered
                    // once rather than once per cycle.
                    mClipboardManager.removePrimaryClipChangedListener(ClipboardMonService.this);
                    mClipboardManager.addPrimaryClipChangedListener(ClipboardMonService.this);
                    Log.i("ClipboardMonService", "xxxxx");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Below Android O nothing happens here, so the service is not moved to the foreground there;
     * on O and later it builds a low-importance channel "foreground_clip" and calls
     * startForeground with id 265. The channel only has to exist when startForeground posts the
     * notification, so creating it after build() is enough.
     */
    private void createForegroundNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent it = new Intent(this, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP a tap brings an existing MainActivity forward instead
            // of stacking a new one; NEW_TASK is required because the intent comes from a service.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Notification notification = new Notification.Builder(this, "foreground_clip")
                    .setContentText("")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher_36)
                    .setContentIntent(PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();

            /*一般的系统栏通知*/
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("foreground_clip", "foreground_server", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(265, notification);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops clipboard callbacks, but the loop thread keeps re-adding it
        // as long as the running flag stays true.
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.removePrimaryClipChangedListener(this);
    }

    /**
     * Only item 0 of the primary clip is read; its text goes through Utility.getSafeString and
     * loses every newline before the URL checks, so anything that fails both checks returns with
     * no notification.
     */
    @Override
    public void onPrimaryClipChanged() {
        if (mClipboardManager.hasPrimaryClip()) {
            ClipData clipData = mClipboardManager.getPrimaryClip();
            int count = clipData.getItemCount();
            if (count > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                CharSequence text = item.getText();
                String inputText = Utility.getSafeString(text);
                inputText = inputText.replace("\n", "");

                // The empty branch lets matching links fall through to the notification code; all
                // other text returns here.
                if (Utility.isInsUrl(inputText) || Utility.isFacebookUrl(inputText)) {

                }else {
                    return;
                }

                FirebaseUtils.logEvent(mCtx, "INSLINK_DETECTED");

                // The same RemoteViews serves as both the collapsed and the expanded layout, so
                // both show the same label and click target.
                RemoteViews viewCustomBar = new RemoteViews(mCtx.getPackageName(), R.layout.view_item_copy);
                NotificationCompat.Builder nfBuilder = new NotificationCompat.Builder(mCtx, "clipdata");
                nfBuilder.setContent(viewCustomBar);
                nfBuilder.setCustomBigContentView(viewCustomBar);
                nfBuilder.setSmallIcon(R.mipmap.ic_launcher_36);
                nfBuilder.setAutoCancel(true);
                nfBuilder.setPriority(Notification.PRIORITY_HIGH);

                nfBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                nfBuilder.setVibrate(new long[]{0, 500, 1000});
                nfBuilder.setDefaults(Notification.DEFAULT_ALL);

                Intent intentClick = new Intent(mCtx, MyReceiver.class);
                intentClick.putExtra("url", inputText);
                intentClick.setAction(MyReceiver.ACTION_NOTIFY_CLIPBOARD_DATA);
                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its "url" extra, so a tap always delivers the most recently detected link.
                PendingIntent paginIntent = PendingIntent.getBroadcast(mCtx, 1, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
                viewCustomBar.setOnClickPendingIntent(R.id.ll_container, paginIntent);
                String textCopyed = getResources().getString(R.string.ins_link_copyed);
                // Facebook links get the fb_link_copyed text; every other match gets
                // ins_link_copyed.
                viewCustomBar.setTextViewText(R.id.tv_link_copyed, Utility.isFacebookUrl(inputText) ? getResources().getString(R.string.fb_link_copyed) : textCopyed);

                NotificationManager notybar = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling id 257 first and then posting under the same id keeps at most one
                // clipboard notification on screen.
                notybar.cancel(257);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and later the channel must exist before notify or the notification is
                    // not shown; creating a channel id that already exists is allowed, so this can
                    // run on every detection.
                    NotificationChannel notificationChannel = new NotificationChannel("clipdata",
                            "clipboardservice", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.enableVibration(true);
                    notybar.createNotificationChannel(notificationChannel);
                }
                notybar.notify(257, nfBuilder.build());
            }
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it for memory.
        return START_STICKY;
    }

    /**
     * Plays the default notification sound directly through a Ringtone, separate from any
     * notification.
     */
    private void playDefaultNotify() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(mCtx, notification);
        r.play();
    }
}
