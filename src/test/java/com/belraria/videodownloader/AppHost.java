package com.belraria.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belraria.videodownloader.fragment.FacebookFragment;
import com.belraria.videodownloader.service.DownloadService;
import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import sitestandin.SiteStandIn;

/**
 * The host's part of Android under Robolectric: starts the launcher activity the way a home
 * screen does, runs the main looper while background work finishes, follows started activities
 * and creates the services the app starts or binds (Robolectric only records those calls).
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent the launcher sends to start this package. */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity the launcher would start for this package. */
    public static Activity launch() throws Exception {
        return start(launcherIntent());
    }

    /** Starts the app from the launcher and follows the splash screen to the screen it opens. */
    public static Activity launchToMain() throws Exception {
        return launchToMain(launcherIntent());
    }

    /** Starts the app with this intent (the launcher's, or one with extras) and returns the screen the splash leads to. */
    public static Activity launchToMain(Intent intent) throws Exception {
        provideAppServices();
        Activity splash = start(intent);
        Activity next = null;
        for (int t = 0; t < 100 && next == null; t++) {
            idle(100);
            next = follow(splash);
        }
        return next;
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Starts the next activity that {@code from} asked for, or returns null. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** The device's free space, and the services the app binds: its own and FileDownloader's. */
    public static void provideAppServices() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app()).setBindServiceCallsOnServiceConnectedDirectly(true);
        provideBindings(DownloadService.class, FileDownloadService.SharedMainProcessService.class);
    }

    /**
     * Drops what Android drops with the app's process, for a test that starts the app again in
     * the same JVM: the host's services, FileDownloader's link to its service, the database,
     * xUtils' hold on the Application (set once per process), FileProvider's folder roots and the
     * app's own statics, back to the values their classes declare.
     */
    public static void endProcess() throws Exception {
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        services.clear();
        DbHelper.db.close();
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        GlobalSetting.activityCurrent = null;
        GlobalSetting.isAppEnterBackground = false;
        GlobalSetting.COOKIE_FACEBOOK = "";
        GlobalSetting.COOKIE_INS = "";
        GlobalSetting.isClipMonServiceRunning = false;
        GlobalSetting.appLaunchTimes = 0;
        GlobalSetting.isCanShowOpenAds = false;
        GlobalSetting.isNeedRecheck = false;
        GlobalSetting.pushExtraParamsModel = null;
        GlobalSetting.isFromNotifyClick = false;
        GoogleAdsUtils.nRetryTimes = 0;
        GoogleAdsUtils.nOriginRetryTimes = 0;
        GoogleAdsUtils.mOriginRetryTimesForExit = 0;
        GoogleAdsUtils.nShowNativeType = 0;
        GoogleAdsUtils.nAppOpenRetryTimes = 0;
        GoogleAdsUtils.mPackageConfigModel = null;
        GoogleAdsUtils.instance = null;
        FacebookFragment.URL_FACEBOOK = "https://m.facebook.com/";
    }

    /** Binds the declared services the app connects to: created here, handed to bindService. */
    @SafeVarargs
    public static void provideBindings(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            Intent intent = new Intent(app(), cls);
            ServiceController<? extends Service> sc = service(cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), cls), sc.get().onBind(intent));
        }
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls) {
        ServiceController<? extends Service> sc = services.get(cls.getName());
        if (sc == null) {
            sc = Robolectric.buildService(cls).create();
            services.put(cls.getName(), sc);
        }
        return sc;
    }

    /** Runs started services' onStartCommand, as Android would after startService. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Lets {@code ms} of app time pass, running the looper and waiting briefly for worker threads. */
    public static void idle(long ms) throws Exception {
        long step = 50;
        for (long t = 0; t <= ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            runStartedServices();
            if (ms > 0) Thread.sleep(5);
        }
    }

    /** Idles until the condition holds, for at most {@code ms} of app time. */
    public static boolean idleUntil(BooleanSupplier done, long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            if (done.getAsBoolean()) return true;
            idle(100);
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The sites' stand-in, started once per JVM, with no pages left from an earlier test. */
    public static SiteStandIn sites() throws Exception {
        SiteStandIn sites = SiteStandIn.start();
        sites.clear();
        return sites;
    }

    /** A file of {@code size} bytes under the test's temporary folder, the same bytes for the same name and size. */
    public static File mediaFile(String name, int size) throws Exception {
        File f = RuntimeEnvironment.getTempDirectory().createIfNotExists("media").resolve(name).toFile();
        byte[] bytes = new byte[size];
        new Random(name.hashCode() * 31L + size).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Puts the text on the clipboard, as a user copying it in another app. */
    public static void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** The text on the clipboard. */
    public static String clipText() {
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The user copies the link, taps Paste on the Home tab, then Download. */
    public static void pasteAndDownload(MainActivity main, String link) throws Exception {
        copy(link);
        main.mFragmentUrl.tv_paste.performClick();
        main.mFragmentUrl.btn_download.performClick();
        idle(0);
    }

    /** The popup window shown last, or null. */
    public static PopupWindow popup() {
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Clicks the bottom tab with this title. */
    public static void tab(MainActivity main, String title) {
        if (!clickText(main.tabBar, title)) throw new IllegalArgumentException("no tab " + title);
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The visible view tree, one line a view, with ids and texts. */
    public static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }

    /** Draws the activity's window into target/screens/{name}.png (with Robolectric's native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
