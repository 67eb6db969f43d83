/*
 * Shows the Facebook mobile site in a WebView and turns videos, story media and long-pressed
 * photos into download, copy-link or share actions. The WebViewClient injects bundled script
 * assets on each resource load. When a page finishes, it rewires inline-video and photo-stage divs
 * to call the JavaScript bridges registered in initAgentWeb. FBDownloader builds a quality list
 * from a video's stored JSON and falls back to FbFetch. FBStory and the request interceptor serve
 * story downloads. FBDownloadSource and imagelistener feed the long-press menu through the shared
 * fields mszHtmlSource, mJsoup, mszClickedDivInnerHTML and mszClickedImageUrl.
 */
package com.belraria.videodownloader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.downloadutility.FbFetch;
import com.belraria.videodownloader.downloadutility.IOnFetchCompleted;
import com.belraria.videodownloader.thirdpackage.share2.Share2;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.utils.WebUtils;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from the xUtils ContentView annotation and is inflated in setView, which also
 * fills every ViewInject field below.
 */
@ContentView(R.layout.fragment_facebook)
public class FacebookFragment extends BaseFragment {
    /**
     * Injected by x.view().inject in setView, so these views are null until that call has run.
     */
    @ViewInject(R.id.web)
    public WebView web;
    @ViewInject(R.id.swiper_refresh)
    public SwipeRefreshLayout swiper_refresh;
    @ViewInject(R.id.ll_back)
    public LinearLayout ll_back;
    @ViewInject(R.id.ll_forward)
    public LinearLayout ll_forward;
    @ViewInject(R.id.ll_refresh)
    public LinearLayout ll_refresh;
    @ViewInject(R.id.ll_home)
    public LinearLayout ll_home;
    @ViewInject(R.id.ll_download_container)
    public LinearLayout ll_download_container;
    @ViewInject(R.id.ll_facebook_guider)
    public LinearLayout ll_facebook_guider;
    @ViewInject(R.id.btn_browse_facebook)
    public Button btn_browse_facebook;
    @ViewInject(R.id.btn_open_ins)
    public Button btn_open_ins;
    @ViewInject(R.id.tv_login_tips)
    public TextView tv_login_tips;
    @ViewInject(R.id.pb_progress)
    public ProgressBar pb_progress;

    /**
     * Parsed DOM of the page source; analysisHtmlUserInfo reads it, so it must be non-null before
     * handleMenuClicked runs or the user fields stay empty.
     */
    public Document mJsoup;
    /**
     * Raw outerHTML of the current page, posted back by the FBDownloadSource.showSource bridge
     * after onCreateContextMenu asks for it.
     */
    public String mszHtmlSource;
    /**
     * innerHTML of the last tapped photo-stage div, written on the UI thread by
     * imagelistener.openImage and read then cleared by onCreateContextMenu.
     */
    public String mszClickedDivInnerHTML;
    public String mszClickedUrl;

    /**
     * Static, so setInitUrl changes it for every instance; it is the home page, the home button
     * target and the URL whose cookies are read.
     */
    public static String URL_FACEBOOK = "https://m.facebook.com/";

    /**
     * Drives the top progress bar from WebView load progress.
     */
    public WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i(TAG, newProgress + "");
            // The bar hides from 99 onward, so 98 keeps it visible and 99 or 100 hides it.
            if (newProgress >= 99) {
                pb_progress.setVisibility(View.GONE);
            } else {
                pb_progress.setVisibility(View.VISIBLE);
            }
            pb_progress.setProgress(newProgress);
        }
    };

    /**
     * Image URL taken from the imgsrc key of a data-store attribute; handleMenuClicked uses it as
     * the copy, download and share target.
     */
    public String mszClickedImageUrl;

    public boolean bInjectJquery = false;

    /**
     * Latest .mp4 or qualifying .jpg request URL seen by shouldInterceptRequest.
     */
    public String mszStoryMediaUrl = "";
    /**
     * True while the interceptor last saw a story viewer request; the download button uses it to
     * choose between story extraction and the tips dialog.
     */
    public boolean mIsEnterStory = false;

    public final String TAG = "FacebookFragment";

    /**
     * Page hooks: script injection on resource loads, cookie capture, story tracking by request
     * URL, and click rewiring once a page finishes.
     */
    public WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs for each resource the page loads, so jQuery and facebooknew.js are evaluated
            // again many times per page.
            injectJs();
            Log.i(TAG, Utility.getSafeString(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The cookie header for URL_FACEBOOK is published to GlobalSetting.COOKIE_FACEBOOK so
            // other components can send it with their requests.
            String cookies = Utility.getSafeString(CookieManager.getInstance().getCookie(URL_FACEBOOK));
            GlobalSetting.COOKIE_FACEBOOK = cookies;
            // One-shot recheck: once logged in, the flag is cleared before the ACTION_CHECKING_URL
            // broadcast is sent, so later page loads do not send it again.
            if (GlobalSetting.isNeedRecheck) {
                if (Utility.isFacebookLogined()) {
                    GlobalSetting.isNeedRecheck = false;
                    Intent mIntent = new Intent();
                    mIntent.setAction("ACTION_CHECKING_URL");
                    mCtx.sendBroadcast(mIntent);
                }
            }

            // For each div whose data-sigil contains inlineVideo, the script removes data-sigil
            // and sets onclick to call FBDownloader.processVideo with src, videoID, the
            // URI-encoded data-store JSON and an empty thumbnail. The removed attribute means a
            // later pass no longer matches that div. It then makes photo-stage divs send their
            // innerHTML to imagelistener.openImage.
            view.loadUrl("javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\",\"'+encodeURIComponent(el[i].dataset.store)+'\",\"\");');}}" +
                    "" +
                    "var arrayDivItems = document.querySelectorAll(\"div[data-sigil='photo-stage marea']\");for(var j=0;j<arrayDivItems.length;j++){arrayDivItems[j].onclick = function () {imagelistener.openImage(this.innerHTML);}}})()");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Same cookie capture as onPageFinished. The login tip is hidden as soon as a session
            // is detected, and the hosting MainActivity is told the URL being loaded.
            String cookies = Utility.getSafeString(CookieManager.getInstance().getCookie(URL_FACEBOOK));
            GlobalSetting.COOKIE_FACEBOOK = cookies;
            if (Utility.isFacebookLogined()) {
                if (null != tv_login_tips) {
                    tv_login_tips.setVisibility(View.GONE);
                }
            }

            if (mCtx instanceof MainActivity) {
                ((MainActivity) mCtx).setCurrentFbUrl(url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this on a worker thread rather than the UI thread. The request is only
            // inspected, never replaced.
            if (request.getUrl() != null) {
                String url = request.getUrl().toString();
                Log.i(TAG, "shouldInterceptRequest:" + url);
                // A stories/view_tray request marks the story viewer as open; a stories/tray
                // request or a load of the home URL marks it closed.
                if(url.contains("stories/view_tray")) {
                    mIsEnterStory = true;
                } else if(url.contains("stories/tray")) {
                    mIsEnterStory = false;
                } else if(url.equals(URL_FACEBOOK)) {
                    mIsEnterStory = false;
                }
                // Only URLs with a query after the extension count. Every such .mp4 is stored; a
                // .jpg is stored only when it has no match for _p followed by digits, x and
                // digits, so "a_p320x320.jpg?x" is skipped and "a.jpg?x" is kept.
                if(url.contains(".mp4?") || (url.contains(".jpg?"))) {
                    if(url.contains(".jpg?")) {
                        Pattern pattern = Pattern.compile("_p\\d+x\\d+");
                        Matcher m = pattern.matcher(url);
                        if (!m.find()) {
                            mszStoryMediaUrl = url;
                        }
                    } else {
                        mszStoryMediaUrl = url;
                    }
                    Log.i(TAG, "shouldInterceptRequest setUrl:" + mszStoryMediaUrl);
                }
            }
            // Returning the superclass result lets the WebView fetch the resource normally.
            return super.shouldInterceptRequest(view, request);
        }

        // Both overloads defer to the superclass, so navigation stays inside this WebView with
        // default handling.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private void addImageClickListner(WebView view) {
        view.loadUrl("javascript:(function(){" +
                "var arrayDivItems = document.querySelectorAll(\"div[data-store='touchable']\");" +
                "for(var j=0;j<arrayDivItems.length;j++){" +
                "arrayDivItems[j].onclick = function () {" +
                "alert('https://www.baidu.com');" +
                "}" +
                "}" +
                "})()" +
                "" +
                "" +
                "" +
                "" +
                "" +
                "");

    }


    private ArrayList<VideoHistoryModel> analysisHtmlImage() {
        ArrayList<VideoHistoryModel> mMediaList = new ArrayList<>();
        ArrayList<Element> articleContainer = mJsoup.getElementsByTag("article");
        for (int i = 0; i < articleContainer.size(); i++) {
            Element articleItem = articleContainer.get(i);
            String data_store = articleItem.attributes().get("data-store");
            String data_ft = articleItem.attributes().get("data-ft");
            try {
                JSONObject jo = new JSONObject(data_store);
                String dataLinkData = jo.optString("linkdata");
                if (!Utility.isNullOrEmpty(dataLinkData)) {
                    String user_profile_url = "";
                    String user_name = "";
                    String title = "";

                    ArrayList<Element> headerContainer = articleItem.getElementsByTag("header");
                    if (headerContainer.size() > 0) {
                        Elements imageHeaderContainer = headerContainer.get(0).getElementsByClass("img _1-yc profpic");
                        if (imageHeaderContainer.size() > 0) {
                            String style = imageHeaderContainer.first().attr("style");
                            user_profile_url = imgUrlFromStyle(style);
                        }

                        Elements user_nameElements = headerContainer.get(0).getElementsByTag("h3");
                        if (user_nameElements.size() > 0) {
                            user_name = user_nameElements.first().text();
                        }
                        ArrayList<Element> mediaContainer = articleItem.getElementsByTag("div");

                        for (Element mediaContainerItem : mediaContainer) {
                            String contentData = mediaContainerItem.attributes().get("data-ft");
                            String contentDataGt = mediaContainerItem.attributes().get("data-gt");

                            if (contentData.equals("{\"tn\":\"*s\"}") || contentDataGt.equals("{\"tn\":\"*s\"}")) {
                                Elements titleElements = mediaContainerItem.getElementsByTag("p");
                                if (titleElements.size() > 0) {
                                    title = titleElements.first().text();
                                }
                            } else if (contentData.equals("{\"tn\":\"E\"}") || contentDataGt.equals("{\"tn\":\"E\"}")) {
                                ArrayList<Element> photoContainerArray = mediaContainerItem.getElementsByTag("i");
                                for (Element photoContainer : photoContainerArray) {
                                    String style = photoContainer.attr("style");
                                    String photo_url = imgUrlFromStyle(style);
                                    VideoHistoryModel value = new VideoHistoryModel();
                                    value.user_profile_url = user_profile_url;
                                    value.media_type = VideoHistoryModel.MEDIA_TYPE_IMAGE;
                                    value.origin_url = "";
                                    value.user_name = user_name;
                                    value.title = title;
                                    value.thumb_url = photo_url;
                                    value.video_url = photo_url;
                                    mMediaList.add(value);
                                }
                            }

                        }

                        if (mMediaList.size() == 0) {
                            VideoHistoryModel value = new VideoHistoryModel();
                            value.user_profile_url = user_profile_url;
                            value.media_type = VideoHistoryModel.MEDIA_TYPE_IMAGE;
                            value.origin_url = "";
                            value.user_name = user_name;
                            for (Element mediaContainerItem : mediaContainer) {
                                String contentData = mediaContainerItem.attributes().get("data-ft");
                                String contentDataGt = mediaContainerItem.attributes().get("data-gt");

                                if (contentData.equals("{\"tn\":\"*s\"}") || contentDataGt.equals("{\"tn\":\"*s\"}")) {
                                    Elements photoContainer = mediaContainerItem.getElementsByClass("_1-sh");
                                    if (photoContainer.size() > 0) {
                                        String style = photoContainer.first().attr("style");
                                        String photo_url = imgUrlFromStyle(style);
                                        value.thumb_url = photo_url;
                                        value.video_url = photo_url;
                                    }

                                    if (Utility.isNullOrEmpty(title)) {
                                        Elements titleContainer = mediaContainerItem.getElementsByClass("_1-sk");
                                        if (titleContainer.size() > 0) {
                                            title = titleContainer.first().text();
                                        }
                                    }

                                    value.title = title;
                                    if (!Utility.isNullOrEmpty(value.video_url)) {
                                        mMediaList.add(value);
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mMediaList;
    }

    private VideoHistoryModel analysisHtmlUserInfo() {
        // Starts with empty strings, so a missing section, a null mJsoup or any exception in the
        // try block returns a record with blank user fields.
        VideoHistoryModel value = new VideoHistoryModel();
        value.user_profile_url = "";
        value.user_name = "";
        value.title = "";

        try {

            String style;

            Element userContent = null;

            // Only the first MPhotoUpperContent element is examined.
            ArrayList<Element> userContentElements = mJsoup.getElementsByClass("MPhotoUpperContent");
            if (userContentElements.size() > 0) {
                userContent = userContentElements.get(0);
            }

            if (null != userContent) {
                ArrayList<Element> userImageURLElements = userContent.getElementsByClass("img _1-yc profpic");
                // Each profile image with role img overwrites the URL, so the last match wins.
                for (Element item : userImageURLElements) {
                    String role = item.attr("role");
                    if (Utility.getSafeString(role).equals("img")) {
                        style = item.attr("style");
                        String url = imgUrlFromStyle(style);
                        value.user_profile_url = url;
                    }
                }


                Elements titleElements = userContent.getElementsByClass("msg");
                if (titleElements.size() > 0) {
                    String title = titleElements.first().text();
                    value.user_name = title;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private String getUrlParamValueByName(String src, String key) {
        int index = src.indexOf("?") + 1;
        src = src.substring(index);
        String[] items = src.split("&");
        for (String item : items) {
            if (item.contains(key)) {
                item = item.replace(key + "=", "");
                return item;
            }
        }


        return "";
    }

    @Override
    public void initData(View view) {
    }

    @Override
    public String getTitle() {
        // The second package flavour shows a fixed tab title; the others use the localized browse
        // string.
        if (PackageConfigUtils.isPackage2()) {
            return "Facebook";
        } else {
            return MyApplication.getContext().getResources().getString(R.string.browse);
        }

    }

    @Override
    public void initControl(View view) {
        // The WebView has to be set up first because the listeners below call web directly.
        initAgentWeb();
        if (null != swiper_refresh) {
            // 设置手势下拉刷新的监听
            swiper_refresh.setOnRefreshListener(() -> {
                swiper_refresh.setRefreshing(false);
                web.stopLoading();
                web.reload();

            });
            swiper_refresh
                    .setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {

                        @Override
                        public boolean canChildScrollUp(
                                @NonNull SwipeRefreshLayout parent,
                                @Nullable View child) {
                            // A pull counts as a refresh only when the page is at its top: with
                            // scrollY 120 this returns true and the gesture scrolls the WebView
                            // instead.
                            if (web.getScrollY() > 0) {
                                return true;
                            }
                            return false;
                        }
                    });
        }

        ll_back.setOnClickListener(v -> {
            // Steps one entry back in the WebView history.
            web.goBackOrForward(-1);

        });
        ll_forward.setOnClickListener(v -> web.goForward());
        ll_refresh.setOnClickListener(v -> web.reload());
        ll_home.setOnClickListener(v -> web.loadUrl(URL_FACEBOOK));

        // Dismissing the guide is saved through SpUtils, so the check further down hides it on
        // later launches.
        btn_browse_facebook.setOnClickListener(v -> {
            ll_facebook_guider.setVisibility(View.GONE);
            SpUtils.setBrowseFbClicked();
        });

        btn_open_ins.setOnClickListener(v -> ViewUtils.openFacebook(mCtx));

        if (null != tv_login_tips) {
            tv_login_tips.setOnClickListener(v -> {
                tv_login_tips.setVisibility(View.GONE);
            });
        }

        if (SpUtils.getBrowseFbClicked()) {
            ll_facebook_guider.setVisibility(View.GONE);
        }

        // Inside a story, fbstory.js is injected and reports its result through
        // FBStory.getStoryUrl; anywhere else only the download tips are shown.
        ll_download_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsEnterStory) {
                    injectFbStoryJs();
                } else {
                    ViewUtils.showDownloadTips(mCtx);
                }
            }
        });
    }

    private void initAgentWeb() {
        // Order: settings, both clients, first load of URL_FACEBOOK, context-menu registration for
        // long presses, then the four bridges used by the injected scripts.
        WebUtils.setWebSettings(mCtx, web);
        web.setWebViewClient(mWebViewClient);
        web.setWebChromeClient(mWebChromeClient);
        web.loadUrl(URL_FACEBOOK);

        registerForContextMenu(web);


        // Called from page JavaScript on a WebView background thread, so the work is moved to the
        // UI thread; mCtx must be an Activity for that cast.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void processVideo(String src, String szId, String szVideoExtraInfo, String szThumb) {
                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String thumbUrl = "";
                            // The thumbnail argument is optional; a decode failure only clears it
                            // and does not trigger the fetch fallback.
                            try {
                                if (!Utility.isNullOrEmpty(szThumb)) {
                                    thumbUrl = URLDecoder.decode(szThumb, "utf-8");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                thumbUrl = "";
                            }

                            // A bad encoding or invalid JSON in the data-store payload throws into
                            // the outer catch, which switches to fetching the video page by id.
                            String json = URLDecoder.decode(szVideoExtraInfo, "utf-8");
                            JSONObject jo = new JSONObject(json);
                            String title = "";
                            VideoHistoryModel returnValue = new VideoHistoryModel();
                            returnValue.title = title;
                            returnValue.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
                            // Missing keys give 0. Quality is hd only when both limits are met:
                            // 1280x720 is hd, 1280x719 is sd, and a portrait 720x1280 is sd
                            // because its width is below 1280.
                            int height = jo.optInt("height");
                            int width = jo.optInt("width");
                            returnValue.video_quality = width + "x" + height;
                            if (width >= 1280 && height >= 720) {
                                returnValue.quality = "hd";
                            } else {
                                returnValue.quality = "sd";
                            }

                            returnValue.origin_url = jo.optString("videoURL");
                            returnValue.thumb_url = jo.optString("thumbUrl");
                            // A non-empty thumbnail passed to the bridge overrides the thumbUrl
                            // value from the JSON.
                            if (!Utility.isNullOrEmpty(thumbUrl)) {
                                returnValue.thumb_url = thumbUrl;
                            }

                            // Removes a CSS url("...") wrapper and turns the CSS escapes back into
                            // colon, equals and ampersand.
                            if (!Utility.isNullOrEmpty(returnValue.thumb_url)) {
                                returnValue.thumb_url = returnValue.thumb_url.replace("url(\"", "");
                                returnValue.thumb_url = returnValue.thumb_url.replace("\")", "");
                                returnValue.thumb_url = returnValue.thumb_url.replace("\\3a ", ":");
                                returnValue.thumb_url = returnValue.thumb_url.replace("\\3d ", "=");
                                returnValue.thumb_url = returnValue.thumb_url.replace("\\26 ", "&");
                            }
                            returnValue.video_url = jo.optString("src");
                            returnValue.is_checked = true;
                            // The list always has four rows, with the hd row first: the measured
                            // quality, a non-clickable placeholder for the other quality, a
                            // non-clickable audio row, and a watch_sd row that reuses src. For an
                            // sd video that gives placeholder hd, real sd, audio, watch_sd.
                            ArrayList<VideoHistoryModel> mVideoList = new ArrayList<>();
                            VideoHistoryModel otherQualityItem = new VideoHistoryModel();
                            if ("sd".equals(returnValue.quality)) {
                                otherQualityItem.quality = "hd";
                            } else {
                                otherQualityItem.quality = "sd";
                            }
                            otherQualityItem.is_can_clicked = false;
                            VideoHistoryModel audioItem = new VideoHistoryModel();
                            audioItem.quality = "audio";
                            audioItem.is_can_clicked = false;

                            VideoHistoryModel watchSdItem = new VideoHistoryModel();
                            watchSdItem.quality = "watch_sd";
                            watchSdItem.video_url = returnValue.video_url;

                            if ("sd".equals(returnValue.quality)) {
                                mVideoList.add(otherQualityItem);
                                mVideoList.add(returnValue);
                            } else {
                                mVideoList.add(returnValue);
                                mVideoList.add(otherQualityItem);
                            }
                            mVideoList.add(audioItem);
                            mVideoList.add(watchSdItem);

                            ViewUtils.showFbDownload(mCtx, getView(), mVideoList);
                        } catch (Exception ex) {
                            ex.printStackTrace();


                            // Fallback path: the dialog stays open during the network fetch and is
                            // closed on both error and success before any sheet is shown.
                            mProgressDlg.showDialog(getResources().getString(R.string.checking_url));

                            FbFetch.getData("https://www.facebook.com/video.php?v=" + szId, new IOnFetchCompleted() {
                                @Override
                                public void onError(int errorType) {
                                    mProgressDlg.closeProgressDlg();
                                }

                                @Override
                                public void onFetchCompleted(List<VideoHistoryModel> data) {
                                    mProgressDlg.closeProgressDlg();
                                    ViewUtils.showFbDownload(mCtx, getView(), (ArrayList<VideoHistoryModel>) data);
                                }
                            });
                        }
                    }
                });
            }
        }, "FBDownloader");

        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showSource(@NonNull String szSource) {
                mszHtmlSource = szSource;
                mJsoup = Jsoup.parse(mszHtmlSource);
            }
        }, "FBDownloadSource");

        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openImage(String content) {
                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mszClickedDivInnerHTML = content;
                    }
                });
            }
        }, "imagelistener");

        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void getStoryUrl(String szUrl) {
                ((Activity) mCtx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(Utility.isNullOrEmpty(szUrl)) {
                            ViewUtils.showDownloadTips(mCtx);
                        } else {
                            startDownload(szUrl, 0);
                        }
                    }
                });
            }
        }, "FBStory");

    }

    public void navUrl(String szUrl) {
        // Does nothing until the views are injected. Otherwise it hides the guide for good, loads
        // the URL and, if no session is detected, shows the login tip one second later through a
        // Handler on the calling thread's looper.
        if (null != ll_facebook_guider) {
            ll_facebook_guider.setVisibility(View.GONE);
            SpUtils.setBrowseFbClicked();
            web.loadUrl(szUrl);
            if (null != tv_login_tips && !Utility.isFacebookLogined()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv_login_tips.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        }
    }

    private void injectJquery() {
        // Reads the bundled jQuery asset into memory and evaluates it in the current page; the
        // result callback ignores the value.
        InputStream input;
        try {
            input = mCtx.getAssets().open("js/jquery-3.1.1.js");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            String encoded = new String(buffer);
            web.evaluateJavascript("javascript:" + encoded, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void injectFbStoryJs() {
        // Loads the story extraction script, which calls back into the FBStory bridge; if the
        // asset cannot be read, only the bare javascript: prefix is evaluated.
        String encoded = "";
        InputStream input;
        try {
            input = mCtx.getAssets().open("js/fbstory.js");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            encoded = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        web.evaluateJavascript(
                "javascript:" + encoded,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
    }

    public void injectJs() {
        if (!bInjectJquery) {
            bInjectJquery = true;
        }
        // jQuery is evaluated before facebooknew.js so that script can use it; both are read from
        // assets again on every call.
        injectJquery();
        String encoded = "";
        InputStream input;
        try {
            input = mCtx.getAssets().open("js/facebooknew.js");
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            encoded = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }


        web.evaluateJavascript(
                "javascript:" + encoded,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // With no parsed DOM, the saved source is parsed inside the progress dialog's background
        // step and the menu action runs in onMainExecute, after which mJsoup is cleared again.
        if (null == mJsoup) {
            mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

                @Override
                public Object doInBackground(String... params) {
                    try {
                        mJsoup = Jsoup.parse(mszHtmlSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onMainExecute(Object result) {
                    handleMenuClicked(item.getItemId());
                    mJsoup = null;
                }
            });
        } else {
            handleMenuClicked(item.getItemId());
        }
        // The chosen action has already run or been scheduled; the superclass result is what is
        // returned.
        return super.onContextItemSelected(item);
    }

    private void handleMenuClicked(int menuId) {
        // Builds an image record: uploader details from the parsed page, plus the clicked image
        // URL as origin, thumbnail and download URL.
        VideoHistoryModel videoHistoryModel = analysisHtmlUserInfo();
        videoHistoryModel.media_type = VideoHistoryModel.MEDIA_TYPE_IMAGE;
        videoHistoryModel.origin_url = mszClickedImageUrl;
        videoHistoryModel.thumb_url = mszClickedImageUrl;
        videoHistoryModel.video_url = mszClickedImageUrl;
        switch (menuId) {
            case R.id.menu_copylink:
                Utility.copyText(mCtx, mszClickedImageUrl, StringUtils.getRsString(mCtx, "toast_copy_url"));
                break;
            // The download option needs MainActivity as host because of the cast.
            case R.id.menu_download:
                ((MainActivity) mCtx).navDownload(videoHistoryModel);
                break;
            case R.id.menu_share:
                // Shares the image URL as plain text through the system chooser.
                new Share2.Builder(((Activity) mCtx))
                        //设置分享标题
                        .setTitle(StringUtils.getRsString(mCtx, "app_name"))
                        //设置分享内容
                        .setTextContent(mszClickedImageUrl)
                        //设置分享内容类型
                        .setContentType("text/plain").build()
                        .shareBySystem();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Asks the page to post its outerHTML back asynchronously, so the source used by a later
        // menu action arrives through showSource after this call.
        web.loadUrl("javascript:FBDownloadSource.showSource(document.documentElement.outerHTML);");
        WebView.HitTestResult result = web.getHitTestResult();
        Log.i("TestType", result.getType() + " extra:" + result.getExtra() + " mszClickedDivInnerHTML:" + mszClickedDivInnerHTML);

        // An unknown hit type means the press was not on a plain link or image, so the photo div
        // captured by the last tap is used instead.
        if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
            if (!Utility.isNullOrEmpty(mszClickedDivInnerHTML)) {
                mszClickedImageUrl = null;
                // The stored HTML is URI-decoded before parsing; every <i> whose data-store begins
                // with the imgsrc key is checked, and the last one that parses wins.
                mszClickedDivInnerHTML = Uri.decode(mszClickedDivInnerHTML);
                Element clickdItemElement = Jsoup.parse(mszClickedDivInnerHTML);
                Elements containerElements = clickdItemElement.getElementsByTag("i");
                for (Element mElement : containerElements) {
                    String data_store = Utility.getSafeString(mElement.attr("data-store"));
                    if (data_store.startsWith("{\"imgsrc\":")) {
                        try {
                            JSONObject jo = new JSONObject(data_store);
                            mszClickedImageUrl = jo.optString("imgsrc");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The menu is inflated only when an image URL was found; otherwise no menu
                // appears.
                if (!Utility.isNullOrEmpty(mszClickedImageUrl)) {
                    ((Activity) mCtx).getMenuInflater().inflate(R.menu.menu_longpress_fb, menu);
                }
                // Cleared so a later long press cannot reuse an earlier tap.
                mszClickedDivInnerHTML = null;
            }
        }
    }

    private void startDownload(String szUrl, long nSize) {
        VideoHistoryModel returnValue = new VideoHistoryModel();
        // Any URL containing .mp4 counts as video; all others are treated as images.
        if(szUrl.contains(".mp4")) {
            returnValue.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
        } else {
            returnValue.media_type = VideoHistoryModel.MEDIA_TYPE_IMAGE;
        }
        returnValue.thumb_url = szUrl;
        returnValue.video_url = szUrl;
        returnValue.origin_url = szUrl;
        returnValue.size = nSize;

        // Titles take the form fb_story_ followed by a 14-digit local yyyyMMddHHmmss timestamp, so
        // two stories saved in the same second get the same title.
        SimpleDateFormat smp = new SimpleDateFormat("yyyyMMddHHmmss");
        returnValue.title = "fb_story_" + smp.format(new Date());

        // Hands the record to a receiver elsewhere through the ACTION_START_DOWNLOAD_FB broadcast
        // with the videoInfo extra.
        Intent mIntent = new Intent();
        mIntent.setAction("ACTION_START_DOWNLOAD_FB");
        mIntent.putExtra("videoInfo", returnValue);
        mCtx.sendBroadcast(mIntent);
    }


    /**
     * Pulls the text between url( and the next ), restores CSS escapes and removes single quotes,
     * so a style like "x: url('a\3a b')" gives "a:b". The search requires url( after position 0,
     * and a style with no match returns an empty string.
     */
    private String imgUrlFromStyle(String style) {
        String lowQualityUrl = "";
        int index_start = style.indexOf("url(");
        if (index_start > 0) {
            int index_end = style.indexOf(")", index_start);
            if (index_end > 0) {
                lowQualityUrl = style.substring(index_start + 4, index_end);
                lowQualityUrl = lowQualityUrl.replace("\\3a ", ":");
                lowQualityUrl = lowQualityUrl.replace("\\3d ", "=");
                lowQualityUrl = lowQualityUrl.replace("\\26 ", "&");
                lowQualityUrl = lowQualityUrl.replace("'", "");
            }
        }

        return lowQualityUrl;
    }

    private void imgOnClicked() {

        web.loadUrl("javascript:FBDownloadSource.showSource(document.documentElement.outerHTML);");
        Element clickdItemElement = Jsoup.parse(mszClickedDivInnerHTML);
        Elements containerElements = clickdItemElement.getElementsByTag("i");
        for (Element mElement : containerElements) {
            String data_store = Utility.getSafeString(mElement.attr("data-store"));
            if (data_store.startsWith("{\"imgsrc\":")) {
                try {
                    JSONObject jo = new JSONObject(data_store);
                    mszClickedImageUrl = jo.optString("imgsrc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        PopupMenu popup = new PopupMenu(mCtx, view.findViewById(R.id.view_menu_container));
        popup.getMenuInflater().inflate(R.menu.menu_longpress_fb, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (null == mJsoup) {
                    mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

                        @Override
                        public Object doInBackground(String... params) {
                            mJsoup = Jsoup.parse(mszHtmlSource);
                            return null;
                        }

                        @Override
                        public void onMainExecute(Object result) {
                            handleMenuClicked(item.getItemId());
                            mJsoup = null;
                        }
                    });
                } else {
                    handleMenuClicked(item.getItemId());
                }
                return true;
            }
        });

        popup.show();
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed before the fragment's view is torn down.
        web.destroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pauses and resumes the WebView together with the fragment.
        web.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        web.onResume();
        super.onResume();
    }

    public void setInitUrl(String szUrl) {
        // Writes the static field, so the new URL also becomes the home target and cookie URL for
        // other instances; it affects the first load only if set before initControl runs.
        URL_FACEBOOK = szUrl;
    }

    @Override
    public View setView(LayoutInflater inflater) {
        // inject the annotated layout and views into this fragment
        return x.view().inject(this, inflater, null);
    }
}
