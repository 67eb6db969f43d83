package com.belraria.videodownloader.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belraria.videodownloader.BuildConfig;
import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.viewmodel.DbViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Static helpers: null-safe conversions, toasts (shown on the main thread from any thread), the
 * save directory and the tests that tell which site a link belongs to.
 */
public class Utility {

    public static boolean isNullOrEmpty(String sz) {
        return sz == null || sz.length() == 0;
    }

    public static String getSafeString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 0 for null or text that is not a whole number.
     */
    public static int getSafeInt32(Object obj) {
        try {
            return obj instanceof Number ? ((Number) obj).intValue() : Integer.parseInt(getSafeString(obj).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getSafeLong(Object obj) {
        try {
            return obj instanceof Number ? ((Number) obj).longValue() : Long.parseLong(getSafeString(obj).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int dip2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight() {
        Context ctx = MyApplication.getContext();
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void toastMake(final Context ctx, final String text, final int duration, final int gravity) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx.getApplicationContext(), text, duration);
                toast.setGravity(gravity, 0, dip2px(ctx, 64));
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void toastMakeError(Context ctx, String text) {
        toastMake(ctx, text, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    public static void toastMakeSuccess(Context ctx, String text) {
        toastMake(ctx, text, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    /**
     * Puts text on the clipboard; a non-empty toast is then shown as a success.
     */
    public static void copyText(Context ctx, String text, String toast) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        if (!isNullOrEmpty(toast)) {
            toastMakeSuccess(ctx, toast);
        }
    }

    public static void hiddenInput(Context ctx, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showInput(Context ctx, EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isInstallSomeApp(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The version code as text.
     */
    public static String getAppVersion(Context ctx) {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public static String getDeviceUniqueId() {
        return getSafeString(Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * A random UUID; it holds no quote or percent sign, so it can go into SQL text.
     */
    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Default save folder: videodownload in the app's external files dir (the internal files dir
     * when no external storage is mounted). Needs no storage permission.
     */
    public static String getDir() {
        Context ctx = MyApplication.getContext();
        File root = ctx.getExternalFilesDir(null);
        return new File(root != null ? root : ctx.getFilesDir(), GlobalSetting.APPNAME).getAbsolutePath();
    }

    /**
     * The folder stored as PN_VIDEO_SAVED_PATH (getDir() when unset or not creatable), created if
     * missing, without a trailing separator.
     */
    public static String getSavedDir() {
        String path = DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_VIDEO_SAVED_PATH);
        File dir = new File(isNullOrEmpty(path) ? getDir() : path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(getDir());
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getLastFileName(String path, boolean withExt) {
        String name = getSafeString(path).substring(getSafeString(path).lastIndexOf('/') + 1);
        return withExt || name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * True when dst holds a full copy of src afterwards.
     */
    public static boolean copyFile(File src, File dst, boolean overwrite) {
        if (!src.isFile() || (dst.exists() && !overwrite)) {
            return false;
        }
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the sites FetchVideoUtils can resolve.
     */
    public static boolean isSupportUrl(String url) {
        return isFacebookUrl(url) || getSafeString(url).contains("twitter.com") || isInsUrl(url);
    }

    public static boolean isInsUrl(String url) {
        return getSafeString(url).contains("instagram.com");
    }

    public static boolean isFacebookUrl(String url) {
        return getSafeString(url).contains("facebook.com") || getSafeString(url).contains("//fb.watch");
    }

    public static boolean isStoriesUrl(String url) {
        return getSafeString(url).contains("instagram.com/stories");
    }

    /**
     * Instagram post link in its embed form, e.g. ".../p/X?a=1" and ".../p/X/embed/?a=1" both give
     * ".../p/X/embed/?a=1". Story, API and other links come back unchanged.
     */
    public static String embedUrl(String url) {
        if (!isInsUrl(url) || url.contains("/stories/") || url.contains("/api/")) {
            return getSafeString(url);
        }
        String szUrl = url.replace("embed/", "");
        int nQuery = szUrl.indexOf('?');
        String szPath = nQuery < 0 ? szUrl : szUrl.substring(0, nQuery);
        if (szPath.endsWith("/")) {
            szPath = szPath.substring(0, szPath.length() - 1);
        }
        return szPath + "/embed/" + (nQuery < 0 ? "" : szUrl.substring(nQuery));
    }

    /**
     * Facebook sets the c_user cookie only for a logged-in account.
     */
    public static boolean isFacebookLogined() {
        return getSafeString(GlobalSetting.COOKIE_FACEBOOK).contains("c_user=");
    }

    /**
     * No criterion is known, so no user is blocked.
     */
    public static boolean isBlockModel() {
        return false;
    }

    public static boolean isUSArea() {
        return false;
    }
}
