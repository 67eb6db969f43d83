package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belraria.videodownloader.service.ClipboardMonService;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.vo.NotificationModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The clipboard monitor: a copied Facebook or Instagram link raises a notification whose tap opens the app to check it. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMonTest {
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void copiedLinkNotifiesAndTheTapBringsTheAppUpToCheckIt() throws Exception {
        AppHost.sites().registerFacebookVideo("5150", "Clip", AppHost.mediaFile("sd.mp4", 2048), AppHost.mediaFile("hd.mp4", 2048), false);
        MainActivity main = (MainActivity) AppHost.launchToMain();
        assertTrue(SpUtils.getIsMonClipboard());
        View next = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HOWDOWNLOAD")).getDialog().findViewById(R.id.btn_next);
        next.performClick();
        next.performClick();
        // The user closes the first-run guide and goes to another app.
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(main);
        ins.callActivityOnStop(main);
        // Below Android 10 MainActivity starts the monitor with the setting on; on this SDK the host does it.
        GlobalSetting.isClipMonServiceRunning = true;
        ServiceController<ClipboardMonService> service = Robolectric.buildService(ClipboardMonService.class).create().startCommand(0, 1);
        // It runs as a foreground service, so the system keeps it while the app is in the background.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            String link = "https://www.facebook.com/watch/?v=5150";
            // The service's thread adds its clip listener; copy until it has.
            assertTrue(AppHost.idleUntil(() -> {
                AppHost.copy(link);
                return shadowOf(nm).getNotification(257) != null;
            }, 10000));
            Notification n = shadowOf(nm).getNotification(257);
            assertEquals("clipdata", n.getChannelId());
            assertEquals(R.layout.view_item_copy, n.contentView.getLayoutId());
            View shown = n.contentView.apply(AppHost.app(), null);
            assertEquals("Facebook link copied. Tap to download", ((TextView) shown.findViewById(R.id.tv_link_copyed)).getText().toString());

            shown.findViewById(R.id.ll_container).performClick();
            AppHost.idle(0);
            assertNull(shadowOf(nm).getNotification(257));
            Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(link, ((NotificationModel) open.getSerializableExtra("params")).objParam);
            // Android hands the intent to the running MainActivity (single top) and resumes it.
            ins.callActivityOnRestart(main);
            ins.callActivityOnStart(main);
            ins.callActivityOnNewIntent(main, open);
            ins.callActivityOnResume(main);
            assertTrue(AppHost.idleUntil(() -> AppHost.popup() != null, 10000));
            assertEquals(link, main.mFragmentUrl.et_url.getText().toString());
            assertEquals(2, ((ListView) AppHost.popup().getContentView().findViewById(R.id.lv_items)).getAdapter().getCount());

            AppHost.copy("https://www.instagram.com/p/ABC123/");
            shown = shadowOf(nm).getNotification(257).contentView.apply(AppHost.app(), null);
            assertEquals("Instagram link copied. Tap to download", ((TextView) shown.findViewById(R.id.tv_link_copyed)).getText().toString());
            nm.cancel(257);
            // Text that is no Facebook or Instagram link raises nothing.
            AppHost.copy("see you at 8");
            AppHost.copy("https://twitter.com/a/status/1");
            assertNull(shadowOf(nm).getNotification(257));
        } finally {
            service.destroy();
        }
    }
}
