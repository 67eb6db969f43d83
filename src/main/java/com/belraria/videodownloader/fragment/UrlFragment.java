/*
 * Runs the paste-and-analyse screen of a video downloader. A URL reaches the text field from the
 * clipboard, a share hand-off or the last saved value, and checkUrl validates it, rejects repeats
 * and routes it to the Instagram stories scraper, straight to the stories API, or to a rewritten
 * generic fetch. Every route ends in the three-argument fetchVideo, whose callback either opens
 * the download flow through MainActivity or maps error codes to toasts, a private-post dialog,
 * retries or a browser hand-off. szChkingUrl is the shared in-flight guard. Below the field, a
 * one-item list shows the latest history entry from the last thirty minutes, swapped with a how-to
 * panel or a native ad.
 */
package com.belraria.videodownloader.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.HowDownloadActivity;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.nativetemplates.NativeTemplateStyle;
import com.belraria.videodownloader.nativetemplates.TemplateView;
import com.belraria.videodownloader.utils.FetchVideoUtils;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.view.DialogDownload;
import com.belraria.videodownloader.view.DialogFbTip;
import com.belraria.videodownloader.view.DialogLoginInsTip;
import com.belraria.videodownloader.view.DialogWhyLoginIns;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.viewmodel.DataViewModel;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ContentView(R.layout.fragment_url)
public class UrlFragment extends BaseFragment {
    public final String TAG = "UrlFragment";

    @ViewInject(R.id.et_url)
    public EditText et_url;

    @ViewInject(R.id.my_template)
    public TemplateView template;

    @ViewInject(R.id.btn_paste)
    public Button btn_paste;

    @ViewInject(R.id.btn_download)
    public Button btn_download;

    @ViewInject(R.id.btn_open_ins)
    public Button btn_open_ins;

    @ViewInject(R.id.rv_lastest)
    public RecyclerView rv_lastest;

    @ViewInject(R.id.ll_item_container)
    public LinearLayout ll_item_container;

    @ViewInject(R.id.ll_how_to_use)
    public LinearLayout ll_how_to_use;

    @ViewInject(R.id.tv_how_to_download)
    public TextView tv_how_to_download;

    @ViewInject(R.id.tv_saved_path)
    public TextView tv_saved_path;

    @ViewInject(R.id.ll_web_container)
    public LinearLayout ll_web_container;

    @ViewInject(R.id.ll_download_container)
    public LinearLayout ll_download_container;

    @ViewInject(R.id.tv_paste)
    public TextView tv_paste;

    public DialogFbTip mDialogFbTip;
    /**
     * URL currently being analysed, or empty when idle. checkUrl ignores a resubmission of the
     * same value, and both urlFromShared overloads refuse to touch the field while it is
     * non-empty. It is cleared on success, on the 0/405/406/408 failure branches, and by the
     * dismiss listener installed in checkUrl.
     */
    public String szChkingUrl = "";
    /**
     * Checked and dismissed here but never assigned in this class; showDownloadDialog closes a
     * visible one before routing a single item.
     */
    public DialogDownload mDialogDownload;

    /**
     * Backing list for the recent-item RecyclerView, holding zero or one model:
     * initLastestItemView adds at most one, refreshLastestItemView clears before adding, and
     * removeLastestItemView only clears.
     */
    public ArrayList<VideoHistoryModel> mArrayDatas;
    /**
     * Receives mDownloadFragment when it is built in initLastestItemView, so setDownloadFragment
     * must be called before initData for the adapter to see it.
     */
    public DownloadFragment.VideoHistoryAdapter mAdapterVideoHistory;
    public DownloadFragment mDownloadFragment;

    public boolean bIsRetrying;
    /**
     * URL handed over from a share. It is set to null only after urlFromShared actually starts a
     * check. A share that was skipped because it matched the field stays here, so a later
     * toAnalysisUrl(true) can still force it.
     */
    public String propertySharedUrl;

    /**
     * Registered in initControl and unregistered in onDestroy; the two calls must stay paired or
     * the receiver leaks or the unregister throws. One action closes the progress dialog, the
     * other re-runs checkUrl on whatever the field holds.
     */
    public BroadcastReceiver mBrocastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CLOSE_INDICATOR".equals(intent.getAction())) {
                mProgressDlg.closeProgressDlg();
            } else if ("ACTION_CHECKING_URL".equals(intent.getAction())) {
                checkUrl();
            }
        }
    };

    /**
     * Package-2 builds label this tab with the home string; all other builds use the download
     * string.
     */
    @Override
    public String getTitle() {
        if (PackageConfigUtils.isPackage2()) {
            return MyApplication.getContext().getResources().getString(R.string.home);
        }
        return MyApplication.getContext().getResources().getString(R.string.download);
    }

    @Override
    public View setView(LayoutInflater layoutInflater) {
        return x.view().inject(this, layoutInflater, null);
    }

    /**
     * Order matters: the last checked URL is restored into the field first, so urlFromShared can
     * compare a shared URL against it and skip re-analysing the same link.
     */
    @Override
    public void initData(View view) {
        et_url.setText(DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_AUTO_CHECKED_LAST_URL));
        urlFromShared(propertySharedUrl);
        initLastestItemView();
    }

    /**
     * Builds the recent-item list from the single newest history row. That row is shown only if
     * its create_time parses with the pattern below and is under 30 minutes old.
     */
    private void initLastestItemView()
    {
        mArrayDatas = new ArrayList<>();
        VideoHistoryModel videoHistoryModel = DbViewModel.sharedInstance().queryLastestVideoHistory();
        if (null != videoHistoryModel ) {
            // 只显示 近三十分钟内解析的任务
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Parsed in the device's default time zone; an unparsable create_time is only
                // logged and leaves the list empty.
                Date parseTime = simpleDateFormat.parse(videoHistoryModel.create_time);
                long diff = (new Date()).getTime() - parseTime.getTime();
                // 1000 * 60 * 30 = 1,800,000 ms. A row created 10 minutes ago gives a diff of
                // about 600,000 and is shown. A timestamp in the future gives a negative diff and
                // is shown too.
                if (diff < 1000 * 60 * 30 )
                    mArrayDatas.add(videoHistoryModel);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        mAdapterVideoHistory = new DownloadFragment.VideoHistoryAdapter(mCtx, mArrayDatas, view, true, this.mDownloadFragment);
        LinearLayoutManager manager = new LinearLayoutManager(mCtx);
        rv_lastest.setLayoutManager(manager);
        rv_lastest.setAdapter(mAdapterVideoHistory);
        // Applied after the adapter is set, so the how-to panel or the item container matches the
        // 0 or 1 entries just loaded.
        setItemVisibile();
    }

    /**
     * Wires the buttons and registers the broadcast receiver. Optional views are checked for null
     * first, so layouts that omit them still bind.
     */
    @Override
    public void initControl(View view) {
        if (null != btn_open_ins) {
            btn_open_ins.setOnClickListener(v -> ViewUtils.openFacebook(mCtx));
        }

        // Despite its name, this button does not read the clipboard. It stores the how-to-use flag
        // and reveals the how-to panel with an animation.
        btn_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpUtils.setIsShowHowToUse(mCtx, true);
                showHowToUse(true);
            }
        });
        // The emptiness check looks at the field, but the actual text then comes from the
        // clipboard, which overwrites whatever was typed before checkUrl runs. With an empty
        // clipboard, only a toast appears and nothing is checked.
        btn_download.setOnClickListener(v->{
            // check 下
            if (TextUtils.isEmpty(et_url.getText().toString())) {
                Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "url_is_empty"));
                return;
            }

            btn_past_onClicked(true);
        });

        if (null != tv_paste)
            tv_paste.setOnClickListener(v-> btn_past_onClicked(false));

        // 点击区域户到下载
        if (null != ll_download_container)
            ll_download_container.setOnClickListener(v-> btn_past_onClicked(true));

        if (null != tv_how_to_download)
            tv_how_to_download.setOnClickListener(v-> HowDownloadActivity.navThis(mCtx, false));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CLOSE_INDICATOR");
        intentFilter.addAction("ACTION_CHECKING_URL");
        mCtx.registerReceiver(mBrocastRecv, intentFilter);
    }

    /**
     * Copies the text of the first clipboard item into the field and, when bAutoCheck is true,
     * starts checkUrl on it. A clip whose first item has no text (for example a URI-only clip) is
     * silently ignored.
     */
    public void btn_past_onClicked(boolean bAutoCheck) {
        ClipboardManager clipboardManager = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboardManager.hasPrimaryClip()) {
            Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "clipboard_no_data"), Toast.LENGTH_LONG).show();
        } else {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                CharSequence szPastText = clipData.getItemAt(0).getText();
                if (null != szPastText) {
                    String szPastString = szPastText.toString();
                    et_url.setText(szPastString);

                    if (bAutoCheck)
                        checkUrl();
                }
            }
        }
    }

    /**
     * Exposed to a WebView through addJavascriptInterface; the page's script passes a string,
     * which is only written to the log.
     */
    public final class IJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String str) {
            Log.i("UrlFragment", str);
        }
    }

    /**
     * Returns "" when the view is not bound yet. Newlines are removed, so pasted multi-line text
     * becomes one line.
     */
    public String getTextUrl() {
        if (null == et_url)
            return "";
        return et_url.getText().toString().replace("\n", "");
    }

    /**
     * Validates the field's URL and starts analysis. It stops at the first of: unsupported URL,
     * new user in a blocked region, already downloaded, or same URL already in flight. Otherwise
     * it records the URL, shows the progress dialog and dispatches by URL shape.
     */
    public void checkUrl() {
        // 解析开始，先关闭键盘
        Utility.hiddenInput(mCtx, et_url);
        // Utility.hiddenInput and the analytics event run before the et_url null check, so they
        // are called even when the view is not bound.
        FirebaseUtils.logEvent(mCtx, "HOME_CHECKING_URL");
        if (null == et_url)
            return;

        String szUrl = et_url.getText().toString();

        // 检查是否合法
        if (Utility.isSupportUrl(szUrl)) {
            // A stored old-user value of 0 marks a new user.
            boolean bIsNewUser = (SpUtils.getIsOldUser() == 0) ? true : false;
            boolean bIsBlockCountry = Utility.isBlockModel();
            // Package-1 and package-2 builds replace the device-model block rule with a US-area
            // check.
            if (PackageConfigUtils.isPackage1() || PackageConfigUtils.isPackage2()) {
                bIsBlockCountry = Utility.isUSArea();
            }

            // 如果是新用户，在屏蔽地区，给出提示
            if (bIsNewUser && bIsBlockCountry) {
                // New users in a blocked region get a simulated 10-second check that always ends
                // in the analysis-failed toast; no request is made.
                mProgressDlg.showDialog(StringUtils.getRsString(mCtx, "checking_url"));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.closeProgressDlg();
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.analysis_fail));
                    }
                },  10 * 1000);
                return;
            }

            // The second argument asks DbViewModel for its stricter or alternate match on the raw
            // input; showDownloadDialog later repeats the check with the resolved origin_url.
            boolean bExist = DbViewModel.sharedInstance().hasBeenDownloaded(szUrl, true);
            if (bExist) {
                Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "video_has_downloaded"));
                return;
            }

            // 防止重复提交此时的url
            if (szUrl.equals(szChkingUrl)) {
                return;
            }
            // Persisting the URL here is what initData restores on the next launch and what
            // urlFromShared compares shared links against.
            szChkingUrl = szUrl;
            DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_AUTO_CHECKED_LAST_URL, szChkingUrl);

            // Replaced on every check. Any dismissal of the progress dialog, including a manual
            // cancel, clears the guard so the same URL can be submitted again.
            mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    szChkingUrl = "";
                    dialogInterface.dismiss();
                }
            });

            mProgressDlg.showDialog(StringUtils.getRsString(mCtx, "checking_url"));
            // Stories pages first need a user id scraped from HTML. Direct api/v1 URLs are fetched
            // as they are. Everything else goes through the single-argument fetchVideo, which may
            // rewrite the URL.
            if(szUrl.contains("instagram.com/stories"))
                instagramStories(szUrl);
            else if(szUrl.contains("instagram.com/api/v1"))
                apiStoriesUrl(szUrl);
            else
                fetchVideo(szUrl);
        } else {
            FirebaseUtils.logEvent(mCtx, "ERROR_UNRECOGNIZED_URL");
            Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "cant_regonized_urladdr"), Toast.LENGTH_LONG).show();
            // The failure report with code 2 runs on a plain background thread, keeping database
            // or network work off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataViewModel.sharedInstance().resolveFailUrl(szUrl, 2, Utility.getAppVersion(mCtx));
                }
            }).start();
        }
    }

    /**
     * Fetches a stories page with the saved Instagram cookie, extracts the owner's user id from
     * the embedded JSON and turns it into a reels_media API URL. The original stories URL is
     * passed along as szUrl, so results keep it as origin_url and can be filtered by story item.
     */
    private void instagramStories(String szUrl){
        bFind=false;
        // Without a cookie, the dialog shown by checkUrl stays up for 1.5 s, then closes and a
        // login prompt is shown instead of a request.
        if (Utility.isNullOrEmpty(GlobalSetting.COOKIE_INS)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDlg.closeProgressDlg();
                    new DialogLoginInsTip(mCtx).showDialogView(((Activity) mCtx).getWindow().getDecorView());
                }
            },  1500);
            return;
        }

        // The headers make the request look like desktop Chrome, and the logged-in cookie is
        // attached so the page returns the data the scraper expects.
        ANRequest.GetRequestBuilder jpRequest = AndroidNetworking.get(szUrl);
        jpRequest.addHeaders("User-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36");
        jpRequest.addHeaders("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
        jpRequest.addHeaders("sec-ch-ua", "\".Not/A)Brand\";v=\"99\", \"Google Chrome\";v=\"103\", \"Chromium\";v=\"103\"");
        jpRequest.addHeaders("ec-fetch-user", "?1");
        jpRequest.addHeaders("sec-ch-ua-mobile", "?0");
        jpRequest.addHeaders("sec-fetch-mode", "navigate");
        jpRequest.addHeaders("sec-ch-ua-platform", "macOS");
        jpRequest.addHeaders("viewport-width", "2056");
        jpRequest.addHeaders("upgrade-insecure-requests", "1");
        jpRequest.addHeaders("Cookie", GlobalSetting.COOKIE_INS);

        ANRequest request = jpRequest.build();

        StringRequestListener _instagramListener=new StringRequestListener(){
            @Override
            public void onResponse(String response) {
                try {
                    Pattern p = Pattern.compile("\"props\":\\{\"user\":\\{\"id\":\"");
                    Matcher m = p.matcher(response);

                    if (m.find()) {
                        // The pattern is 23 characters long, so the id starts at m.start() + 23,
                        // which equals m.end(). The quote search starts two characters later, at
                        // start = m.start() + 25. The substring then takes start - 2 up to that
                        // quote. For an id of 123456, end = m.start() + 29, and "123456" is
                        // extracted.
                        int start = m.start() + 25;
                        int end = response.indexOf("\"",start);
                        if (end>start){
                            String userId = response.substring(start-2,end);
                            String url=String.format("https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=%s",userId);
                            // Ends here on success; the progress dialog stays up until the fetch
                            // callback closes it.
                            fetchVideo(url,szUrl,0);
                            return;
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                // No user id found: the loading closes, which also releases the in-flight guard.
                mProgressDlg.closeProgressDlg();
                Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "analysis_fail"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(ANError anError) {
                mProgressDlg.closeProgressDlg();
                Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "network_err"), Toast.LENGTH_LONG).show();
            }
        };
        request.getAsString(_instagramListener);
    }

    /**
     * Direct API story URLs need the same cookie check as instagramStories. The URL is used both
     * as the fetch target and as the origin, so origin_url and stories filtering see the API URL
     * itself.
     */
    private void apiStoriesUrl(String szUrl){
        if (Utility.isNullOrEmpty(GlobalSetting.COOKIE_INS)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDlg.closeProgressDlg();
                    new DialogLoginInsTip(mCtx).showDialogView(((Activity) mCtx).getWindow().getDecorView());
                }
            },  1500);
            return;
        }
        fetchVideo(szUrl,szUrl,0);
    }

    /**
     * Normalises a plain URL before fetching. Any "embed/" is removed first. An Instagram URL is
     * then given an embed path only when no cookie is saved. A Facebook URL without a login only
     * logs whether it is a group link.
     */
    private void fetchVideo(String szInputUrl) {
        String szUrl = szInputUrl.replace("embed/", "");
        // 未登录 ins 时，需要加 embed 处理
        if (Utility.isInsUrl(szUrl)
                && Utility.isNullOrEmpty(GlobalSetting.COOKIE_INS)) {
            // Each "?" is rewritten. For example, ".../p/abc/?x=1" becomes ".../p/abc/embed/?x=1",
            // and ".../p/abc?x=1" becomes ".../p/abc/embed/?x=1". A URL with no "?" passes through
            // unchanged.
            if (szUrl.contains("/?")) {
                szUrl = szUrl.replace("?", "embed/?");
            } else {
                szUrl = szUrl.replace("?", "/embed/?");
            }
        } else if (Utility.isFacebookUrl(szUrl) && !Utility.isFacebookLogined()) {
            if (szUrl.contains("groups"))
                FirebaseUtils.logEvent(mCtx, "FB_URL_WITH_GROUPS");
            else
                FirebaseUtils.logEvent(mCtx, "FB_URL_WITHOUT_GROUPS");
        }

        // An empty szUrl marks a non-stories request: results take szTarget as origin_url.
        fetchVideo(szUrl, "",0);
    }

    /**
     * Runs one resolve attempt through FetchVideoUtils. szTarget is what is fetched, szUrl is the
     * user-facing origin (possibly empty), and nRetryCount counts the retries already made for
     * error 0.
     */
    private void fetchVideo(String szTarget,String szUrl,int nRetryCount){
        FetchVideoUtils.sharedInstance(mCtx).fetchVideo(szTarget, FetchVideoUtils.SOURCE_INPUT_URL, FetchVideoUtils.SOURCE_INPUT_URL,new FetchVideoUtils.IDownloadFinisheCallback()
        {

            @Override
            public void onDownloadFinished(List<VideoHistoryModel> listVideos) {
                // 关闭loading
                mProgressDlg.closeProgressDlg();

                // 记录原始 url
                for (VideoHistoryModel t : listVideos) {
                    // Every result is tagged with the user-facing URL when there is one, otherwise
                    // with the fetched URL. showDownloadDialog's already-downloaded check uses
                    // this value.
                    if (!Utility.isNullOrEmpty(szUrl)) {
                        t.origin_url = szUrl;
                    }else
                        t.origin_url = szTarget;
                }

                ArrayList<VideoHistoryModel> filterList = new ArrayList<>();

                // For a stories URL, only items whose stories_item_pk appears in that URL are
                // kept. If none match, all items are kept rather than showing nothing.
                if (Utility.isStoriesUrl(szUrl)) {

                    for (VideoHistoryModel t : listVideos) {

                        String szStoriesUrl = Utility.getSafeString(szUrl);

                        if (szStoriesUrl.contains(t.stories_item_pk)) {
                            filterList.add(t);
                        }
                    }

                    if (filterList.size() == 0) {
                        filterList.addAll(listVideos);
                    }

                } else {
                    filterList.addAll(listVideos);
                }

                // 展示界面
                showDownloadDialog(filterList);
                // Cleared explicitly after handing off, in addition to the dismiss listener fired
                // when the dialog closed above.
                szChkingUrl = "";
            }

            @Override
            public void onDownloadFailed(int err) {
                // Codes 0, 405, 406 and 408 are treated as resolve failures and reported with code
                // 1. Code 404 is a network error and 407 hands the URL to the in-app browser. Any
                // other code only closes the dialog.
                if ((err == 0)
                        || (err == 405) || (err == 406) || (err == 408)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", szTarget);
                    if (err == 0) {
                        // nRetryCount 0 and 1 schedule another attempt after 200 ms, so one URL
                        // gets at most three attempts (counts 0, 1, 2). The return skips both the
                        // failure report and the final dialog close, so the spinner and guard stay
                        // in place during the retry.
                        if (nRetryCount <2) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String szUrlNew = szTarget;
                                    // 已登录 ins 时去掉 embed，否则加 embed 处理
                                    if (Utility.isInsUrl(szUrlNew))
                                    {
                                        // The retry flips the embed form to match the current
                                        // login state: with a cookie, "embed/" is removed; without
                                        // one, Utility.embedUrl builds the embedded form.
                                        if (!Utility.isNullOrEmpty(GlobalSetting.COOKIE_INS)) {
                                            szUrlNew = szUrlNew.replace("embed/", "");
                                        }else
                                            szUrlNew = Utility.embedUrl(szTarget);
                                    }

                                    fetchVideo(szUrlNew,szUrl,nRetryCount+1);
                                }
                            }, 200);
                            return;
                        }else {
                            FirebaseUtils.logEvent(mCtx, "ERROR_RESOLVE_FAILED", bundle);
                            Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "analysis_fail"), Toast.LENGTH_LONG).show();
                        }
                    } else if (err == 405) {
                        FirebaseUtils.logEvent(mCtx, "ERROR_TOPIC_NOT_EXIST");
                        Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "topic_not_exist"), Toast.LENGTH_LONG).show();
                    } else if (err == 406) {
                        // 私有仅跳转
                        FirebaseUtils.logEvent(mCtx, "ERROR_PRIVATE_ACCOUNT", bundle);
                        FirebaseUtils.logEvent(mCtx, "PRIVATEPOST_DLG_DISPLAY");
                        // Button label is the ok_1 string with any "!" removed.
                        String btnOkay = getResources().getString(R.string.ok_1).replace("!", "");
                        final AlertDialog dlg = new AlertDialog.Builder(mCtx)
                                .setMessage(R.string.private_account_tips)
                                .setPositiveButton(btnOkay, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FirebaseUtils.logEvent(mCtx, "PRIVATEPOST_DLG_CLICK");
                                        // Tapping OK opens the target in WebActivity, where the
                                        // user can view the private post.
                                        WebActivity.navThis(mCtx, szTarget, "instagram");
                                    }
                                })
                                .create();
                        dlg.show();
                    } else if (err == 408) {
                        // 私有profile 不处理，仅给出提示信息
                        FirebaseUtils.logEvent(mCtx, "ERROR_PRIVATE_PROFILE", bundle);
                        Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "profile_link"));
                    }

                    // Reached by 405, 406, 408 and by code 0 once retries are used up; the failure
                    // report runs off the main thread.
                    szChkingUrl = "";
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            DataViewModel.sharedInstance().resolveFailUrl(szTarget, 1, Utility.getAppVersion(mCtx));
                        }
                    }).start();
                } else if (err == 404) {
                    FirebaseUtils.logEvent(mCtx, "ERROR_NETWORK_ERROR");
                    Toast.makeText(mCtx, StringUtils.getRsString(mCtx, "network_err"), Toast.LENGTH_LONG).show();
                } else if (err == 407) {
                    // Records that an unlogged Facebook URL needs a recheck before MainActivity
                    // switches to the browser view.
                    if (Utility.isFacebookUrl(szTarget) && !Utility.isFacebookLogined()) {
                        GlobalSetting.isNeedRecheck = true;
                    }
                    // 需要浏览器解析
                    ((MainActivity) mCtx).switchBrowseAndGo(szTarget);
                }
                // Runs for every branch except a scheduled retry.
                mProgressDlg.closeProgressDlg();
            }
        });
    }

    /**
     * Updates the single recent item. When the history_id matches, the model is replaced and bound
     * with the "progress" payload. Otherwise the list is reset to this model. Returns early if
     * initLastestItemView has not built the list yet.
     */
    public void refreshLastestItemView(VideoHistoryModel videoHistoryModel)
    {
        if (null == mArrayDatas)
            return;
        if (mArrayDatas.size() > 0) {
            if (mArrayDatas.get(0).history_id.equals(videoHistoryModel.history_id)) {
                mArrayDatas.set(0, videoHistoryModel);
                mAdapterVideoHistory.notifyItemChanged(0, "progress");
            } else {
                mArrayDatas.clear();
                mArrayDatas.add(videoHistoryModel);
                mAdapterVideoHistory.notifyItemChanged(0);
            }
        } else {
            mArrayDatas.clear();
            mArrayDatas.add(videoHistoryModel);
            mAdapterVideoHistory.notifyItemChanged(0);
        }

        setItemVisibile();
    }

    /**
     * Clears the list only when the removed model is the one displayed; any other model leaves it
     * untouched.
     */
    public void removeLastestItemView(VideoHistoryModel videoHistoryModel) {
        if (mArrayDatas.size() > 0 && mArrayDatas.get(0).history_id.equals(videoHistoryModel.history_id)) {
            mArrayDatas.clear();
            mAdapterVideoHistory.notifyItemChanged(0);
            ll_item_container.setVisibility(View.GONE);
        }
        setItemVisibile();
    }

    /**
     * With no recent item, the how-to panel and the how-to-download link are shown. With one, the
     * item container is shown instead.
     */
    private void setItemVisibile(){
        if(mArrayDatas.size() == 0){
            ll_how_to_use.setVisibility(View.VISIBLE);
            ll_item_container.setVisibility(View.GONE);
            if (null != tv_how_to_download)
                tv_how_to_download.setVisibility(View.VISIBLE);
        }else {
            ll_how_to_use.setVisibility(View.GONE);
            if (null != tv_how_to_download)
                tv_how_to_download.setVisibility(View.GONE);
            ll_item_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes resolved media to the download UI based on the first item. Multi-media results go to
     * MainActivity as a list. A single Facebook result with several variants opens the Facebook
     * chooser. Anything else opens the first item. The success event is logged even when the list
     * is empty.
     */
    private void showDownloadDialog(ArrayList<VideoHistoryModel> filterList) {
        FirebaseUtils.logEvent(mCtx, "HOME_DOWNLOAD_GETINFO_SUCCESS");

        if (filterList.size() == 0) {
            return;
        }

        VideoHistoryModel videoHistoryModel = filterList.get(0);
        boolean bExist = DbViewModel.sharedInstance().hasBeenDownloaded(videoHistoryModel.origin_url);
        if (bExist) {
            Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "video_has_downloaded"));
            return;
        }

        // is_multiply_media on the first item decides the route for the whole list.
        if (videoHistoryModel.is_multiply_media) {
            ((MainActivity) mCtx).navDownload(filterList);
        } else {
            FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_VIDEO_ONE");
            if ((null != mDialogDownload) && mDialogDownload.getDlg().isShowing())
                mDialogDownload.dismiss();

            if (VideoHistoryModel.MEDIA_TYPE_IMAGE.equals(videoHistoryModel.media_type)) {
                FirebaseUtils.logEvent(mCtx, "HOME_MEDIAINFO_PHOTO_ONE");
            }
            if (videoHistoryModel.isFbUrl() && (filterList.size() > 1)) {
                ViewUtils.showFbDownload(mCtx, getView(), filterList);
            } else {

                ((MainActivity) mCtx).navDownload(filterList.get(0));
            }
        }
    }

    /**
     * Dismisses whichever tracked dialog is visible and returns true, so a caller can treat the
     * call as consumed; returns false when neither is showing.
     */
    public boolean isShowingDownloadDialog() {
        if ((null != mDialogDownload) && mDialogDownload.getDlg().isShowing()) {
           mDialogDownload.dismiss();
           return true;
        }
        if ((null != mDialogFbTip) && mDialogFbTip.getDlg().isShowing()) {
            mDialogFbTip.dismiss();
            return true;
         }
        return false;
    }

    public void setTextUrl(String szUrl) {
        if (null != et_url)
            et_url.setText(szUrl);
    }

    public void setDownloadFragment(DownloadFragment fragment) {
        mDownloadFragment = fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in initControl.
        mCtx.unregisterReceiver(mBrocastRecv);
    }

    public void onFragmentClicked(){
        ViewUtils.showRateUs(mCtx);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ads are refreshed on every resume, before the superclass call.
     */
    @Override
    public void onResume() {
        showAds();
        super.onResume();
    }

    /**
     * When a native ad is ready, it replaces the how-to panel in the template view and the next ad
     * is requested at once. Otherwise the template is hidden. This can hide the how-to panel that
     * setItemVisibile just showed.
     */
    private void showAds() {
        if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
            FirebaseUtils.logEvent(mCtx, "ADS_NATIVE_HOME_DISPLAY");
            template.setVisibility(View.VISIBLE);
            ll_how_to_use.setVisibility(View.GONE);
            NativeAd unifiedNativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(true);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
            template.setStyles(styles);
            template.setNativeAd(unifiedNativeAd);

            MediaView mediaView = template.findViewById(R.id.media_view);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            GoogleAdsUtils.getInstance().loadNextNativeAds(mCtx,true);
        } else {
            template.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a full-screen ad only when an interstitial is already loaded: a blank progress dialog
     * is shown, then after 300 ms it closes and the ad appears.
     */
    private void showAdsForResolveFailed()
    {
        FirebaseUtils.logEvent(mCtx, "SHOWADSFORRESOLVEFAILED");
        if (!GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
            return;
        }
        FirebaseUtils.logEvent(mCtx, "SHOWADSFORRESOLVEFAILED_REAL");
        if (mProgressDlg != null)
            mProgressDlg.showDialog("");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg != null)
                    mProgressDlg.closeProgressDlg();
                GoogleAdsUtils.getInstance().showFullAds();
            }
            }, 300);
    }

    /**
     * Hides the ad template and the recent item so the how-to panel is the only one visible; with
     * bAnim true it plays the unzoom_in animation. Does nothing before the fragment has a context.
     */
    public void showHowToUse(boolean bAnim) {
        if (null == mCtx)
            return;

        template.setVisibility(View.GONE);
        ll_item_container.setVisibility(View.GONE);
        ll_how_to_use.setVisibility(View.VISIBLE);
        if (bAnim) {
            Animation animation = AnimationUtils.loadAnimation(mCtx, R.anim.unzoom_in);
            ll_how_to_use.startAnimation(animation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A successful result with data carries the Instagram cookie. It is kept in memory and in
        // preferences, then checkUrl re-runs the current URL with login. A successful result
        // without data shows why logging in helps.
        if (resultCode == Activity.RESULT_OK && requestCode == 256) {
            if (data != null) {
                FirebaseUtils.logEvent(mCtx, "HOME_BINDINSTAGRAM_SUCCESS");
                GlobalSetting.COOKIE_INS = data.getStringExtra("cookie");
                SpUtils.saveInsCookie(mCtx, GlobalSetting.COOKIE_INS);
                checkUrl();
            } else {
                // 给出登陆ins 的好处
                new DialogWhyLoginIns(mCtx).showDialogView();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Re-runs a pending shared URL; with bForceAnalysis true, it is checked even when it already
     * matches the field.
     */
    public void toAnalysisUrl(boolean bForceAnalysis) {
        if (null != propertySharedUrl) {
            urlFromShared(propertySharedUrl, bForceAnalysis);
        }
    }

    /**
     * Puts a shared URL into the field and checks it. Nothing happens while a check is in flight,
     * when the URL is empty, or when it equals the field without newlines.
     */
    private void urlFromShared(String szUrl) {
        // 防止在解析未完成更新url 造成混乱
        if (!TextUtils.isEmpty(szChkingUrl))
            return;
        if ((null != et_url) && !TextUtils.isEmpty(szUrl)) {
            // 如果从分享来的url 和最后更新的一样，不需要再解析了
            String szLastUrl = et_url.getText().toString().replace("\n", "");
            if (szLastUrl.equals(szUrl))
                return;

            et_url.setText(szUrl);
            checkUrl();
            propertySharedUrl = null;
        }
    }

    /**
     * Same as the single-argument form, but bForce skips the comparison with the field so an
     * identical URL is analysed again.
     */
    private void urlFromShared(String szUrl,boolean bForce) {
        // 防止在解析未完成更新url 造成混乱
        if (!TextUtils.isEmpty(szChkingUrl))
            return;
        if ((null != et_url) && !TextUtils.isEmpty(szUrl)) {
            // 如果从分享来的url 和最后更新的一样，不需要再解析了

            if (!bForce) {
                String szLastUrl = et_url.getText().toString().replace("\n", "");
                if (szLastUrl.equals(szUrl))
                    return;
            }

            et_url.setText(szUrl);
            checkUrl();
            propertySharedUrl = null;
        }
    }

    public boolean bFind;
}
