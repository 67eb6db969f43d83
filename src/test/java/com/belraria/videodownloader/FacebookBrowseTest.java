/*
 * Exercises the in-app Facebook browse tab under Robolectric with the German locale: a link that
 * needs a login, feed videos and photos tapped in the page, story downloads, the Facebook app
 * shortcut and the two Facebook screens. Each test starts the app through AppHost, and tearDown
 * calls AppHost.endProcess afterwards. The WebView runs no script, so the tests call the
 * registered JavaScript interfaces by reflection through bridge and call the WebViewClient
 * callbacks from the shadow directly. After each step they idle the main looper so that posted
 * work has run before the asserts.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.activity.FbPrivateVideoActivity;
import com.belraria.videodownloader.activity.FbStoryActivity;
import com.belraria.videodownloader.fragment.FacebookFragment;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import sitestandin.SiteStandIn;

/**
 * Browsing Facebook in the app. The user speaks German: in package1 the Browse tab is left
 * out only for English-speaking new users. A WebView runs no script here, so the tests call the
 * page's bridges as the injected scripts would, and play the engine's page callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class FacebookBrowseTest {
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /** A link that needs a login opens in the browse tab; after logging in there it is checked again. */
    @Test
    public void linkNeedingLoginOpensInBrowserAndIsRecheckedAfterLogin() throws Exception {
        // Registers video 4242 with SD and HD files of 2048 bytes each and the last flag set to
        // true, the same flag FetchersTest pairs with a Facebook login cookie.
        AppHost.sites().registerFacebookVideo("4242", "Clip", AppHost.mediaFile("sd.mp4", 2048), AppHost.mediaFile("hd.mp4", 2048), true);
        MainActivity main = (MainActivity) AppHost.launchToMain();
        ViewPager pager = main.findViewById(R.id.vp_pager);
        // Three pager pages means the Browse tab exists, and the next checks expect it at index 1.
        assertEquals(3, pager.getAdapter().getCount());

        AppHost.tab(main, "Browse");
        FacebookFragment fb = main.mFragmentFacebook;
        WebView web = fb.web;
        assertEquals(1, pager.getCurrentItem());
        // Opening the tab loads the mobile home page before any link has been checked.
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fb.ll_facebook_guider.getVisibility());
        // The guider overlay must be hidden by its own button; the login-tips checks below run
        // with it gone.
        fb.btn_browse_facebook.performClick();
        assertEquals(View.GONE, fb.ll_facebook_guider.getVisibility());

        AppHost.tab(main, "Home");
        String link = "https://www.facebook.com/watch/?v=4242";
        AppHost.pasteAndDownload(main, link);
        // The check finds a login wall: the link goes to the browse page (rebuilt for download type 2).
        assertTrue(AppHost.idleUntil(() -> link.equals(shadowOf(main.mFragmentFacebook.web).getLastLoadedUrl()), 20000));
        // fb and web are read again because the earlier references may belong to the fragment from
        // before the rebuild.
        fb = main.mFragmentFacebook;
        web = fb.web;
        assertEquals(1, pager.getCurrentItem());
        // Idles 1100 ms so that any delayed showing of the login tips has run before visibility is
        // asserted.
        AppHost.idle(1100);
        assertEquals(View.VISIBLE, fb.tv_login_tips.getVisibility());

        // The user logs in in the page: the engine stores the session cookie and reloads the link.
        CookieManager.getInstance().setCookie("https://m.facebook.com/", "c_user=1000");
        // Only the page-start callback is played here; it must hide the tips and copy the loaded
        // link into the Home URL box.
        shadowOf(web).getWebViewClient().onPageStarted(web, link, null);
        assertEquals(View.GONE, fb.tv_login_tips.getVisibility());
        assertEquals(link, main.et_fb_url.getText().toString());
        // With the cookie now stored, the page-finished callback for the same link is what starts
        // the recheck.
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        // No log line may contain the session cookie value, so the recheck must never print the
        // cookie it reads.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("c_user=1000"));
        assertTrue(AppHost.idleUntil(() -> AppHost.popup() != null, 10000));
        ListView rows = AppHost.popup().getContentView().findViewById(R.id.lv_items);
        assertEquals(2, rows.getAdapter().getCount());
        // The recheck lists HD before SD, so row 0 is "hd".
        assertEquals("hd", ((VideoHistoryModel) rows.getAdapter().getItem(0)).quality);

        // The bar's controls drive the page.
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/a");
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/b");
        fb.ll_back.performClick();
        assertEquals("https://m.facebook.com/a", web.getUrl());
        fb.ll_forward.performClick();
        assertEquals("https://m.facebook.com/b", web.getUrl());
        fb.ll_refresh.performClick();
        // Refresh must reload the current page exactly once rather than load a new URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        fb.ll_home.performClick();
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
    }

    /** A tapped feed video offers its qualities; a row downloads, "watch" plays; unreadable info is fetched by id. */
    @Test
    public void tappedVideoOffersQualitiesToDownloadOrWatch() throws Exception {
        // The last flag is false here, so fetching this video by id later needs no login.
        AppHost.sites().registerFacebookVideo("777", "Feed clip", AppHost.mediaFile("sd.mp4", 2048), AppHost.mediaFile("hd.mp4", 2048), false);
        MainActivity main = browseTab();
        WebView web = main.mFragmentFacebook.web;
        // src is built on the FB_CDN host so that the later check on fetched URLs can match that
        // host.
        String src = "https://" + SiteStandIn.FB_CDN + "/v/feed.mp4";
        // The store JSON carries the fields processVideo reads from the page; it is URL-encoded
        // with encode before it is passed.
        String store = "{\"src\":\"" + src + "\",\"videoID\":\"777\",\"width\":1280,\"height\":720,"
                + "\"videoURL\":\"https://www.facebook.com/x/videos/777/\"}";

        // Every resource load injects jQuery and the page script.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://m.facebook.com/x.js");
        // Any loaded resource makes the client evaluate script, and that script must contain the
        // processVideo call the page uses.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("FBDownloader.processVideo(src, id"));

        // Passes the source, the id and the encoded store JSON as the injected script would, with
        // an empty fourth argument.
        bridge(web, "FBDownloader", "processVideo", src, "777", encode(store), "");
        ListView rows = AppHost.popup().getContentView().findViewById(R.id.lv_items);
        // The adapter builds each row view fresh; the order is HD at 0, SD at 1, audio at 2 and
        // the watch row at 3.
        View hd = row(rows, 0), sd = row(rows, 1), watch = row(rows, 3);
        assertEquals("HD video", ((TextView) hd.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("audio", ((VideoHistoryModel) rows.getAdapter().getItem(2)).quality);
        // A click on the SD row's container must leave the popup showing, unlike the HD click
        // further down.
        sd.findViewById(R.id.ll_container).performClick();
        assertTrue(AppHost.popup().isShowing());
        // The watch row must start SimpleVideoPlayerActivity with the tapped source in the "url"
        // extra.
        watch.findViewById(R.id.ll_container_watch).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("com.belraria.videodownloader.activity.simpleplayer.SimpleVideoPlayerActivity", play.getComponent().getClassName());
        assertEquals(src, play.getStringExtra("url"));
        // HD closes the popup and broadcasts ACTION_START_DOWNLOAD_FB; the item reaches the
        // download fragment once the looper has idled.
        hd.findViewById(R.id.ll_container).performClick();
        assertFalse(AppHost.popup().isShowing());
        assertNotNull(sent("ACTION_START_DOWNLOAD_FB"));
        AppHost.idle(100);
        VideoHistoryModel handed = main.getDownloadFragment().mArrayDatas.get(0);
        assertEquals(src, handed.video_url);
        assertEquals("hd", handed.quality);

        // No readable info (as the script sends for a video without a source): fetched by id.
        bridge(web, "FBDownloader", "processVideo", "", "777", "", "");
        // The fetch by id is asynchronous, so this waits up to 10000 ms for a popup to show again.
        assertTrue(AppHost.idleUntil(() -> AppHost.popup().isShowing(), 10000));
        rows = AppHost.popup().getContentView().findViewById(R.id.lv_items);
        // The id fetch gives two rows, one for each of the two files registered for video 777.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(((VideoHistoryModel) rows.getAdapter().getItem(0)).video_url.contains(SiteStandIn.FB_CDN));
        AppHost.popup().dismiss();
        // A video the site does not know: the progress closes, nothing is offered.
        bridge(web, "FBDownloader", "processVideo", "", "404", "", "");
        // The progress dialog must already show when bridge returns, before the fetch for id 404
        // has answered.
        assertTrue(main.mFragmentFacebook.mProgressDlg.progressDialog.isShowing());
        assertTrue(AppHost.idleUntil(() -> !main.mFragmentFacebook.mProgressDlg.progressDialog.isShowing(), 10000));
        assertFalse(AppHost.popup().isShowing());
    }

    /** A tapped photo, long-pressed, offers copy link, download and share. */
    @Test
    public void longPressedPhotoCopiesDownloadsOrSharesIt() throws Exception {
        MainActivity main = browseTab();
        FacebookFragment fb = main.mFragmentFacebook;
        WebView web = fb.web;
        // The image URL that the copy, download and share actions below must each carry.
        String img = "https://scontent.xx.fbcdn.net/p.jpg";
        // The page HTML holds a profile picture and the name Ann in the msg div; the download
        // below must take user_name from it.
        String page = "<div class=\"MPhotoUpperContent\"><i class=\"img _1-yc profpic\" role=\"img\" "
                + "style=\"background-image: url('https://scontent.xx.fbcdn.net/u.jpg')\"></i><div class=\"msg\">Ann</div></div>";
        // The tapped element keeps the image URL in the imgsrc field of its data-store JSON.
        String photo = "<i data-store='{\"imgsrc\":\"" + img + "\"}'></i>";
        // Nothing to offer: a long-press on a link, or on a photo whose HTML holds no image.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://m.facebook.com/x"));
        // The hit test reports a link anchor, so even a readable tapped photo must give no menu.
        bridge(web, "imagelistener", "openImage", photo);
        assertNull(contextMenu(web));
        // Here the hit type is UNKNOWN_TYPE and the data-store has no imgsrc, so there is still no
        // menu.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        bridge(web, "imagelistener", "openImage", "<i data-store='{\"x\":1}'></i>");
        assertNull(contextMenu(web));

        // Menu item 0 copies the image URL to the clipboard and shows the "Link copied" toast.
        longPressPhoto(web, page, photo, 0);
        assertEquals(img, AppHost.clipText());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // Menu item 1 hands the photo to the download fragment; the 200 ms idle lets it arrive
        // there.
        longPressPhoto(web, page, photo, 1);
        AppHost.idle(200);
        VideoHistoryModel handed = main.getDownloadFragment().mArrayDatas.get(0);
        assertEquals(img, handed.video_url);
        assertEquals("Ann", handed.user_name);

        // Menu item 2 starts a chooser whose inner intent carries the image URL as EXTRA_TEXT.
        longPressPhoto(web, page, photo, 2);
        AppHost.idle(200);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(img, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** In a story the download button reads the media on screen; an empty answer shows the tips. */
    @Test
    public void storyMediaIsDownloadedOrTipsShown() throws Exception {
        MainActivity main = browseTab();
        FacebookFragment fb = main.mFragmentFacebook;
        WebView web = fb.web;
        // Before any story request has been seen, the download button only shows a dialog.
        fb.ll_download_container.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Intercepting a stories/view_tray request is what makes the next download click evaluate
        // the story script instead of showing the dialog.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://m.facebook.com/stories/view_tray/?id=1"));
        fb.ll_download_container.performClick();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("FBStory.getStoryUrl(url)"));
        String story = "https://" + SiteStandIn.FB_CDN + "/s.mp4";
        // A non-empty answer from getStoryUrl is broadcast for download as an MP4 titled fb_story_
        // followed by 14 digits.
        bridge(web, "FBStory", "getStoryUrl", story);
        VideoHistoryModel item = (VideoHistoryModel) sent("ACTION_START_DOWNLOAD_FB").getSerializableExtra("videoInfo");
        assertEquals(story, item.video_url);
        assertEquals(VideoHistoryModel.MEDIA_TYPE_MP4, item.media_type);
        assertTrue(item.title.matches("fb_story_\\d{14}"));

        // An empty answer shows the tips dialog again instead of starting a download.
        bridge(web, "FBStory", "getStoryUrl", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The Facebook icon opens the app or says it is missing; the two Facebook screens open their page. */
    @Test
    public void facebookAppAndFacebookScreens() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        // With no com.facebook.katana package installed, the icon only shows a toast.
        main.img_nav_ins.performClick();
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());
        // Once a launcher entry exists for the package, the same click starts an activity in that
        // package.
        installFacebook(main);
        main.img_nav_ins.performClick();
        assertEquals("com.facebook.katana", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        String url = "https://m.facebook.com/stories/5/";
        // Each Facebook screen loads its "url" extra; FbStoryActivity uses the view R.id.webview
        // and FbPrivateVideoActivity uses R.id.web.
        Activity story = AppHost.start(new Intent(main, FbStoryActivity.class).putExtra("url", url));
        assertEquals(url, shadowOf((WebView) story.findViewById(R.id.webview)).getLastLoadedUrl());
        String video = "https://www.facebook.com/x/videos/6/";
        Activity priv = AppHost.start(new Intent(main, FbPrivateVideoActivity.class).putExtra("url", video));
        assertEquals(video, shadowOf((WebView) priv.findViewById(R.id.web)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private static MainActivity browseTab() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        AppHost.tab(main, "Browse");
        return main;
    }

    private static String encode(String s) throws Exception {
        // URLEncoder writes a space as '+' and a literal '+' as %2B, so the replace changes only
        // spaces; for example "a b+c" becomes a%20b%2Bc.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Calls a JavaScript interface method as the page's script would. */
    private static void bridge(WebView web, String name, String method, String... args) throws Exception {
        // The object registered under this name with addJavascriptInterface, as seen by the
        // shadow.
        Object o = shadowOf(web).getJavascriptInterface(name);
        // getMethods lists public and inherited methods, and every method with this name is
        // invoked; an overload with a different parameter count would throw
        // IllegalArgumentException.
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets invoke reach a public method whose declaring class is not public, such as
                // an anonymous or inner class.
                m.setAccessible(true);
                m.invoke(o, (Object[]) args);
            }
        }
        // Runs the tasks the bridge method posted to the main looper, so the asserts that follow
        // see their effects.
        AppHost.idle(0);
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new view bound to position i, so clicks act
        // on that row's listeners.
        return list.getAdapter().getView(i, null, list);
    }

    /** The last broadcast sent with this action, or null. */
    private static Intent sent(String action) {
        // Each match overwrites found, so the last broadcast with the action wins, and null stays
        // if none matched.
        Intent found = null;
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /** Touches the photo (the page script hands its HTML over), long-presses it and picks menu item {@code item}. */
    private static void longPressPhoto(WebView web, String page, String tapped, int item) throws Exception {
        // openImage must come first so that the tapped element is known when showSource hands over
        // the page HTML, wrapped in html and body tags.
        bridge(web, "imagelistener", "openImage", tapped);
        bridge(web, "FBDownloadSource", "showSource", "<html><body>" + page + "</body></html>");
        AlertDialog menu = contextMenu(web);
        assertNotNull(menu);
        // A photo menu always has exactly three items: copy link, download and share.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(item);
    }

    private static AlertDialog contextMenu(WebView web) throws Exception {
        // Clearing the recorded dialogs first makes a null result mean that this long press showed
        // no dialog.
        ShadowDialog.reset();
        web.showContextMenu();
        AppHost.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static WebResourceRequest request(String url) {
        // A minimal GET request; only its URL matters to the interception checks, and it is not
        // for the main frame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static void installFacebook(Context ctx) {
        // Registers an activity for the package with a MAIN and LAUNCHER filter, so the package
        // manager can resolve a launch intent for it.
        ComponentName c = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, launcher);
    }
}
