/*
 * Static helpers that show the app's dialogs, tips and ads from any screen. Most of them build a
 * dialog or popup object and call its showDialogView. showFullAdsAndNav places an interstitial ad
 * between two callbacks using short Handler delays. showRateUs reads and writes counters through
 * DbViewModel, so the rate dialog appears at most once per download count. Static fields hold the
 * latest progress and disclaimer dialogs.
 */
package com.belraria.videodownloader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.util.ArrayList;

public class ViewUtils {

    /**
     * onAdsBefore runs before an ad would show and onAdsAfter after it; both still run, in that
     * order, when no ad is shown.
     */
    public interface IOnAdsBeforeCallback{
        void onAdsBefore();
        void onAdsAfter();
    }

    /**
     * A null context falls back to the application context. When the package is not installed, the
     * no_install_ins message is reused with the app name in it replaced.
     */
    public static void openFacebook(Context act)
    {
        if (act == null)
        {
            act = MyApplication.getContext();
        }
        if (Utility.isInstallSomeApp(act, "com.facebook.katana")) {
            // Any exception from getting the launch intent or starting the activity is printed and
            // swallowed.
            try {
                Intent facebookIntent = act.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                act.startActivity(facebookIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Utility.toastMakeError(act, StringUtils.getRsString(act, "no_install_ins").replace("Instagram", "Facebook"));
        }
    }

    public static void showCopiedToClipboard(Context act)
    {
        final DialogCopiedTip dlg = new DialogCopiedTip(act);
        dlg.showDialogView();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread. The tip is dismissed after 3000 ms, and an
        // exception from that dismiss is printed rather than thrown.
        final Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dlg.dismiss();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Shows the dialog for the item and returns it, so the caller keeps a handle to it.
     */
    public static DialogAds showDialogAds(Context act, VideoHistoryModel videoHistoryModel)
    {
        DialogAds adsDlg = new DialogAds(act);
        adsDlg.showDialogView(videoHistoryModel);
        return adsDlg;
    }

    /**
     * These hold only the most recent dialogs. Each showDisclaimer call overwrites mDlg; each
     * dialog's button closes that dialog.
     */
    public static ProgressDlg mProgDlg;
    public static Dialog mDlg;

    public static void showDisclaimer(Context ctx)
    {
        // Neither the back key nor a tap outside closes this dialog; only the got-it button does.
        mDlg =  new Dialog(ctx, R.style.style_win_dialog_theme);
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_view_disclaimer, null);
        mDlg.setCanceledOnTouchOutside(false);
        mDlg.setCancelable(false);
        mDlg.setContentView(contentView);
        mDlg.show();

        Button btnGotIt = contentView.findViewById(R.id.btn_got_it);
        final Dialog dlg = mDlg;
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    public static void showDownloadTips(Context act)
    {
        DialogDownloadTips videoDownloadTips = new DialogDownloadTips(act);
        videoDownloadTips.showDialogView();
    }

    public static void showFbDownload(Context act, View anchorView, ArrayList<VideoHistoryModel> list)
    {
        PopupFbDownloadList popupFbDownload = new PopupFbDownloadList(act);
        popupFbDownload.showDialogView(anchorView, list);
    }

    public static void showHowToDownload(boolean isIns, FragmentManager fm, DialogHowDownload.IOnDismissCallback onDismissCallback)
    {
        DialogHowDownload dlg = new DialogHowDownload(isIns, onDismissCallback);
        // The dialog is added to fm under the tag HOWDOWNLOAD.
        dlg.show(fm, "HOWDOWNLOAD");
    }

    // show a full-screen ad if one is loaded, then run the callbacks
    public static void showFullAdsAndNav(final Context act, boolean showFullAds, final IOnAdsBeforeCallback onAdsBeforeCallback)
    {
        // With an ad loaded, onAdsBefore runs at once, the ad is shown 10 ms later and onAdsAfter
        // runs 50 ms after that, all through Handlers on the calling thread. Otherwise both
        // callbacks run immediately. A null callback skips only the callbacks, not the ad.
        if(showFullAds && GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
            if (onAdsBeforeCallback != null) {
                onAdsBeforeCallback.onAdsBefore();
            }
            final Handler han = new Handler();
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoogleAdsUtils.getInstance().showFullAds();
                    final Handler han1 = new Handler();
                    han1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (onAdsBeforeCallback != null) {
                                onAdsBeforeCallback.onAdsAfter();
                            }
                        }
                    }, 50);
                }
            }, 10);
        }
        else {
            if (onAdsBeforeCallback != null) {
                onAdsBeforeCallback.onAdsBefore();
                onAdsBeforeCallback.onAdsAfter();
            }
        }
    }

    /**
     * Returns true only when it shows the dialog; once five stars has been clicked it never shows
     * the dialog again.
     */
    public static boolean showRateUs(final Context context) {
        if (SpUtils.isFiveStarClicked()){
            return false;
        }
        int time = DbViewModel.sharedInstance().getIntParamValue(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES);
        // The check passes for counts 1, 4, 7, 10 and so on. For 0, (0 - 1) % 3 is -1 in Java, so
        // it fails. The context must also be an Activity.
        if((time == 1 || (time -1) % 3 == 0) && context instanceof Activity){

            int rateShowRecordTime = DbViewModel.sharedInstance().getIntParamValue(DbViewModel.PN_SHOW_DOWNLOAD_SUCCESS_RATE_TIMES);
            // Saving the count as PN_SHOW_DOWNLOAD_SUCCESS_RATE_TIMES stops a second call at the
            // same count, for example two calls at 4, from showing the dialog twice. A finishing
            // Activity gets no dialog.
            if (!((Activity) context).isFinishing() && rateShowRecordTime != time) {
                DialogRateUs rateUs = new DialogRateUs(context);
                rateUs.showDialogView();
                DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_HAS_SHOW_RATE_US, DbViewModel.PV_YES);
                DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_SHOW_DOWNLOAD_SUCCESS_RATE_TIMES, String.valueOf(time));
                return true;
            }
        }

        return false;
    }
}
