/*
 * Process-wide static fields for the current activity, the background flag, the Facebook and
 * Instagram cookies, ad and launch state, and push details. Any class can read and write them, and
 * their values reset when the process restarts.
 */
package com.belraria.videodownloader.utils;

import android.app.Activity;

import com.belraria.videodownloader.vo.PushExtraParamsModel;

public class GlobalSetting {
    public static Activity activityCurrent = null;
    public static String APPNAME = "videodownload";
    public static boolean isAppEnterBackground = false;
    public static String COOKIE_FACEBOOK = "";
    public static String COOKIE_INS = "";

    public static boolean isClipMonServiceRunning = false;
    public static int appLaunchTimes = 0;
    public static boolean isCanShowOpenAds = false;
    public static boolean isNeedRecheck = false;
    public static PushExtraParamsModel pushExtraParamsModel = null;
    public static boolean isFromNotifyClick = false;
}
