package com.belraria.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import com.belraria.videodownloader.service.DownloadService;
import com.belraria.videodownloader.utils.DbHelper;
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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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

    /** Starts the activity the launcher would start for this package. */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts the app from the launcher and follows the splash screen to the screen it opens. */
    public static Activity launchToMain() throws Exception {
        provideAppServices();
        Activity splash = launch();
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
        provideBindings(DownloadService.class, FileDownloadService.SharedMainProcessService.class);
    }

    /**
     * Drops what Android drops with the app's process, for a test that starts the app again in
     * the same JVM: the host's services, FileDownloader's link to its service, the database,
     * xUtils' hold on the Application (set once per process) and FileProvider's folder roots.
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
    public static boolean idleUntil(java.util.function.BooleanSupplier done, long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            if (done.getAsBoolean()) return true;
            idle(100);
            Thread.sleep(20);
        }
        return done.getAsBoolean();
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
