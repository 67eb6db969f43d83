package com.belraria.videodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.activity.MultiplyPreviewActivity;
import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.ResolveFailModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import sitestandin.SiteStandIn;

/**
 * The app's main job: a post's link (typed or pasted on the Home tab, shared into the app, or copied
 * before coming back to it) is resolved by the sites' stand-in and downloaded by the download
 * service through FileDownloader into the save folder, with its row, notifications and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFromLinkTest {
    private SiteStandIn site;

    @Test
    public void linkOnHomeTabIsDownloadedToTheSaveFolder() throws Exception {
        // 300_000 bytes is what the History row later shows as 0.29MB: 300000 / 1048576 is about
        // 0.286, which rounds to 0.29.
        File clip = AppHost.mediaFile("clip.mp4", 300_000);
        site.registerInstagramPost("CqClip01", "alice", "A clip", Collections.singletonList(clip));
        MainActivity main = launch();

        String link = "https://www.instagram.com/p/CqClip01/?igsh=abc";
        AppHost.pasteAndDownload(main, link);

        // The row keeps the Instagram link with embed/ put before the query, so the lookup text is
        // rewritten the same way; without this the like match would miss the row.
        assertTrue("row finished", AppHost.idleUntil(() -> finishedFiles(link.replace("?", "embed/?")) != null, 30_000));
        VideoHistoryModel row = row("CqClip01");
        // The saved file sits directly in the save folder and is named by 14 digits with the .mp4
        // ending.
        assertTrue(row.local_file_path, row.local_file_path.matches(Pattern.quote(Utility.getSavedDir()) + "/\\d{14}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(row.local_file_path).toPath()));
        AppHost.idle(500);
        // The first insert registers the video with the media store, in the video collection under
        // the relative path DCIM.
        ShadowContentResolver.InsertStatement gallery = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gallery.getUri());
        assertEquals("DCIM", gallery.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // "Download started" only has to have shown at some point, while "Video saved" must be the
        // latest toast.
        assertTrue(ShadowToast.showedToast("Download started"));
        assertEquals("Video saved", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification's channel is named by the row's history_id, and the channel is
        // still there after the notification itself has been cleared.
        assertNotNull("progress notification's channel", nm.getNotificationChannel(row.history_id));
        assertEquals("progress notification cleared, no success one in the foreground", 0, nm.getActiveNotifications().length);
        // The badge reads 1 after the single download.
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_badge)).getText().toString());

        // The first History row, dumped as text, carries the post caption and the size in MB.
        String shown = AppHost.dump(historyTab(main).get(0));
        assertTrue(shown, shown.contains("\"A clip\"") && shown.contains("\"0.29MB\""));
    }

    @Test
    public void runningDownloadIsPausedFromItsRowAndResumedFromHistoryAfterTheNotificationTap() throws Exception {
        // Wrapped in HeldFile, the clip's host cannot answer until answer is counted down, so the
        // download is still running when the pause is clicked.
        HeldFile clip = new HeldFile(AppHost.mediaFile("held.mp4", 200_000));
        site.registerInstagramPost("CqHeld01", "bob", "Held", Collections.singletonList(clip));
        MainActivity main = launch();
        String link = "https://www.instagram.com/p/CqHeld01/";
        AppHost.pasteAndDownload(main, link);
        RecyclerView card = main.findViewById(R.id.rv_lastest);
        // Waits until the host has been asked and the Home tab's recent card shows the running
        // row, so that the pause button exists.
        assertTrue("media host asked", AppHost.idleUntil(() -> clip.asked.getCount() == 0 && card.getChildCount() == 1, 20_000));
        card.getChildAt(0).findViewById(R.id.img_pause).performClick();
        // The host is released only after the pause, so its answer reaches a paused download and
        // must not be saved.
        clip.answer.countDown();
        AppHost.idle(1500);
        VideoHistoryModel row = row("CqHeld01");
        assertEquals("paused: nothing saved", 0, row.is_download_finished);
        assertFalse(new File(row.local_file_path).exists());

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // After a pause the progress notification stays, with the progress layout, and its tap
        // intent leads back to the app.
        assertEquals("the progress notification stays", 1, nm.getActiveNotifications().length);
        assertEquals(R.layout.item_download_notify, nm.getActiveNotifications()[0].getNotification().contentView.getLayoutId());
        nm.getActiveNotifications()[0].getNotification().contentIntent.send();
        AppHost.idle(100);
        // The tap intent is started by hand as the next started activity; it opens MainActivity on
        // the History tab, which is the pager's last page.
        MainActivity back = (MainActivity) AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
        ViewPager pager = back.findViewById(R.id.vp_pager);
        assertEquals("History tab", pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        AppHost.idle(300);
        RecyclerView list = back.findViewById(R.id.lv_videos);
        // The same pause button on the History row resumes the download, which then finishes with
        // the clip's bytes.
        list.getChildAt(0).findViewById(R.id.img_pause).performClick();
        assertTrue("row finished", AppHost.idleUntil(() -> finishedFiles(link) != null, 30_000));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(finishedFiles(link)[0].toPath()));
    }

    @Test
    @Config(qualifiers = "fr") // package1 shows the Browse tab too
    public void linkSharedIntoTheAppAndLinkCopiedBeforeComingBackAreDownloadedTheLastInTheBackground() throws Exception {
        File photo = AppHost.mediaFile("photo.jpg", 40_000);
        // Two held files keep the copied link's and the later link's downloads running until the
        // app has gone to the background.
        HeldFile video = new HeldFile(AppHost.mediaFile("video.mp4", 60_000)), later = new HeldFile(AppHost.mediaFile("later.jpg", 30_000));
        site.registerInstagramPost("CqShare1", "dan", "Shared", Collections.singletonList(photo));
        site.registerInstagramPost("CqCopy01", "dan", "Copied", Collections.singletonList(video));
        site.registerInstagramPost("CqLater1", "dan", "Later", Collections.singletonList(later));
        AppHost.provideAppServices();
        String shared = "https://www.instagram.com/p/CqShare1/?igsh=q1", copied = "https://www.instagram.com/p/CqCopy01/";
        // setPackage limits resolution to this app, so the check shows that MainActivity takes the
        // shared text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
                .setPackage(AppHost.app().getPackageName());
        ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(share, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // MainActivity starts with the share intent, and the shared link is downloaded without any
        // typing.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                share.setClassName(AppHost.app(), target.activityInfo.name)).setup();
        assertTrue(AppHost.idleUntil(() -> finishedFiles("CqShare1") != null, 30_000));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(finishedFiles("CqShare1")[0].toPath()));
        assertTrue(ShadowToast.showedToast("Image saved"));

        dismissGuide(app.get());
        // The link is copied while the app is up and is read from the clipboard after the stop and
        // restart. Its check then reaches the held host, and the link is kept in the
        // PN_CLIPBOARD_URL setting.
        AppHost.copy(copied);
        app.pause().stop();
        app.restart().resume();
        assertTrue("media host asked", AppHost.idleUntil(() -> video.asked.getCount() == 0, 20_000));
        assertEquals(copied, DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_CLIPBOARD_URL));
        // A third link is entered while the copied one is still held, so two downloads run at
        // once.
        AppHost.pasteAndDownload(app.get(), "https://www.instagram.com/p/CqLater1/");
        assertTrue("media host asked", AppHost.idleUntil(() -> later.asked.getCount() == 0, 20_000));
        // The app is stopped before either host is released, so both downloads finish in the
        // background, where success notifications are posted.
        app.pause().stop();
        video.answer.countDown();
        assertTrue(AppHost.idleUntil(() -> finishedFiles(copied) != null, 30_000));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(finishedFiles(copied)[0].toPath()));
        later.answer.countDown();
        assertTrue(AppHost.idleUntil(() -> finishedFiles("CqLater1") != null, 30_000));

        // Each success notification opens its own download.
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly two notifications are expected, because the shared link finished while the app
        // was in the foreground and posted none.
        assertTrue("success notifications", AppHost.idleUntil(() -> nm.getActiveNotifications().length == 2, 5_000));
        Notification done = null;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            assertEquals(R.layout.item_download_suc_notify, n.getNotification().contentView.getLayoutId());
            String title = ((TextView) n.getNotification().contentView.apply(AppHost.app(), null).findViewById(R.id.tv_title)).getText().toString();
            // The tap intent's videoHistory extra must belong to the same download as the title
            // shown.
            Intent tap = shadowOf(n.getNotification().contentIntent).getSavedIntent();
            assertEquals(title, ((VideoHistoryModel) tap.getSerializableExtra("videoHistory")).getTitle());
            done = "Copied".equals(title) ? n.getNotification() : done;
        }
        // Tapping the Copied notification brings MainActivity back, and it goes straight on to
        // MultiplyPreviewActivity for that download.
        done.contentIntent.send();
        AppHost.idle(100);
        Activity back = AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
        Intent preview = shadowOf(back).getNextStartedActivity();
        assertEquals(MultiplyPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Copied", ((VideoHistoryModel) preview.getSerializableExtra("videoHistory")).getTitle());
    }

    @Test
    public void storyNeedsTheInstagramLoginAndKeepsTheLinkedItemAndACarouselIsOneRow() throws Exception {
        File s1 = AppHost.mediaFile("s1.jpg", 10_000), s2 = AppHost.mediaFile("s2.mp4", 20_000), s3 = AppHost.mediaFile("s3.jpg", 30_000);
        Map<String, File> tray = new LinkedHashMap<>();
        // The tray keeps insertion order, and the story link names its second item, so only s2
        // should be saved.
        tray.put("3141592653589793001", s1);
        tray.put("3141592653589793002", s2);
        tray.put("3141592653589793003", s3);
        site.registerInstagramStory("carol", "55512345", tray);
        File c1 = AppHost.mediaFile("c1.jpg", 11_000), c2 = AppHost.mediaFile("c2.mp4", 22_000);
        site.registerInstagramPost("CqCarou1", "carol", "Two", Arrays.asList(c1, c2));
        MainActivity main = launch();

        String story = "https://www.instagram.com/stories/carol/3141592653589793002/";
        AppHost.pasteAndDownload(main, story);
        // Without an Instagram cookie the story is not fetched: a login tip pops up and no row is
        // written.
        AppHost.idle(2000);
        PopupWindow tip = AppHost.popup();
        assertTrue("login tip", tip != null && tip.isShowing() && tip.getContentView().findViewById(R.id.tv_login) != null);
        assertNull(row("/stories/carol/"));
        tip.dismiss();

        GlobalSetting.COOKIE_INS = "sessionid=s3ss10n; ds_user_id=42"; // as the Instagram login leaves it
        // A story the site does not have: the check ends with a message and the link can be checked again.
        AppHost.pasteAndDownload(main, "https://www.instagram.com/stories/nobody/1/");
        assertTrue(AppHost.idleUntil(() -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The failed check hides its progress dialog and leaves szChkingUrl empty.
        assertFalse(main.mFragmentUrl.mProgressDlg.progressDialog.isShowing());
        assertEquals("", main.mFragmentUrl.szChkingUrl);
        AppHost.pasteAndDownload(main, story);
        assertTrue(AppHost.idleUntil(() -> finishedFiles(story) != null, 30_000));
        assertEquals("the linked item only", 1, finishedFiles(story).length);
        assertArrayEquals(Files.readAllBytes(s2.toPath()), Files.readAllBytes(finishedFiles(story)[0].toPath()));

        String carousel = "https://www.instagram.com/p/CqCarou1/";
        AppHost.pasteAndDownload(main, carousel);
        assertTrue(AppHost.idleUntil(() -> finishedFiles(carousel) != null, 30_000));
        File[] files = finishedFiles(carousel);
        // A carousel is one row with one file per item. Each file is named by 14 digits and the
        // item index, with the ending of its media type.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}_0\\.jpg") && files[1].getName().matches("\\d{14}_1\\.mp4"));
        assertArrayEquals(Files.readAllBytes(c1.toPath()), Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(Files.readAllBytes(c2.toPath()), Files.readAllBytes(files[1].toPath()));
        List<View> rows = historyTab(main);
        assertEquals("today's header on the new first row only", Arrays.asList(View.VISIBLE, View.GONE),
                Arrays.asList(rows.get(0).findViewById(R.id.ll_date_container).getVisibility(),
                        rows.get(1).findViewById(R.id.ll_date_container).getVisibility()));
    }

    @Test
    public void errorPathsTellTheUser() throws Exception {
        // A post with no media cannot be analysed. The other two posts cover a second download of
        // the same link and media that vanishes before its download.
        site.registerInstagramPost("CqEmpty1", "eve", "Nothing", Collections.emptyList());
        site.registerInstagramPost("CqOnce01", "eve", "Once", Collections.singletonList(AppHost.mediaFile("once.jpg", 5_000)));
        File gone = AppHost.mediaFile("gone.mp4", 5_000);
        site.registerInstagramPost("CqGone01", "eve", "Gone", Collections.singletonList(gone));
        MainActivity main = launch();

        ((EditText) main.findViewById(R.id.et_url)).setText("");
        main.findViewById(R.id.btn_download).performClick();
        assertEquals("Please enter a link", ShadowToast.getTextOfLatestToast());

        String unknown = "https://example.com/watch?v=1";
        // A host the app does not know is refused at once and recorded in td_resolve_fail with
        // type 2, under the link as typed.
        AppHost.pasteAndDownload(main, unknown);
        assertEquals("This link is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.idleUntil(() -> failed(unknown) == 2, 5_000));

        String empty = "https://www.instagram.com/p/CqEmpty1/?igsh=e";
        AppHost.pasteAndDownload(main, empty);
        assertTrue(AppHost.idleUntil(() -> "Couldn't analyse this link".equals(ShadowToast.getTextOfLatestToast()), 15_000));
        // The empty post is recorded with type 1 under its embed form, and no history row is kept.
        assertTrue(AppHost.idleUntil(() -> failed("https://www.instagram.com/p/CqEmpty1/embed/?igsh=e") == 1, 5_000));
        assertNull(row("CqEmpty1"));

        String once = "https://www.instagram.com/p/CqOnce01/";
        AppHost.pasteAndDownload(main, once);
        assertTrue(AppHost.idleUntil(() -> finishedFiles(once) != null, 30_000));
        // Entering the same link a second time is stopped by the history check.
        AppHost.pasteAndDownload(main, once);
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

        // The media is deleted before its link is entered, so the host has nothing to serve and
        // the download fails: the row stays unfinished and the progress notification is cleared.
        assertTrue(gone.delete());
        AppHost.pasteAndDownload(main, "https://www.instagram.com/p/CqGone01/");
        assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast("Download failed"), 30_000));
        assertEquals(0, row("CqGone01").is_download_finished);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("progress notification cleared", 0, nm.getActiveNotifications().length);
    }

    // ---- helpers ----

    @Before
    public void setUp() throws Exception {
        site = AppHost.sites();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Fails at once when AppHost.launchToMain does not reach MainActivity.
     */
    private static MainActivity launch() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        assertNotNull(main);
        return main;
    }

    /** Opens the History tab and returns its rows' views. */
    private static List<View> historyTab(MainActivity main) throws Exception {
        ViewPager pager = main.findViewById(R.id.vp_pager);
        // The History tab is the pager's last page; the idle lets its list lay out its rows before
        // they are read.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHost.idle(300);
        RecyclerView list = main.findViewById(R.id.lv_videos);
        List<View> rows = new ArrayList<>();
        // Only the rows the RecyclerView has laid out as children are returned, not every stored
        // row.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Closes the first-run guide, if it shows, with its Next buttons. */
    private static void dismissGuide(MainActivity main) throws Exception {
        Fragment guide = main.getSupportFragmentManager().findFragmentByTag("HOWDOWNLOAD");
        // At most two Next clicks are made; the loop also stops once the guide or its view is
        // gone.
        for (int i = 0; guide != null && guide.getView() != null && i < 2; i++) {
            guide.getView().findViewById(R.id.btn_next).performClick();
            AppHost.idle(100);
        }
    }

    /** The saved files of the link's row once it is finished, or null. */
    private static File[] finishedFiles(String link) {
        VideoHistoryModel r = row(link);
        // A finished row can hold several files, which local_file_path lists separated by commas,
        // such as a carousel's _0 and _1 files.
        return r == null || r.is_download_finished != 1 ? null
                : Arrays.stream(r.local_file_path.split(",")).map(File::new).toArray(File[]::new);
    }

    /** The td_resolve_fail type recorded for the url, 0 when none. */
    private static int failed(String url) {
        try {
            // Looks up by the exact url, so callers must pass the link in the form the app
            // recorded.
            ResolveFailModel m = DbHelper.db.selector(ResolveFailModel.class).where("url", "=", url).findFirst();
            return m == null ? 0 : m.type;
        } catch (Exception e) {
            // Database errors fail the test instead of being declared by every caller.
            throw new AssertionError(e);
        }
    }

    /** The td_video_history row whose origin link holds the text, or null. */
    private static VideoHistoryModel row(String text) {
        try {
            // A substring match on origin_url, so a post code or path part finds the row whatever
            // query the link carried; the first match is returned.
            return DbHelper.db.selector(VideoHistoryModel.class).where("origin_url", "like", "%" + text + "%").findFirst();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A media file whose host answers only when the test lets it, so its download is still running until then. */
    private static final class HeldFile extends File {
        /**
         * Two one-shot latches: asked is the one the test waits on, and answer is the one the host
         * waits on.
         */
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);

        HeldFile(File f) {
            super(f.getPath());
        }

        @Override
        public long length() {
            // length() is where the host is held: it signals asked, then waits for answer before
            // returning the real size.
            asked.countDown();
            try {
                // An interrupt while waiting becomes an unchecked exception, since length() cannot
                // throw a checked one.
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.length();
        }
    }
}
