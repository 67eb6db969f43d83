/*
 * Covers the first-run guide dialog and the how-to pages, the rate prompt and feedback, the
 * settings switches, the back key and exit dialog, the ad loader's counters and ranking,
 * cold-start analytics and the failed-link table. Each test launches the app through AppHost, and
 * tearDown calls AppHost.endProcess afterwards. Analytics are checked by counting the
 * FirebaseAnalytics log lines that begin with "logEvent " and the event name. Stored state is read
 * back through DbViewModel queries and SpUtils.
 */
package com.belraria.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.belraria.videodownloader.activity.HowDownloadActivity;
import com.belraria.videodownloader.activity.SettingActivity;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Guides, rating and feedback, settings, exit, the no-ad paths, analytics and failed-link rows. */
@RunWith(RobolectricTestRunner.class)
public class GuideRateSettingsAdsTest {
    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void firstRunGuideDialogThenHowToDownloadPages() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        // The guide is found by its fragment tag HOWDOWNLOAD: the first Next turns its button into
        // confirm, and the second closes it, leaving getDialog null.
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HOWDOWNLOAD");
        Button next = guide.getDialog().findViewById(R.id.btn_next);
        next.performClick();
        AppHost.idle(300);
        assertEquals(main.getString(R.string.confirm), next.getText().toString());
        next.performClick();
        AppHost.idle(100);
        assertNull(guide.getDialog());

        main.mFragmentUrl.getView().findViewById(R.id.tv_how_to_download).performClick();
        // The how-to page has three indicator dots; two Next clicks reach page 3, and a third
        // finishes it without starting anything else.
        HowDownloadActivity how = (HowDownloadActivity) AppHost.follow(main);
        assertEquals(3, how.circle_indicator.getChildCount());
        how.btn_next.performClick();
        how.btn_next.performClick();
        AppHost.idle(300);
        assertEquals(main.getString(R.string.download_method_0) + " 3", how.tv_download_method.getText().toString());
        assertEquals(main.getString(R.string.confirm), how.btn_next.getText().toString());
        how.btn_next.performClick();
        assertTrue(how.isFinishing());
        assertNull(shadowOf(how).getNextStartedActivity());

        main.mFragmentUrl.getView().findViewById(R.id.btn_paste).performClick();
        assertEquals(View.VISIBLE, main.mFragmentUrl.getView().findViewById(R.id.ll_how_to_use).getVisibility());
    }

    @Test
    public void fiveStarsOpenTheStoreAndEndTheRatingPrompts() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        DbViewModel db = DbViewModel.sharedInstance();
        // At 4 successful downloads the first call shows the prompt and returns true, a second
        // call at 4 returns false, and so does a call at 5.
        db.updateSystemParam(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES, "4");
        assertTrue(ViewUtils.showRateUs(main));
        assertFalse(ViewUtils.showRateUs(main));
        db.updateSystemParam(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES, "5");
        assertFalse(ViewUtils.showRateUs(main));
        ShadowDialog.getLatestDialog().dismiss();

        // Star index 4 is the fifth child of the rating row; it opens the store page for this
        // package and closes the dialog, and a later count of 7 gives no prompt.
        rateFromMenu(main, 4);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        db.updateSystemParam(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES, "7");
        assertFalse(ViewUtils.showRateUs(main));
    }

    @Test
    public void lowRatingOpensFeedbackWhoseSendThanksTheUser() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        // Star index 2 closes the rating dialog and opens feedback in its place.
        Dialog rate = rateFromMenu(main, 2);
        assertFalse(rate.isShowing());
        Dialog feedback = ShadowDialog.getLatestDialog();
        // Sending empty feedback only shows the empty-feedback toast and keeps the dialog open.
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("Stories fail to load");
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(main.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isShowing());
        // A send with text thanks the user and closes the dialog without starting any activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsSwitchesAreStoredAndShownAgain() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        main.findViewById(R.id.img_set).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The settings intent is started twice from the same Intent, so the second page shows the
        // values the first one stored.
        SettingActivity settings = (SettingActivity) AppHost.start(open);
        Switch clip = settings.findViewById(R.id.sw_mon_clipboard), sound = settings.findViewById(R.id.sw_notify_sound);
        assertTrue(clip.isChecked() && sound.isChecked());
        clip.performClick();
        sound.performClick();
        assertFalse(SpUtils.getIsMonClipboard());
        assertFalse(SpUtils.getDownloadNotifySound());
        settings = (SettingActivity) AppHost.start(open);
        assertFalse(((Switch) settings.findViewById(R.id.sw_mon_clipboard)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.sw_notify_sound)).isChecked());
        // The saved-path line shows the stored PN_VIDEO_SAVED_PATH value.
        assertEquals(DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_VIDEO_SAVED_PATH),
                ((TextView) settings.findViewById(R.id.tv_setting_saved_path)).getText().toString());
        // Turning the device keeps one settings page.
        settings.recreate();
        AppHost.idle(100);
        assertEquals(1, ((SettingActivity) GlobalSetting.activityCurrent).fl_container.getChildCount());
    }

    @Test
    public void backGoesToFirstPageThenExitDialogWithAnAdElseFinishes() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        ViewPager pager = main.findViewById(R.id.vp_pager);
        // From page 1, back returns to page 0 without finishing the activity.
        pager.setCurrentItem(1);
        back(main);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());

        GoogleAdsUtils ads = GoogleAdsUtils.getInstance();
        // With an exit ad queued, back shows the exit popup with that ad's headline; a second back
        // closes it and sends a HOME intent instead of finishing.
        ads.mArrayUnifiedNativeAdsForExit.add(ad("Exit ad"));
        back(main);
        PopupWindow exit = AppHost.popup();
        assertTrue(exit.isShowing());
        assertEquals("Exit ad", ((TextView) exit.getContentView().findViewById(R.id.primary)).getText().toString());
        back(main);
        assertFalse(exit.isShowing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        // With no exit ad left, back finishes the activity directly.
        ads.mArrayUnifiedNativeAdsForExit.clear();
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void adRulesRanksLevelsAndRetries() throws Exception {
        // The poor-user ad level is stored before launch, so the startup ad loads already see it.
        DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_ADS_LEVEL_FULLAD, DbViewModel.PV_ADS_TYPE_USER_POOR);
        MainActivity main = (MainActivity) AppHost.launchToMain();
        AppHost.idle(500);
        GoogleAdsUtils ads = GoogleAdsUtils.getInstance();
        assertEquals(1, count("FULLADS_GET_USER_POOR"));
        assertFalse(ads.hasUnifiedNativeAds() || ads.isInterstitialAdLoaded());
        assertEquals(View.GONE, main.mFragmentUrl.getView().findViewById(R.id.my_template).getVisibility());
        // Both native retry counters end one past MAX_RETRY_TIMES, while the failure event is
        // logged MAX_RETRY_TIMES times.
        assertEquals(GoogleAdsUtils.MAX_RETRY_TIMES + 1, GoogleAdsUtils.nOriginRetryTimes);
        assertEquals(GoogleAdsUtils.MAX_RETRY_TIMES + 1, GoogleAdsUtils.mOriginRetryTimesForExit);
        assertEquals(GoogleAdsUtils.MAX_RETRY_TIMES, count("ADS_NATIVE_GET_ADS_FAILED"));
        assertEquals(1, GoogleAdsUtils.nAppOpenRetryTimes);

        assertEquals(2, GoogleAdsUtils.nRetryTimes);
        // Four loads in a row give only one START_WAIT; after one minute of looper time STOP_WAIT
        // is logged once and nRetryTimes falls from 2 to 1.
        for (int i = 0; i < 4; i++) ads.loadInterstitialAds(main, GoogleAdsUtils.mPackageConfigModel.FULL_ADS_HIGH);
        AppHost.idle(100);
        assertEquals(1, count("ADS_FULL_START_WAIT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppHost.idle(0);
        assertEquals(1, count("ADS_FULL_STOP_WAIT"));
        assertEquals(1, GoogleAdsUtils.nRetryTimes);

        NativeAd home = ad("home"), exit = ad("exit");
        ads.mArrayUnifiedNativeAds.add(home);
        // getUnifiedNativeAd(false) takes from the home list and getUnifiedNativeAd(true) from the
        // exit list.
        assertSame(home, ads.getUnifiedNativeAd(false));
        ads.mArrayUnifiedNativeAdsForExit.add(exit);
        ads.szCurrentUnifiedNativedAdUnitId = ads.szCurrentUnifiedNativeExitAdUnitId = GoogleAdsUtils.mPackageConfigModel.NATIVE_ADS_HIGH;
        assertSame(exit, ads.getUnifiedNativeAd(true));
        // Giving "top-unit" rank 0 and selecting it still returns the home ad, and nShowNativeType
        // stays 0.
        ads.dct_nativeAd_Sort.put("top-unit", 0);
        ads.szCurrentUnifiedNativedAdUnitId = "top-unit";
        assertSame(home, ads.getUnifiedNativeAd(false));
        assertEquals(0, GoogleAdsUtils.nShowNativeType);
    }

    @Test
    public void coldStartEventsReachAnalytics() throws Exception {
        AppHost.launchToMain();
        // Each listed event must be logged exactly once on a cold start; the event name is the
        // assert message.
        for (String e : new String[]{"APP_LAUNCH", "ADS_NATIVE_HOME_GET", "ADS_NATIVE_EXITAPP_GET", "ADS_FULLSCREEN_GET",
                "ENTRYAPP_SPLASH_ONCREATE", "HOME_DISPLAY"}) {
            assertEquals(e, 1, count(e));
        }
        // The failure of the FCM token request is logged under the tag "TAG".
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(i -> i.msg.contains("FCM registration token failed")));
    }

    @Test
    public void unrecognisedAndFailedLinksLeaveOneRowEach() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchToMain();
        // An unrecognised site and an Instagram profile URL, each pasted twice, must keep one
        // failure row per URL.
        String[] links = {"https://example.com/a", "https://www.instagram.com/someone/"};
        for (int round = 0; round < 2; round++) {
            for (String link : links) {
                AppHost.pasteAndDownload(main, link);
                assertTrue(AppHost.idleUntil(() -> failRows(link) == 1, 5000));
            }
        }
        assertEquals(2, count("ERROR_UNRECOGNIZED_URL"));
        assertEquals(2, count("ERROR_PRIVATE_PROFILE"));
        AppHost.idle(300);
        assertEquals(1, failRows(links[0]));
        // The two rows store different types: 2 for the first link and 1 for the second.
        assertEquals(2, DbViewModel.sharedInstance().getSingleIntValue("select type from td_resolve_fail where url=?", new Object[]{links[0]}));
        assertEquals(1, DbViewModel.sharedInstance().getSingleIntValue("select type from td_resolve_fail where url=?", new Object[]{links[1]}));
    }

    private static Dialog rateFromMenu(MainActivity main, int star) throws Exception {
        // The 400 ms idle lets the menu open before the rate entry is clicked; star is a child
        // index in ll_rate_container.
        main.findViewById(R.id.ll_menu).performClick();
        AppHost.idle(400);
        main.findViewById(R.id.ll_rate_us).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((ViewGroup) rate.findViewById(R.id.ll_rate_container)).getChildAt(star).performClick();
        return rate;
    }

    private static void back(MainActivity main) throws Exception {
        // Sends both the down and the up event of one key press, then idles so the handling has
        // run.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(100);
    }

    private static int failRows(String url) {
        return DbViewModel.sharedInstance().getSingleIntValue("select count(*) from td_resolve_fail where url=?", new Object[]{url});
    }

    private static int count(String event) {
        // The appended space makes "logEvent HOME_DISPLAY" match whether or not parameters follow,
        // while an event such as HOME_DISPLAY_X does not count as HOME_DISPLAY.
        return (int) ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(i -> (i.msg + " ").startsWith("logEvent " + event + " ")).count();
    }

    private static NativeAd ad(String headline) {
        // Only the headline varies between these ads; the body and the call to action are empty
        // strings.
        return new NativeAd() {
            @Override
            public String getHeadline() {
                return headline;
            }

            @Override
            public String getBody() {
                return "";
            }

            @Override
            public String getCallToAction() {
                return "";
            }
        };
    }
}
