/*
 * Sets up the process at launch: it initializes libraries and the database, records once whether
 * an older database file already exists, fills in a default save path, preloads ads, and tracks
 * whether any activity is visible. The static mCtx and the shared GlobalSetting fields are filled
 * here for the rest of the app. In attachBaseContext, before onCreate, a process other than the
 * main one gets its own WebView data directory.
 */
package com.belraria.videodownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.liulishuo.filedownloader.FileDownloader;

import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;

import org.xutils.x;

import java.io.File;
import java.util.Locale;

public class MyApplication extends Application {
    /**
     * Null until onCreate runs, so getContext returns null before then.
     */
    public static Context mCtx;
    /**
     * Number of activities that have been started and not yet stopped.
     */
    public int nActivityCount = 0;

    public static Context getContext() {
        return mCtx;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before initAppData, which logs with mCtx.
        mCtx = this;
        // Initialized before x.app() is used just below.
        x.Ext.init(this);

        // 保存旧用户对应的值
        int nUserStatus = SpUtils.getIsOldUser();
        // -1 means not yet decided; the first run stores 1 if a database named "base" exists and 0
        // otherwise, and later runs skip this block.
        if (nUserStatus == -1)  // 未确认过用户是否为旧用户
        {
            File fbDBFileFs = x.app().getDatabasePath("base");
            if (fbDBFileFs!=null && fbDBFileFs.exists()) {
                SpUtils.setIsOldUser(1);
            }
            else {
                SpUtils.setIsOldUser(0);
            }
        }

        // The database comes up before initAppData reads system parameters through DbViewModel.
        DbHelper.initDb();
        initAppData();
        GlobalSetting.COOKIE_INS = SpUtils.getInsCookie(this);
        AndroidNetworking.initialize(getApplicationContext());

        FileDownloader.setupOnApplicationOnCreate(this);
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Starts and stops pair up: A starts (1), B starts (2), A stops (1), B stops (0),
                // and only that last stop marks the app as backgrounded.
                nActivityCount++;
                GlobalSetting.isAppEnterBackground = false;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                GlobalSetting.activityCurrent = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                nActivityCount--;
                if (nActivityCount == 0) {  // 切换到后台
                    GlobalSetting.isAppEnterBackground = true;
                    // Returning from the background is what allows an open ad to be shown again.
                    GlobalSetting.isCanShowOpenAds = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    private void setTwitterConfig() {
    }

    /**
     * Logs the launch, stores the default save directory if none is set, and initializes ads; in a
     * "zh" locale nothing is preloaded, otherwise each ad slot uses its TOP unit for users stored
     * as PV_ADS_TYPE_USER_RICH and its HIGH unit for everyone else.
     */
    private void initAppData() {
        FirebaseUtils.logEvent(mCtx, "APP_LAUNCH");
        // 初始化保存路径
        if (TextUtils.isEmpty(DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_VIDEO_SAVED_PATH))) {
            DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_VIDEO_SAVED_PATH, Utility.getDir());
        }

        GoogleAdsUtils.getInstance().initAds(this);
        // 中文语言环境下不去加载广告
        if (Locale.getDefault().getLanguage().startsWith("zh")) {

        }
        else {
            // 每次启动的时候就去获取Mob-banner
            GoogleAdsUtils.getInstance().loadMobBannerAds(this);
            GoogleAdsUtils.getInstance().loadInterstitialAds(this, GoogleAdsUtils.mPackageConfigModel.FULL_TOP_ADS);  //启动的时候加载大插屏广告
            // 获取首页Native广告
            String sLevelNativeAds = SpUtils.getUserAdsType(DbViewModel.PN_ADS_LEVEL_NATIVE);

            if (DbViewModel.PV_ADS_TYPE_USER_RICH.equals(sLevelNativeAds)) {
                GoogleAdsUtils.getInstance().loadOriginAdLoad(this, GoogleAdsUtils.mPackageConfigModel.NATIVE_TOP_ADS);
            }
            else {
                GoogleAdsUtils.getInstance().loadOriginAdLoad(this, GoogleAdsUtils.mPackageConfigModel.NATIVE_ADS_HIGH);
            }
            // 获取退出主界面Native广告
            String sLevelNativeExitAds = SpUtils.getUserAdsType(DbViewModel.PN_ADS_LEVEL_LEVEL_NATIVE_EXIT);
            if (DbViewModel.PV_ADS_TYPE_USER_RICH.equals(sLevelNativeExitAds)) {
                GoogleAdsUtils.getInstance().loadOriginAdLoadForExit(this, GoogleAdsUtils.mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT);
            }
            else {
                GoogleAdsUtils.getInstance().loadOriginAdLoadForExit(this, GoogleAdsUtils.mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT);
            }

            // 获取开启广告
            String sLevelOpenAds = SpUtils.getUserAdsType(DbViewModel.PN_ADS_LEVEL_OPENAD);
            if (DbViewModel.PV_ADS_TYPE_USER_RICH.equals(sLevelOpenAds)) {
                GoogleAdsUtils.getInstance().loadOpenAds(this, GoogleAdsUtils.mPackageConfigModel.OPEN_ADS_TOP);
            }
            else {
                GoogleAdsUtils.getInstance().loadOpenAds(this, GoogleAdsUtils.mPackageConfigModel.OPEN_ADS_HIGH);
            }
        }

        // These events are logged in every locale, including when no ads were requested.
        FirebaseUtils.logEvent(this, "ADS_NATIVE_HOME_GET");
        FirebaseUtils.logEvent(this, "ADS_NATIVE_EXITAPP_GET");
        FirebaseUtils.logEvent(this, "ADS_FULLSCREEN_GET");
    }

    /**
     * Finds the entry whose pid matches this process; null is returned only for a null context,
     * and the fixed name is returned when no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return "processfb";
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Done here because the WebView data directory suffix has to be set before any WebView is
        // created in the process.
        configWebViewCacheDirWithAndroidP();
    }

    private void configWebViewCacheDirWithAndroidP() {
        // 非主进程时为WebView设置独立的数据目录后缀
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            String packageName = getPackageName();
            // The main process is named after the package and keeps the default directory; from
            // Android P on, processes cannot share one WebView data directory.
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
