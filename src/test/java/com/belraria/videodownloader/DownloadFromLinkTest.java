package com.belraria.videodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.vo.VideoHistoryModel;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import sitestandin.SiteStandIn;

/** The app's main job: a link on the Home tab becomes a saved file, a finished row and a History entry. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFromLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linkOnHomeTabIsDownloadedToTheSaveFolder() throws Exception {
        SiteStandIn site = site();
        File clip = media("clip.mp4", 300_000);
        site.registerInstagramPost("CqClip01", "alice", "A clip", Collections.singletonList(clip));
        MainActivity main = launch();

        String link = "https://www.instagram.com/p/CqClip01/?igsh=abc";
        copy(link);
        ((EditText) main.findViewById(R.id.et_url)).setText(link);
        main.findViewById(R.id.btn_download).performClick();

        assertTrue("row finished", AppHost.idleUntil(() -> rows().size() == 1 && rows().get(0).is_download_finished == 1, 30_000));
        VideoHistoryModel row = rows().get(0);
        assertEquals(link, row.origin_url.replace("embed/", ""));
        assertTrue(row.local_file_path, row.local_file_path.matches(Pattern.quote(Utility.getSavedDir()) + "/\\d{14}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(row.local_file_path).toPath()));
        AppHost.idle(500);
        assertTrue(ShadowToast.showedToast("Download started"));
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("progress notification's channel", nm.getNotificationChannel(row.history_id));
        assertEquals("progress notification cleared, no success one in the foreground", 0, nm.getActiveNotifications().length);
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_badge)).getText().toString());

        List<View> shownRows = historyTab(main);
        assertEquals(1, shownRows.size());
        String shown = AppHost.dump(shownRows.get(0));
        assertTrue(shown, shown.contains("\"A clip\"") && shown.contains("\"0.29MB\""));
    }

    // ---- helpers ----

    /** The stand-in on 127.0.0.1:443, waiting while another test run holds the port. */
    private static SiteStandIn site() throws Exception {
        for (int i = 0; ; i++) {
            try {
                SiteStandIn s = SiteStandIn.start();
                s.clear();
                return s;
            } catch (BindException e) {
                if (i > 600) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private static MainActivity launch() throws Exception {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // the device's free space
        AppHost.provideBindings(FileDownloadService.SharedMainProcessService.class);
        MainActivity main = (MainActivity) AppHost.launchToMain();
        assertNotNull(main);
        return main;
    }

    /** Opens the History tab and returns its rows' views. */
    private static List<View> historyTab(MainActivity main) throws Exception {
        ViewPager pager = main.findViewById(R.id.vp_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHost.idle(300);
        RecyclerView list = main.findViewById(R.id.lv_videos);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private File media(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static void copy(String text) {
        ((ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** The td_video_history rows. */
    private static List<VideoHistoryModel> rows() {
        try {
            List<VideoHistoryModel> r = DbHelper.db.selector(VideoHistoryModel.class).findAll();
            return r == null ? new ArrayList<>() : r;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
