/*
 * Shows the splash screen and then opens the home screen after a delay. On a non-"zh" locale with
 * banner config on and after the first launch, it waits longer and listens for an ad-ready
 * broadcast; that broadcast cancels the timed exit, shows a native ad and starts a one-second
 * countdown on the close button. Timer ticks run off the main thread and post to mHandler, which
 * updates the button and finally navigates. navHome runs its body at most once, and onDestroy
 * clears the pending runnable, timer and receiver.
 */
package com.belraria.videodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.activity.HowDownloadActivity;
import com.belraria.videodownloader.base.BaseActivity;
import com.belraria.videodownloader.nativetemplates.NativeTemplateStyle;
import com.belraria.videodownloader.nativetemplates.TemplateView;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.PushExtraParamsModel;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
    /**
     * Set on the first navHome call, so the delay, the countdown and the close button cannot start
     * two screens.
     */
    public boolean bIsNavHome = false;
    public boolean mHasGetAds = false;

    /**
     * Countdown seconds: with 4 the ticks show 4, 3, 2, 1, 0 and the sixth tick navigates, about
     * six seconds after showAds.
     */
    public int nMaxTime = 4;
    public LinearLayout ll_container;
    public Button btn_close;

    public TemplateView my_template;

    public boolean bIsRegisterRecv = false;

    public BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Dropping the timed navigation keeps the splash up until the countdown ends or the
            // user closes it.
            if ("ACTION_GET_EXIT_ADS_SUCCESS".equals(action)) {
                mHasGetAds = true;
                mHandler.removeCallbacks(delayRunnable);
                showAds();
            }
        }
    };

    /**
     * Created on the main thread, so messages from the Timer thread are handled where the button
     * can be changed.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (nMaxTime < 0) {
                mTimer.cancel();
                navHome();
            }
            else {
                String sBtnText = String.format("%s(%d)", getResources().getString(R.string.close), nMaxTime--);
                btn_close.setText(sBtnText);
            }
            super.handleMessage(msg);
        }
    };

    public Timer mTimer = null;

    private void navHome() {
        if (bIsNavHome) {
            return;
        }

        bIsNavHome = true;

        // On the first launch of these package configs, the guide screen opens instead of
        // MainActivity.
        if ((PackageConfigUtils.isPackage2() || PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage5()) &&
                GlobalSetting.appLaunchTimes ==0) {
            HowDownloadActivity.navThis(mCtx, true);
            finish();
            return;
        }

        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    public Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            navHome();
        }
    };

    @Override
    public void initControl() {
        // Push extras are read before anything else so GlobalSetting holds them before navigation.
        handleFCMNotify(getIntent());
        FirebaseUtils.logEvent(this, "ENTRYAPP_SPLASH_ONCREATE");
        ll_container = findViewById(R.id.ll_container);
        btn_close = findViewById(R.id.btn_close);
        my_template = findViewById(R.id.my_template);

        btn_close.setOnClickListener(v -> {
            if (mTimer != null) {
                mTimer.cancel();
            }
            navHome();
        });

        // 获取启动时间间隔
        String sLanguage = Locale.getDefault().getLanguage();
        boolean bannerConfig = SpUtils.getBannerConfig();
        // Read before the increment below, so the very first launch sees 0.
        GlobalSetting.appLaunchTimes = SpUtils.getAppLuanchTimes(this);
        // 默认2.5秒后启动导航页；非中文、有广告配置且非首次启动时延长到5秒并等待广告
        int nDelayTimes = 1500 + 1000;
        if (!sLanguage.startsWith("zh") && bannerConfig && GlobalSetting.appLaunchTimes > 0) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_GET_EXIT_ADS_SUCCESS");
            registerReceiver(mBroadcastRecv, filter);
            bIsRegisterRecv = true;
            nDelayTimes += 2500;
        }

        // If no broadcast arrives, this runnable navigates when the delay ends.
        mHandler.postDelayed(delayRunnable, nDelayTimes);
        SpUtils.setAppLuanchTimes(this, GlobalSetting.appLaunchTimes + 1);
    }

    private void showAds() {
        ll_container.setVisibility(View.VISIBLE);

        // The ad is shown only if one is cached, but the countdown starts either way.
        if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
            FirebaseUtils.logEvent(SplashActivity.this, "ADS_SPLASH_DISPLAY");
            NativeAd nativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(false);
            NativeTemplateStyle styles = new
                    NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();

            MediaView mediaView = my_template.findViewById(R.id.media_view);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

            my_template.setStyles(styles);
            my_template.setNativeAd(nativeAd);
            // Starts loading a replacement for the ad just used.
            GoogleAdsUtils.getInstance().loadNextNativeAds(mCtx, false);
        }

        mTimer = new Timer();
        // First tick after one second, then one every second.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 需要做的事:发送消息
                mHandler.sendEmptyMessage(0);
            }
        }, 1000, 1000);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onBaseCreate() {
        setContentView(R.layout.activity_splash);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the splash (back) drops the pending navigation and the countdown.
        mHandler.removeCallbacksAndMessages(null);
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Guarded because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (bIsRegisterRecv) {
            unregisterReceiver(mBroadcastRecv);
        }
    }

    /**
     * Without extras nothing happens; a non-empty action is stored in GlobalSetting, "navweb" also
     * copies title and url through getSafeString, and every extra is logged.
     */
    private void handleFCMNotify(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            return;
        }

        PushExtraParamsModel paramsModel = new PushExtraParamsModel();
        String sAction = bundle.getString("action");
        if (!Utility.isNullOrEmpty(sAction)) {
            paramsModel.action = sAction;
            if ("navweb".equals(sAction)) {
                paramsModel.title = Utility.getSafeString(bundle.getString("title"));
                paramsModel.url = Utility.getSafeString(bundle.getString("url"));
            }
            GlobalSetting.pushExtraParamsModel = paramsModel;
        }

        for (String key: bundle.keySet()) {
            Log.i("MainActivity000", "key = " + key + " value = " + bundle.get(key));
        }
    }
}
