/*
 * Persists app settings, counters and one-time flags in the app's default SharedPreferences, each
 * exposed as a static getter and setter around a string key. Setters write with commit(), so the
 * value is stored before the call returns. Getters supply a default when a key was never written,
 * so "has it happened" flags read false and first-launch flags read true on a fresh install.
 * Methods that take a Context and those using MyApplication.getContext() reach the same default
 * file, because that file is named from the app package. The ads-type pair is the exception: it
 * keeps its value in DbViewModel's system parameters instead of preferences.
 */
package com.belraria.videodownloader.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.viewmodel.DbViewModel;

/**
 * Holds no instance state; every value lives either in the preferences file or behind DbViewModel,
 * so all members are static.
 */
public class SpUtils {


    // share ui rate us
    public static final int RATE_US_UI_1 = 1;
    public static final int RATE_US_UI_2 = 2;


    /* app是否是第一次启动 */
    public static final String KEY_IS_FIRST = "KEY_IS_FIRST";
    public static final String KEY_IS_FIRST_NEW = "KEY_IS_FIRST_NEW";

    /**
     * Writes KEY_IS_SHOW_HOWTOUSE, which is declared further down; Java allows a method body to
     * use a static constant declared later. No getter in this class reads this key.
     */
    public static void setIsShowHowToUse(Context context,boolean isShow){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_SHOW_HOWTOUSE, isShow).commit();
    }

    /* 是否显示howtouse */
    public static final String KEY_IS_SHOW_HOWTOUSE = "KEY_IS_SHOW_HOWTOUSE";

    /* app统计启动次数 */
    public static final String KEY_LUANCH_APP_TIMES = "KEY_LUANCH_APP_TIMES";
    /* rate us */
    public static final String KEY_IS_SHOWED_RATE = "KEY_IS_SHOWED_RATE";
    /**
     * Reads false until setHasShowedRate runs; no method here sets it back to false.
     */
    public static boolean getIsShowedRate() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_IS_SHOWED_RATE, false);
    }
    public static void setHasShowedRate() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_IS_SHOWED_RATE, true).commit();
    }

    /**
     * The stored key is this constant's string value, not its name, so changing the string leaves
     * earlier stored values unreachable.
     */
    public static final String KEY_IS_OLD_USER_210828 = "KEY_IS_OLD_USER_221116";

    /**
     * Write-once: the value is stored only while the key still reads the -1 default. For example,
     * setIsOldUser(0) stores 0, and a later setIsOldUser(1) is ignored because getIsOldUser() now
     * returns 0.
     */
    public static void setIsOldUser(int isOld) {
        if (getIsOldUser() == -1) {
            PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                    .edit().putInt(KEY_IS_OLD_USER_210828, isOld).commit();
        }
    }

    /**
     * Returns -1 when nothing has been recorded yet, which is the sentinel setIsOldUser checks.
     */
    public static int getIsOldUser() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getInt(KEY_IS_OLD_USER_210828, -1);
    }

    /**
     * True only for a stored 0; both the unset -1 and any other stored value count as not new.
     */
    public static boolean isNewUser() {
        return getIsOldUser() == 0;
    }

    /**
     * Falls back to DbViewModel.PV_ADS_TYPE_USER_RICH when Utility.isNullOrEmpty reports the
     * stored parameter as missing, so callers always get a type string.
     */
    public static String getUserAdsType(String paramKey) {
        String type = DbViewModel.sharedInstance().getParamValue(paramKey);
        return Utility.isNullOrEmpty(type) ? DbViewModel.PV_ADS_TYPE_USER_RICH : type;
    }

    /**
     * Skips the database update when the stored value already equals the new one. value must be
     * non-null, because value.equals is called on it.
     */
    public static void setUserAdsType(String paramKey, String value) {
        String type = DbViewModel.sharedInstance().getParamValue(paramKey);
        if (value.equals(type)) {
            return;
        }
        DbViewModel.sharedInstance().updateSystemParam(paramKey, value);
    }

    /**
     * One-way flag: it becomes true here and reads false until then.
     */
    public static void setAdBannerRequestSuccess() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_BANNER_CONFIG_IS_REQUEST_SUCCESS, true).commit();
    }

    public static boolean getAdBannerRequestSuccess() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_BANNER_CONFIG_IS_REQUEST_SUCCESS, false);
    }

    public static final String KEY_INS_COOKIE = "KEY_INS_COOKIE";

    /**
     * Stores the count exactly as given; the caller reads it with getAppLuanchTimes, which
     * defaults to 0, and passes the incremented value back.
     */
    public static void setAppLuanchTimes(Context context, int times) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_LUANCH_APP_TIMES, times).commit();
    }

    public static int getAppLuanchTimes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LUANCH_APP_TIMES, 0);
    }

    /**
     * True until setNotFirstLuanch stores false.
     */
    public static boolean isFirstLuanch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_FIRST, true);
    }

    public static void setNotFirstLuanch(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_FIRST, false).commit();
    }

    public static boolean isFirstLuanchNew(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_FIRST_NEW, true);
    }

    public static void setNotFirstLuanchNew(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_FIRST_NEW, false).commit();
    }


    // 后台触发jx失败
    public static final String KEY_TRIGGER_RESOLVE_FAILED = "KEY_TRIGGER_RESOLVE_FAILED";
    /**
     * One-way failure marker; getTriggerResolveFail reads false until this runs.
     */
    public static void setTriggerResolveFail() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_TRIGGER_RESOLVE_FAILED, true).commit();
    }

    public static boolean getTriggerResolveFail() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_TRIGGER_RESOLVE_FAILED, false);
    }








    //自动打开剪贴板 true开 false关  默认true
    public static final String KEY_MON_CLIPBOARD = "KEY_MON_CLIPBOARD";

    /**
     * Defaults to true, so clipboard monitoring is on until setIsMonClipboardOn(false) is called.
     */
    public static boolean getIsMonClipboard() {
       return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_MON_CLIPBOARD, true);
    }

    public static void setIsMonClipboardOn(boolean bCheck) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_MON_CLIPBOARD, bCheck).commit();

    }


    //app启动 快捷方式通知个数 默认0
    public static final String KEY_BADGE_NUM = "KEY_BADGE_NUM";

    /**
     * Overwrites the stored count; it does not add to it. getBadgeCount returns 0 when unset.
     */
    public static void setBadgeCount(int badge) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putInt(KEY_BADGE_NUM, badge).commit();

    }

    public static int getBadgeCount() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getInt(KEY_BADGE_NUM, 0);
    }


    //广告配置是否打开 true 打开  false 关闭
    public static final String KEY_BANNER_CONFIG = "KEY_BANNER_CONFIG";
    public static final String KEY_BANNER_CONFIG_IS_REQUEST_SUCCESS = "KEY_BANNER_CONFIG_IS_REQUEST_SUCCESS";

    /**
     * Stores the banner switch; getBannerConfig defaults to true, so banners count as enabled
     * before any config is saved.
     */
    public static void setBannerConfig(boolean bshow) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_BANNER_CONFIG, bshow).commit();

    }

    public static boolean getBannerConfig() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_BANNER_CONFIG, true);
    }

    //下载类型
    public static final String KEY_DOWNLOAD_TYPE = "KEY_DOWNLOAD_TYPE";

    public static final int DOWNLOAD_TYPE_INS_1 = 1;
    public static final int DOWNLOAD_TYPE_FACEBOOK = 2;
    public static final int DOWNLOAD_TYPE_TWITTER = 3;

    public static void setDownloadType(int downloadType) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putInt(KEY_DOWNLOAD_TYPE, downloadType).commit();

    }

    /**
     * Returns DOWNLOAD_TYPE_INS_1 when unset. The stored int is not checked against the three type
     * constants, so any value passed to setDownloadType comes back unchanged.
     */
    public static int getDownloadType() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getInt(KEY_DOWNLOAD_TYPE, DOWNLOAD_TYPE_INS_1);
    }

    //5星 have clicked true have clicked 反之
    public static final String KEY_FIVE_STAR_CLICKED = "KEY_FIVE_STAR_CLICKED";

    public static void setFiveStarClicked() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_FIVE_STAR_CLICKED, true).commit();

    }

    public static boolean isFiveStarClicked() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_FIVE_STAR_CLICKED, false);
    }

    //browserfb挂件 图片点击  true clicked  false not clicked
    public static final String KEY_BROWSE_FB_CLICKED = "KEY_BROWSE_FB_CLICKED";

    public static void setBrowseFbClicked() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_BROWSE_FB_CLICKED, true).commit();

    }

    public static boolean getBrowseFbClicked() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_BROWSE_FB_CLICKED, false);
    }

    //是否是user account的第一次登陆成功
    public static final String KEY_FACEBOOK_FIRST_LOGIN_SUCCESS = "KEY_FACEBOOK_FIRST_LOGIN_SUCCESS";
    /**
     * The flag is inverted: the getter reads true until this setter stores false, so a true result
     * means the first successful login has not been recorded yet.
     */
    public static void setIsFBFirstLoginSuc() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_FACEBOOK_FIRST_LOGIN_SUCCESS, false).commit();

    }

    public static boolean getIsFBFirstLoginSuc() {
        return  PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_FACEBOOK_FIRST_LOGIN_SUCCESS, true);
    }

    public static final String KEY_MERGE_VIDEO_URL = "KEY_MERGE_VIDEO_URL";
    public static void setMergeVideoUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putString(KEY_MERGE_VIDEO_URL, url).commit();
    }

    /**
     * Returns an empty string when no URL has been saved.
     */
    public static String getMergeVideoUrl() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getString(KEY_MERGE_VIDEO_URL, "");
    }


//full ads show
    public static final String KEY_SHOW_FULLSCREEN_ADS = "KEY_SHOW_FULLSCREEN_ADS";

    /**
     * Manual-show marker; it is kept separately from the auto-show marker below, and each becomes
     * true only through its own setter.
     */
    public static void setHasShowFullScreenAds() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_SHOW_FULLSCREEN_ADS, true).commit();
    }

    public static boolean getHasShowFullScreenAds() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_SHOW_FULLSCREEN_ADS, false);
    }

    public static final String KEY_AUTO_SHOW_FULLSCREEN_ADS = "KEY_AUTO_SHOW_FULLSCREEN_ADS";

    public static void setHasAutoShowFullScreenAds() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_AUTO_SHOW_FULLSCREEN_ADS, true).commit();
    }

    public static boolean getHasAutoShowFullScreenAds() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_AUTO_SHOW_FULLSCREEN_ADS, false);
    }

    public static final String KEY_FULL_ADS_SHOW_COUNT = "KEY_FULL_ADS_SHOW_COUNT";

    /**
     * Read-then-write increment starting from the default 0. For example, a stored 3 becomes 4,
     * and an unset key becomes 1.
     */
    public static void setFullAdsShowTimesAdded() {
        int times = getFullAdsShowTimes();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putInt(KEY_FULL_ADS_SHOW_COUNT, times + 1).commit();
    }

    public static int getFullAdsShowTimes() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getInt(KEY_FULL_ADS_SHOW_COUNT, 0);
    }

    public static final String KEY_IS_REWARD_ADS_FINISHED = "KEY_IS_REWARD_ADS_FINISHED";

    /**
     * One-way marker; getIsRewardAdsFinished reads false until this runs.
     */
    public static void setIsRewardAdsFinished() {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_IS_REWARD_ADS_FINISHED, true).commit();
    }

    public static boolean getIsRewardAdsFinished() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_IS_REWARD_ADS_FINISHED, false);
    }



    public static final String KEY_DOWNLOAD_NOTIFY_SOUND = "KEY_DOWNLOAD_NOTIFY_SOUND";
    public static void setDownloadNotifySound(boolean bSound) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putBoolean(KEY_DOWNLOAD_NOTIFY_SOUND, bSound).commit();
    }

    /**
     * Defaults to true, so the download notification sound is on until it is turned off.
     */
    public static boolean getDownloadNotifySound() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .getBoolean(KEY_DOWNLOAD_NOTIFY_SOUND, true);
    }

    /**
     * Uses the given context directly; unlike saveInsCookie, it has no fallback for null. Returns
     * an empty string when no cookie has been saved.
     */
    public static String getInsCookie(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_INS_COOKIE, "");
    }

    public static void saveInsCookie(Context context, String cookie) {
        // A null context falls back to the application context, so callers without a Context can
        // still save the cookie.
        if (context == null) {
            context = MyApplication.getContext();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_INS_COOKIE,
                cookie).commit();
    }

}
