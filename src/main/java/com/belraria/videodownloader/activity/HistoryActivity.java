/*
 * Shows the download list in a DownloadFragment and keeps it current. onBaseCreate reads an
 * optional pending VideoHistoryModel. initControl builds the fragment with the intent's "type" (0
 * when absent), hands it the pending item if there is one, and registers a receiver that refreshes
 * the list on "ACTION_REFRESH_HISTORY_LIST". initData may show an interstitial ad, and onDestroy
 * undoes the registration and detaches the fragment's message client.
 */
package com.belraria.videodownloader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.xutils.x;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.fragment.DownloadFragment;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_history)
public class HistoryActivity extends BaseFragmentActivity {

    @ViewInject(R.id.fl_container)
    public FrameLayout fl_container;

    public DownloadFragment mFragmentDownload = null;
    public VideoHistoryModel mVideoHistory;


    @Override
    public void initControl() {
        setStatusTitle(getResources().getString(R.string.history));

        // Packages 3 and 4 replace the history title with the private-folder title.
        if (PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage4()) {
            setStatusTitle(getResources().getString(R.string.private_folder));
        }

        mFragmentDownload = new DownloadFragment();
        int type = getIntent().getIntExtra("type", 0);
        mFragmentDownload.setType(type);
        mFragmentDownload.setHasMoveOutPrivateNotify(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces the fragment a recreated activity restores, which has lost its type.
        ft.replace(R.id.fl_container, mFragmentDownload);
        ft.commit();

        // Set only when launched through navThis(Context, VideoHistoryModel); the type-only
        // launcher leaves it null, so no item is queued.
        if (mVideoHistory != null) {
            mFragmentDownload.setVideoHistoryWaitDownload(mVideoHistory);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REFRESH_HISTORY_LIST");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mBroadcastRecv, intentFilter);
    }

    @Override
    public void initData() {
        showFullScreenAds();
    }

    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mVideoHistory = (VideoHistoryModel) mIntent.getSerializableExtra("videoHistory");
    }

    /**
     * Queues one history item for download; no "type" extra is sent, so the fragment gets type 0.
     */
    public static void navThis(Context ctx, VideoHistoryModel model) {
        Intent it = new Intent(ctx, HistoryActivity.class);
        it.putExtra("videoHistory", model);
        ctx.startActivity(it);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both cleanup steps assume initControl ran, since the receiver is registered and
        // mFragmentDownload is created there.
        unregisterReceiver(mBroadcastRecv);
        mFragmentDownload.removeMessageClientThis();
    }

    public static void navThis(Context ctx, int type) {
        Intent it = new Intent(ctx, HistoryActivity.class);
        it.putExtra("type", type);
        ctx.startActivity(it);
    }

    public BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored, and the refresh is skipped while the fragment does not
            // exist yet.
            String intentAction = intent.getAction();
            if ("ACTION_REFRESH_HISTORY_LIST".equals(intentAction)) {
                if (mFragmentDownload != null) {
                    mFragmentDownload.refreshListView();
                }
            }
        }
    };

    /**
     * Nothing happens when the banner config is off or appLaunchTimes is 0. Past that check the
     * entry event is logged, and the ad is skipped while an open ad may show. With a loaded
     * interstitial, a progress dialog is shown for 300 ms, then closed, and the full-screen ad is
     * shown and logged.
     */
    public void showFullScreenAds(){
        if (!SpUtils.getBannerConfig() || GlobalSetting.appLaunchTimes == 0) {
            return;
        }
        FirebaseUtils.logEvent(mCtx,"HISTORY_ENTRY");
        if (GlobalSetting.isCanShowOpenAds) {
            return;
        }
        if(GoogleAdsUtils.getInstance().isInterstitialAdLoaded()){
            ProgressDlg progressDlg = mProgressDlg;
            if (progressDlg != null) {
                progressDlg.showDialog();
            }
            // A no-argument Handler binds to the calling thread's Looper, here the main thread, so
            // the delayed Runnable runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDlg != null) {
                        mProgressDlg.closeProgressDlg();
                    }
                    GoogleAdsUtils.getInstance().showFullAds();
                    FirebaseUtils.logEvent(mCtx,"ADS_INTERSTITIAL_LIST_DISPLAY");
                }
            },300);
        }
    }
}
