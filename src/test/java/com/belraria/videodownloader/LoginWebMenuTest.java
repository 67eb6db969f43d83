/*
 * Drives the app under Robolectric from launch to the main screen, then through Instagram login, a
 * pushed web link and the side menu, checking screens, dialogs, stored settings and database rows.
 * Robolectric only records activities started for a result, so the login tests start each
 * InsLoginWebActivity with AppHost.start and hand its result back through
 * shadowOf(main).receiveResult. Login runs twice: a back press gives no cookie and a dialog asks
 * again; the second page finishes with a session cookie, which main stores before the pending
 * story download completes into the video history.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.activity.InsLoginWebActivity;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import sitestandin.SiteStandIn;

/** Instagram login, web pages, a pushed link and the side menu's items, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebMenuTest {
    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void instagramLoginKeepsCookieAndChecksPendingStoryAgain() throws Exception {
        // The user name and the key 3300 match the last two parts of the story URL below.
        AppHost.sites().registerInstagramStory("someone", "4242", Collections.singletonMap("3300", AppHost.mediaFile("story.jpg", 5)));
        String story = "https://www.instagram.com/stories/someone/3300/";
        MainActivity main = (MainActivity) AppHost.launchToMain();
        AppHost.pasteAndDownload(main, story);
        // Advances 1600 ms; the login tip popup must be showing once this wait ends.
        AppHost.idle(1600);
        PopupWindow tip = AppHost.popup();
        assertTrue(tip.isShowing());
        tip.getContentView().findViewById(R.id.tv_login).performClick();

        // The request was only recorded, so the test starts the activity itself from the recorded
        // intent.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        InsLoginWebActivity web = (InsLoginWebActivity) AppHost.start(login.intent);
        WebView view = web.mAgentWeb.getWebCreator().getWebView();
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(view).getLastLoadedUrl());
        // A finished page without a session cookie must leave the login activity open.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://www.instagram.com/accounts/login/");
        assertFalse(web.isFinishing());
        web.onBackPressed();
        // Passes back whatever result the activity set after the back press; main answers it with
        // the dialog checked next.
        shadowOf(main).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(why.isShowing());
        why.findViewById(R.id.btn_login).performClick();
        assertFalse(why.isShowing());

        // Clicking btn_login records a second start for a result, this time checked for request
        // code 256.
        login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(256, login.requestCode);
        web = (InsLoginWebActivity) AppHost.start(login.intent);
        view = web.mAgentWeb.getWebCreator().getWebView();
        // The cookie must exist before onPageFinished, since that call is what makes the activity
        // finish with it in the "cookie" extra.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=77%3Aabc");
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://www.instagram.com/");
        assertTrue(web.isFinishing());
        String cookie = shadowOf(web).getResultIntent().getStringExtra("cookie");
        assertTrue(cookie, cookie.contains("sessionid=77%3Aabc"));

        shadowOf(main).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(cookie, GlobalSetting.COOKIE_INS);
        assertEquals(cookie, SpUtils.getInsCookie(main));
        // Waits up to 20000 ms for a history row, since the story is only checked again after the
        // cookie arrives.
        assertTrue(AppHost.idleUntil(() -> DbViewModel.sharedInstance().queryLastestVideoHistory() != null, 20000));
        VideoHistoryModel got = DbViewModel.sharedInstance().queryLastestVideoHistory();
        assertEquals(story, got.origin_url);
        // The saved video URL must be on the SiteStandIn.IG_CDN host, not the story page URL.
        assertTrue(got.video_url, got.video_url.startsWith("https://" + SiteStandIn.IG_CDN + "/"));
    }

    @Test
    public void pushedNavwebOpensWebPageAfterSplash() throws Exception {
        // The launcher intent carries action "navweb" with a title and URL, as a push would.
        Intent push = AppHost.launcherIntent()
                .putExtra("action", "navweb").putExtra("title", "Hello").putExtra("url", "https://example.org/news");
        Activity main = AppHost.launchToMain(push);
        assertTrue(main instanceof MainActivity);
        // The web page is the activity main starts next; its title comes from the "title" extra.
        WebActivity web = (WebActivity) AppHost.follow(main);
        assertEquals("https://example.org/news", shadowOf(web.webview).getLastLoadedUrl());
        assertEquals("Hello", web.getTitle().toString());
        // The push data is cleared once the page has been opened.
        assertNull(GlobalSetting.pushExtraParamsModel);
    }

    @Test
    public void sideMenuOpensPrivacyPolicyAndDisclaimer() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        // The menu counts as open when its privacy item is visible.
        View menu = openMenu(main);
        assertEquals(View.VISIBLE, menu.getVisibility());
        main.findViewById(R.id.ll_privacy_policy).performClick();
        WebActivity web = (WebActivity) AppHost.follow(main);
        assertEquals("https://docs.example/privacy-policy.html", shadowOf(web.webview).getLastLoadedUrl());
        assertEquals(main.getString(R.string.menu_privacy_policy), web.getTitle().toString());

        // Each menu item is reached by opening the menu again first.
        openMenu(main);
        main.findViewById(R.id.ll_disclaimer).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.findViewById(R.id.btn_got_it).performClick();
        assertFalse(disclaimer.isShowing());
    }

    @Test
    public void sideMenuRateHowToUseAndOtherApps() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        openMenu(main);
        main.findViewById(R.id.ll_ins_videodownload).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the package id plus a URL-encoded referrer (utm_source=homeads,
        // utm_medium=menu, anid=admob).
        assertEquals("market://details?id=com.instagram.video.downloader.story.saver.photo.downloader.videodownload.photodownload"
                + "&referrer=utm_source%3Dhomeads%26utm_medium%3Dmenu%26anid%3Dadmob", store.getDataString());

        openMenu(main);
        main.findViewById(R.id.ll_rate_us).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Only the rate container is checked; dismissing the dialog keeps it from covering later
        // steps.
        assertNotNull(rate.findViewById(R.id.ll_rate_container));
        rate.dismiss();

        openMenu(main);
        // The fragment's how-to-use view is hidden first, so the VISIBLE check below proves the
        // menu item showed it again; the menu's view with this id is reached through the privacy
        // item's parent.
        main.mFragmentUrl.getView().findViewById(R.id.ll_how_to_use).setVisibility(View.GONE);
        ((View) main.findViewById(R.id.ll_privacy_policy).getParent()).findViewById(R.id.ll_how_to_use).performClick();
        AppHost.idle(300);
        assertEquals(View.VISIBLE, main.mFragmentUrl.getView().findViewById(R.id.ll_how_to_use).getVisibility());
        // The how-to-use item also leaves the pager on its first tab, item 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vp_pager)).getCurrentItem());
    }

    @Test
    public void holdingPrivacyPolicyTenSecondsFlipsDownloadType() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        openMenu(main);
        Object urlPage = main.mFragmentUrl;
        View privacy = main.findViewById(R.id.ll_privacy_policy);
        // A 9900 ms hold falls short of ten seconds, so it acts as a plain click, opening the page
        // and keeping download type 1.
        hold(privacy, 9900, MotionEvent.ACTION_UP);
        assertTrue(AppHost.follow(main) instanceof WebActivity);
        assertEquals(1, SpUtils.getDownloadType());
        AppHost.idle(1000);
        // A press the page takes over switches nothing.
        hold(privacy, 100, MotionEvent.ACTION_CANCEL);
        // Waits past ten seconds so anything the cancelled press set going would have run by now.
        AppHost.idle(10000);
        assertEquals(1, SpUtils.getDownloadType());
        openMenu(main);
        // 10100 ms passes the ten seconds: the type flips from 1 to 2, the URL fragment is
        // rebuilt, and no page opens.
        hold(privacy, 10100, MotionEvent.ACTION_UP);
        assertEquals(2, SpUtils.getDownloadType());
        assertNotSame(urlPage, main.mFragmentUrl);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Both events share one down time so they form a single gesture; the end event's time is read
     * after the wait, so it lies ms after the down.
     */
    private static void hold(View v, long ms, int endAction) throws Exception {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.idle(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), endAction, 5, 5, 0));
        // A further 100 ms lets work posted by the end event run before the caller checks results.
        AppHost.idle(100);
    }

    /**
     * Returns the privacy item so callers can check the menu is visible or press that item.
     */
    private static View openMenu(MainActivity main) throws Exception {
        main.findViewById(R.id.ll_menu).performClick();
        // Gives the menu 400 ms to open before its items are clicked.
        AppHost.idle(400);
        return main.findViewById(R.id.ll_privacy_policy);
    }
}
