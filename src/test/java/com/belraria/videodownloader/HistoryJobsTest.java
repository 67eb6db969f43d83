/*
 * Drives the app's download list and its actions end to end under Robolectric, seeding each test
 * with real files in the app's saved folder and rows written through DbViewModel as the app writes
 * them. Each test seeds downloads with saved(), opens the History tab through historyTab(), then
 * clicks rows, the toolbar or a row's menu, and checks the screen, the database through rows(),
 * the files, the clipboard, toasts and the intents that were started. Rows appear newest first, so
 * saved() gives each later call a later create_time, which fixes which download sits at which row.
 * AppHost runs the app and its looper, and tearDown ends the process after each test.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Message;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belraria.videodownloader.activity.HistoryActivity;
import com.belraria.videodownloader.activity.MultiplyPreviewActivity;
import com.belraria.videodownloader.activity.PrivateFolderActivity;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.activity.fragmentmedia.MediaImageFragment;
import com.belraria.videodownloader.activity.fragmentmedia.MediaVideoFragment;
import com.belraria.videodownloader.fragment.DownloadFragment;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The downloads list and what is done with a finished download, each
 * from the app's start on downloads the test makes from its own files and saves as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Used as the origin_url of most seeded downloads and as the URL that copy, view-original and
     * the web page are expected to carry.
     */
    private static final String IG = "https://www.instagram.com/p/ABC123/";
    /**
     * TIME writes create_time in the form the rows are saved with; DAY gives the date that opens
     * each day header.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A fresh process per test: xUtils keeps its first Application and open database, and
     * FileProvider its roots, in statics that would point a later test at an earlier one's files.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /** Newest first, 50 a page with a header per day, size and duration; more on pulling up. */
    @Test
    public void historyTabPagesFiftyADayHeadedWithSizesAndDurations() throws Exception {
        // Fifty downloads from yesterday at 12:00 through 12:49, one a minute, so they all fall
        // under one day header in a known order, with "old 49" the newest.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 0; i < 50; i++) {
            yesterday.set(Calendar.MINUTE, i);
            saved("old " + i, IG, yesterday.getTime(), 10, "old" + i + ".jpg");
        }
        // 1572864 bytes is 1.5 × 1048576, shown as "1.50MB"; as an mp4 it gets time 95 from
        // saved(), shown as "01:35".
        VideoHistoryModel trip = saved("trip", IG, new Date(), 1572864, "trip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        // 51 rows exist but a page holds 50: "trip" and the 49 newest of yesterday's.
        assertEquals(50, list.lv_videos.getAdapter().getItemCount());

        View first = row(list, 0);
        Calendar now = Calendar.getInstance();
        // The header reads the date, a space, then the week_N string, where N is
        // Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
        assertEquals(DAY.format(now.getTime()) + " " + string(main.getResources().getIdentifier(
                "week_" + now.get(Calendar.DAY_OF_WEEK), "string", main.getPackageName())), text(first, R.id.tv_date));
        assertEquals("trip", text(first, R.id.tv_user_name));
        assertEquals("1.50MB", text(first, R.id.tv_size));
        assertEquals("01:35", text(first, R.id.tv_time));
        View second = row(list, 1);
        // Row 1 is the first of yesterday's, so it starts a new day and shows its header; row 2 is
        // the same day and hides it.
        assertEquals(View.VISIBLE, second.findViewById(R.id.ll_date_container).getVisibility());
        assertTrue(text(second, R.id.tv_date).startsWith(DAY.format(yesterday.getTime())));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.ll_date_container).getVisibility());

        // Pulling up fetches the one row left, "old 0", so the count reaches 51; the wait polls
        // for up to 5000 ms.
        list.refreshLayout.autoLoadMore();
        assertTrue(AppHost.idleUntil(() -> list.lv_videos.getAdapter().getItemCount() == 51, 5000));

        // the toolbar's history icon: the same list on a screen of its own
        main.findViewById(R.id.img_history).performClick();
        // The history icon starts a HistoryActivity, which pages the same rows: 50 on its first
        // page, "trip" on top.
        HistoryActivity history = (HistoryActivity) AppHost.follow(main);
        AppHost.idle(300);
        assertEquals(50, history.mFragmentDownload.lv_videos.getAdapter().getItemCount());
        assertEquals("trip", text(row(history.mFragmentDownload, 0), R.id.tv_user_name));

        // Turning the device keeps one list on the screen.
        history.recreate();
        AppHost.idle(300);
        // After recreate the new instance is taken from GlobalSetting.activityCurrent; a single
        // child in fl_container shows the fragment was not added a second time.
        HistoryActivity turned = (HistoryActivity) GlobalSetting.activityCurrent;
        assertEquals(1, turned.fl_container.getChildCount());
        // A second history screen keeps its updates when the first one closes.
        HistoryActivity other = (HistoryActivity) AppHost.start(new Intent(main, HistoryActivity.class));
        AppHost.idle(300);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(turned);
        VideoHistoryModel renamed = new VideoHistoryModel();
        renamed.history_id = trip.history_id;
        renamed.title = "trip 2";
        // A message with what 1 whose obj carries only the history_id and a new title; the
        // fragment finds its row by that id and takes the title.
        other.mFragmentDownload.mServiceMessenger.send(Message.obtain(null, 1, renamed));
        AppHost.idle(100);
        assertEquals("trip 2", other.mFragmentDownload.mArrayDatas.get(0).getTitle());

        // Back on the main screen, its History tab shows its list again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppHost.idle(300);
        assertNotNull(list.getView());
        assertEquals(50, list.lv_videos.getAdapter().getItemCount());
    }

    /** Multi-select: the toolbar's delete icon, a checked row, "delete selected". */
    @Test
    public void multiSelectDeletesOnlyTheCheckedDownloads() throws Exception {
        // "gone" is saved after "keep", so it is newer and sits at row 0.
        VideoHistoryModel keep = saved("keep", IG, "keep.jpg"), gone = saved("gone", IG, "gone.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        View delete = main.findViewById(R.id.img_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete icon turns on selection mode, showing a check box on each row.
        delete.performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_checked).getVisibility());

        // With nothing checked, "delete selected" only toasts and both rows stay.
        main.findViewById(R.id.ll_delete_selected).performClick();
        assertEquals(string(R.string.no_selected_item), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.lv_videos.getAdapter().getItemCount());

        // Checks row 0, which is "gone"; only its row and file go, while "keep" stays in the
        // database, on disk and in the list.
        row(list, 0).findViewById(R.id.img_checked).performClick();
        main.findViewById(R.id.ll_delete_selected).performClick();
        AppHost.idle(100);
        assertEquals(string(R.string.has_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("history_id=?", gone.history_id));
        assertFalse(new File(gone.local_file_path).exists());
        assertEquals(1, rows("history_id=?", keep.history_id));
        assertTrue(new File(keep.local_file_path).exists());
        assertEquals(1, list.lv_videos.getAdapter().getItemCount());
    }

    /** A finished post opens a page per file; copy, share, repost and view-original. */
    @Test
    public void tappingAFinishedPostPreviewsEachFileWithItsButtons() throws Exception {
        // Two files make a multi-file post: local_file_path joins both paths with a comma and
        // video_url holds a JSON array of both items.
        VideoHistoryModel post = saved("beach #sun", IG, "post_0.jpg", "post_1.mp4");
        MainActivity main = historyTab();
        row(main.mFragmentDownload, 0).findViewById(R.id.ll_container).performClick();
        MultiplyPreviewActivity preview = (MultiplyPreviewActivity) AppHost.follow(main);
        AppHost.idle(300);
        assertEquals(2, preview.vp_pager.getAdapter().getCount());
        // The page counter is one-based: page index 0 of 2 reads "1/2".
        assertEquals("1/2", preview.tv_page.getText().toString());
        MediaImageFragment image = (MediaImageFragment) preview.mArrayFragments.get(0);
        assertEquals(post.local_file_path.split(",")[0], image.mszFilePath);
        preview.vp_pager.setCurrentItem(1);
        AppHost.idle(300);
        assertEquals("2/2", preview.tv_page.getText().toString());
        MediaVideoFragment video = (MediaVideoFragment) preview.mArrayFragments.get(1);
        assertEquals(post.local_file_path.split(",")[1], video.mszFilePath);
        // The player is bound to the view but not set to play on its own when the post has more
        // than one file; compare the lone video further on.
        assertEquals(video.player, video.playerView.getPlayer());
        assertFalse(video.player.getPlayWhenReady());

        preview.img_copy.performClick();
        // Copy puts the title, a newline, then the origin URL.
        assertEquals("beach #sun\n" + IG, AppHost.clipText());
        assertEquals(string(R.string.toast_copy_all), ShadowToast.getTextOfLatestToast());

        preview.img_share.performClick();
        // Two files are shared in one ACTION_SEND_MULTIPLE wrapped in a chooser, each as a
        // FileProvider URI.
        Intent share = chosen(preview);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(main.getPackageName() + ".fileprovider", uris.get(1).getAuthority());
        assertTrue(uris.get(1).getPath().endsWith("/post_1.mp4"));

        // Without Instagram installed, repost toasts, but the caption has already gone to the
        // clipboard.
        preview.img_repost.performClick();
        assertEquals(string(R.string.no_install_ins), ShadowToast.getTextOfLatestToast());
        assertEquals("beach #sun", AppHost.clipText());

        // View-original opens the in-app WebActivity with the origin URL in the "url" extra.
        preview.img_viewon_ins.performClick();
        Intent web = shadowOf(preview).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(IG, web.getStringExtra("url"));
    }

    /** A lone video plays at once, a converted GIF gets its page, a lost file is told. */
    @Test
    public void previewPlaysALoneVideoShowsAGifAndTellsOfALostFile() throws Exception {
        // The file is removed after its row is saved, leaving a row whose file no longer exists.
        VideoHistoryModel lost = saved("lost", IG, "lost.jpg");
        assertTrue(new File(lost.local_file_path).delete());
        // Saved as a plain gif first, then its media_type changed to the animated-GIF type and
        // saved again.
        VideoHistoryModel gif = saved("anim", IG, "anim.gif");
        gif.media_type = VideoHistoryModel.MEDIA_TYPE_ANIMATED_GIF;
        DbViewModel.sharedInstance().updateVideoHistory(gif);
        // Saved last, so newest: "clip" is row 0, "anim" row 1, "lost" row 2.
        saved("clip", IG, "clip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;

        row(list, 0).findViewById(R.id.ll_container).performClick();
        MultiplyPreviewActivity preview = (MultiplyPreviewActivity) AppHost.follow(main);
        AppHost.idle(300);
        MediaVideoFragment video = (MediaVideoFragment) preview.mArrayFragments.get(0);
        assertEquals(1, preview.vp_pager.getAdapter().getCount());
        // A post with one video starts playing at once.
        assertTrue(video.player.getPlayWhenReady());

        row(list, 1).findViewById(R.id.ll_container).performClick();
        preview = (MultiplyPreviewActivity) AppHost.follow(main);
        assertEquals(1, preview.vp_pager.getAdapter().getCount());
        // The animated GIF gets a single page in an image fragment.
        assertTrue(((MediaImageFragment) preview.mArrayFragments.get(0)).mszFilePath.endsWith("anim.gif"));

        row(list, 2).findViewById(R.id.ll_container).performClick();
        // The lost file's row only toasts file_not_found.
        assertEquals(string(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppHost.follow(main));
    }

    /** The row menu's delete takes away the row, the file, its gallery copy and the Home card. */
    @Test
    public void rowMenuDeleteRemovesRowFileAndGalleryCopy() throws Exception {
        VideoHistoryModel trip = saved("trip", IG, "trip.mp4");
        // An empty file of the same name under the public DCIM folder plays the gallery copy that
        // delete must also remove.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "trip.mp4");
        gallery.getParentFile().mkdirs();
        assertTrue(gallery.createNewFile());
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        // The Home card is shown while a download exists and hidden once the last one is deleted.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_item_container).getVisibility());

        menu(list, 0).findViewById(R.id.ll_delete).performClick();
        AppHost.idle(100);
        assertEquals(string(R.string.has_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("history_id=?", trip.history_id));
        assertFalse(new File(trip.local_file_path).exists());
        assertFalse(gallery.exists());
        assertEquals(0, list.lv_videos.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.ll_item_container).getVisibility());
    }

    /** Rename changes the title in the database and the list; an empty name is refused. */
    @Test
    public void renameChangesTheTitleAndRefusesAnEmptyName() throws Exception {
        saved("trip", IG, "trip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        menu(list, 0).findViewById(R.id.ll_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        assertEquals("trip", name.getText().toString());

        // An empty name is refused with a toast and the dialog stays open.
        name.setText("");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(string(R.string.input_file_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The apostrophe carries a quote character through the save and the lookup; rows() binds
        // it as an argument, so the count query needs no escaping.
        name.setText("it's mine");
        dialog.findViewById(R.id.tv_confirm).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(1, rows("title=?", "it's mine"));
        assertEquals("it's mine", text(row(list, 0), R.id.tv_user_name));
    }

    /** Share sends the file through the FileProvider; an unfinished download is not shared. */
    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        // Saved first and then marked unfinished; being older, it is row 1 below "trip".
        VideoHistoryModel half = saved("half", IG, "half.mp4");
        half.is_download_finished = 0;
        DbViewModel.sharedInstance().updateVideoHistory(half);
        saved("trip", IG, "trip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;

        menu(list, 0).findViewById(R.id.ll_share).performClick();
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(main.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/trip.mp4"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An unfinished download toasts and starts nothing; getNextStartedActivity returns null.
        menu(list, 1).findViewById(R.id.ll_share).performClick();
        assertEquals(string(R.string.file_no_download_finished), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Repost hands the file to Instagram, with the caption on the clipboard and a banner. */
    @Test
    public void repostHandsTheFileToInstagramWithTheCaptionCopied() throws Exception {
        // With the package registered, repost goes straight to it through a chooser instead of
        // toasting.
        installInstagram();
        saved("trip #sun", IG, "trip.jpg");
        MainActivity main = historyTab();
        menu(main.mFragmentDownload, 0).findViewById(R.id.ll_repost).performClick();
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("image/*", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/trip.jpg"));
        assertEquals("trip #sun", AppHost.clipText());
        // Besides the clipboard, a dialog is left showing whose view text includes the
        // copied_to_clipboard string.
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        assertTrue(AppHost.dump(banner.getWindow().getDecorView()).contains(string(R.string.copied_to_clipboard)));
    }

    /** Copy link, caption with link, and tags; no tags, repost or Instagram rows elsewhere. */
    @Test
    public void copyPutsLinkCaptionOrTagsOnTheClipboard() throws Exception {
        // The Twitter download is older, so the Instagram one with two tags is row 0.
        saved("plain", "https://twitter.com/u/status/1", "plain.jpg");
        saved("trip #sun #sea", IG, "trip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        menu(list, 0).findViewById(R.id.ll_copyurl).performClick();
        assertEquals(IG, AppHost.clipText());
        assertEquals(string(R.string.toast_copy_url), ShadowToast.getTextOfLatestToast());
        menu(list, 0).findViewById(R.id.ll_copyall).performClick();
        assertEquals("trip #sun #sea\n" + IG, AppHost.clipText());
        assertEquals(string(R.string.toast_copy_all), ShadowToast.getTextOfLatestToast());
        menu(list, 0).findViewById(R.id.ll_copytags).performClick();
        // Copy tags puts only the #words of the title, space-separated: "trip #sun #sea" gives
        // "#sun #sea".
        assertEquals("#sun #sea", AppHost.clipText());
        assertEquals(string(R.string.copyed_tags), ShadowToast.getTextOfLatestToast());

        // Row 1 has a non-Instagram origin and no tags; its menu hides the tags, repost and
        // view-on-Instagram rows.
        View other = menu(list, 1);
        assertEquals(View.GONE, other.findViewById(R.id.ll_copytags).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ll_repost).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ll_view_on_ins).getVisibility());
    }

    /** The post opens in the in-app browser, or in Instagram once that is installed. */
    @Test
    public void viewOnInstagramOpensThePostInTheBrowserOrTheApp() throws Exception {
        saved("trip", IG, "trip.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        menu(list, 0).findViewById(R.id.ll_view_on_ins).performClick();
        // Without the app, the post loads in WebActivity's webview with the logo shown.
        WebActivity web = (WebActivity) AppHost.follow(main);
        assertEquals(IG, shadowOf(web.webview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.img_logo.getVisibility());

        installInstagram();
        menu(list, 0).findViewById(R.id.ll_view_on_ins).performClick();
        // Once the package exists, an ACTION_VIEW of the post URL aimed at that package starts
        // directly, with no chooser.
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals(Uri.parse(IG), app.getData());
    }

    /** Sync to gallery writes the file into the MediaStore under DCIM and says where. */
    @Test
    public void syncToGalleryCopiesTheFileIntoTheMediaStore() throws Exception {
        saved("trip", IG, "trip.jpg");
        MainActivity main = historyTab();
        menu(main.mFragmentDownload, 0).findViewById(R.id.ll_sync_gallery).performClick();
        // The toast is gallery_success followed by the full DCIM path of the copy; it is polled
        // for up to 5000 ms because it comes after the copy finishes.
        String done = string(R.string.gallery_success)
                + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/trip.jpg";
        assertTrue(AppHost.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The first MediaStore insert goes to the external images table, with DCIM as its relative
        // path and the file's own name.
        ShadowContentResolver.InsertStatement insert = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(Environment.DIRECTORY_DCIM, insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("trip.jpg", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    /** Into the private folder; a PIN set twice, then entered, opens it; and out again. */
    @Test
    public void privateFolderTakesADownloadBehindAPin() throws Exception {
        saved("open", IG, "open.jpg");
        // "secret" is newer, so it is row 0 and the one moved.
        VideoHistoryModel secret = saved("secret", IG, "secret.mp4");
        MainActivity main = historyTab();
        DownloadFragment list = main.mFragmentDownload;
        // package1's menu keeps this row hidden (package3/4 show it); it still works when clicked.
        menu(list, 0).findViewById(R.id.ll_move_to_private).performClick();
        AppHost.idle(100);
        // Moving sets is_private, and the main list drops it, leaving one row.
        assertEquals(1, rows("is_private=1 and history_id=?", secret.history_id));
        assertEquals(1, list.lv_videos.getAdapter().getItemCount());

        // With no PIN stored, the first six digits begin setting one and the prompt asks for it
        // again.
        PrivateFolderActivity lock = (PrivateFolderActivity) AppHost.start(new Intent(main, PrivateFolderActivity.class));
        pin(lock, "123456");
        assertEquals(string(R.string.set_password_again), lock.tv_input_pwd.getText().toString());
        // A second entry that differs toasts and starts over at set_password.
        pin(lock, "654321");
        assertEquals(string(R.string.password_no_same_2), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.set_password), lock.tv_input_pwd.getText().toString());
        pin(lock, "123456");
        pin(lock, "123456");
        assertEquals(string(R.string.password_set_success), ShadowToast.getTextOfLatestToast());
        // The PIN is stored as its MD5, not as digits; the screen then ends with RESULT_OK and
        // starts a HistoryActivity with "type" 1, the private list.
        assertEquals(MD5.md5("123456"), DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_PRIVATE_PASSWORD));
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
        HistoryActivity hidden = (HistoryActivity) AppHost.follow(lock);
        assertEquals(1, hidden.getIntent().getIntExtra("type", 0));

        // With a PIN stored, entries are checked against it: a wrong one toasts and keeps the
        // screen open, the right one opens the private list.
        lock = (PrivateFolderActivity) AppHost.start(new Intent(main, PrivateFolderActivity.class));
        pin(lock, "111111");
        assertEquals(string(R.string.password_input_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        pin(lock, "123456");
        hidden = (HistoryActivity) AppHost.follow(lock);
        AppHost.idle(300);
        DownloadFragment privateList = hidden.mFragmentDownload;
        assertEquals(1, privateList.lv_videos.getAdapter().getItemCount());
        assertEquals("secret", text(row(privateList, 0), R.id.tv_user_name));

        View menu = menu(privateList, 0);
        // Inside the private list the same menu row reads move_out_private, and clicking it clears
        // is_private, emptying this list and giving the main list both rows again.
        assertEquals(string(R.string.move_out_private), text(menu, R.id.tv_to_private));
        menu.findViewById(R.id.ll_move_to_private).performClick();
        AppHost.idle(300);
        assertEquals(0, rows("is_private=1 and history_id=?", secret.history_id));
        assertEquals(0, privateList.lv_videos.getAdapter().getItemCount());
        assertEquals(2, list.lv_videos.getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** A finished download of the named files (bytes each), saved through the app's DbViewModel. */
    private static VideoHistoryModel saved(String title, String origin, Date created, int bytes, String... names)
            throws Exception {
        // Each name becomes a file of `bytes` zero bytes in Utility.getSavedDir(); size sums them,
        // so two files of 1000 give 2000, and has_download_size equals size with
        // is_download_finished 1, a finished download.
        VideoHistoryModel m = new VideoHistoryModel();
        m.history_id = Utility.getGUID();
        m.create_time = TIME.format(created);
        m.title = title;
        m.origin_url = origin;
        JSONArray items = new JSONArray();
        StringBuilder paths = new StringBuilder();
        String dir = Utility.getSavedDir();
        for (String name : names) {
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[bytes]);
            }
            // A comma goes only between paths: "dir/a.jpg,dir/b.mp4".
            paths.append(paths.length() > 0 ? "," : "").append(f.getAbsolutePath());
            // The type is everything after the first dot, so "post_1.mp4" gives "mp4", but
            // "a.b.jpg" would give "b.jpg".
            String type = name.substring(name.indexOf('.') + 1);
            items.put(new JSONObject().put("media_type", type).put("size", bytes).put("url", "https://cdn.test/" + name));
            m.size += bytes;
        }
        m.local_file_path = paths.toString();
        // The first file's type stands for the whole download.
        m.media_type = items.getJSONObject(0).getString("media_type");
        // One file stores its URL alone; several store the JSON array of all items.
        m.video_url = names.length > 1 ? items.toString() : "https://cdn.test/" + names[0];
        // Duration is 0 when the first type equals MEDIA_TYPE_IMAGE and 95 seconds otherwise.
        m.time = VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(m.media_type) ? 0 : 95;
        m.has_download_size = m.size;
        m.is_download_finished = 1;
        DbViewModel.sharedInstance().updateVideoHistory(m);
        return m;
    }

    /**
     * Counts saves, so each save through the shorter overload gets a later time than the one
     * before.
     */
    private static int saves;

    /** As above, made in the last minutes, each one newer than the one saved before it. */
    private static VideoHistoryModel saved(String title, String origin, String... names) throws Exception {
        // Save 0 is made 600000 ms before now and each next save 10000 ms later, all at 1000 bytes
        // a file.
        return saved(title, origin, new Date(System.currentTimeMillis() - 600_000 + 10_000 * saves++), 1000, names);
    }

    /** The app from its launcher, with the History tab selected. */
    private static MainActivity historyTab() throws Exception {
        // Starts from the launcher through to MainActivity, selects the tab labelled "History" and
        // lets it load.
        MainActivity main = (MainActivity) AppHost.launchToMain();
        AppHost.tab(main, "History");
        AppHost.idle(300);
        return main;
    }

    private static View row(DownloadFragment list, int position) throws Exception {
        // The idle lets the RecyclerView lay out first; findViewHolderForAdapterPosition gives
        // null for a position that is not laid out, and itemView would then throw.
        AppHost.idle(100);
        return list.lv_videos.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's "more" menu and returns its view. */
    private static View menu(DownloadFragment list, int position) throws Exception {
        // Clicks the row's "more" icon and returns the view of the adapter's menu; each call opens
        // it anew.
        row(list, position).findViewById(R.id.img_more).performClick();
        AppHost.idle(0);
        return list.mAdapterVideoHistrory.mMenuMore.mView;
    }

    private static int rows(String where, String arg) {
        // Counts td_video_history rows matching the where clause, with arg bound to its one "?".
        return DbViewModel.sharedInstance().getSingleIntValue("select count(*) from td_video_history where " + where,
                new Object[]{arg});
    }

    private static String string(int id) {
        // Resolves a string resource against the running application.
        return AppHost.app().getString(id);
    }

    private static void installInstagram() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.instagram.android";
        // Registers the package with Robolectric's package manager, so the app's lookups find it
        // installed.
        shadowOf(AppHost.app().getPackageManager()).installPackage(pi);
    }

    /** The intent in the chooser the activity started. */
    private static Intent chosen(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // one; the chooser's action is checked before the wrapped intent is returned.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void pin(PrivateFolderActivity screen, String digits) throws Exception {
        // Setting the digits is the whole entry, with no confirm click; the 200 ms idle lets the
        // screen act on the change.
        screen.et_input.setText(digits);
        AppHost.idle(200);
    }
}
