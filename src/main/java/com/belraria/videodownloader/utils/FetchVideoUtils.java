/*
 * Routes a pasted or browsed video URL to the Facebook, Twitter or Instagram fetcher, based on
 * substrings in the URL. It turns each fetcher's result into one IDownloadFinisheCallback call.
 * getVideoSize() separately fills in a VideoHistoryModel's size, using an HTTP request on a
 * background thread and reporting back on the UI thread. One shared instance holds the context,
 * which must be a MainActivity for the Facebook fallback and an Activity for getVideoSize().
 */
package com.belraria.videodownloader.utils;

import android.app.Activity;
import android.content.Context;

import com.belraria.videodownloader.MainActivity;
import com.belraria.videodownloader.downloadutility.FbFetch;
import com.belraria.videodownloader.downloadutility.IOnFetchCompleted;
import com.belraria.videodownloader.downloadutility.InstagramFetch;
import com.belraria.videodownloader.downloadutility.TwFetch;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FetchVideoUtils {
    public interface IQueryVideoSizeCallback{
        void onQueryFinished();
    }

    /**
     * Failure codes seen here: -1 after a hand-off to the in-app browser, 0 for an empty result
     * list, and any other value passed straight through from a fetcher, such as 407 from Facebook.
     */
    public interface IDownloadFinisheCallback {
        void onDownloadFinished(List<VideoHistoryModel> listVideo);
        void onDownloadFailed(int nErrCode);
    }

    public static int SOURCE_INPUT_URL = 1;
    public static int SOURCE_WEB_BROWSE = 2;

    public static FetchVideoUtils _this = null;

    public Context mCtx = null;
    public Object lock = new Object();

    /**
     * Each call replaces the stored context, so later callbacks use the context from the most
     * recent caller.
     */
    public static FetchVideoUtils sharedInstance(Context ctx) {
        if (_this == null) {
            _this = new FetchVideoUtils();
        }
        _this.setContext(ctx);
        return _this;
    }

    public FetchVideoUtils() {
    }

    private void setContext(Context ctx) {
        mCtx = ctx;
    }

    public void fetchVideo(
            final String szUrl,
            final int nFbSource,
            final int nInsSource,
            final IDownloadFinisheCallback downloadFinisheCallback) {

        // A URL that matches none of these substrings produces no callback at all.
        if (szUrl.contains("facebook.com") || szUrl.contains("//fb.watch")) {
            // URLs that contain this substring skip the fetcher entirely: they open in the browser
            // view and are reported as failed with -1.
            if (szUrl.contains("facebook.com/groups0000")) {
                ((MainActivity)mCtx).switchBrowseAndGo(szUrl);
                downloadFinisheCallback.onDownloadFailed(-1);
            } else {
                fetchFacebook(szUrl, nFbSource, downloadFinisheCallback);
            }
        } else if (szUrl.contains("twitter.com")) {
            fetchTwitter(szUrl, downloadFinisheCallback);
        } else if (szUrl.contains("instagram.com")) {
            fetchIns(szUrl, nInsSource, downloadFinisheCallback);
        }
    }

    private void fetchFacebook(
            final String szUrl,
            final int nSource,
            final IDownloadFinisheCallback downloadFinisheCallback) {

        FbFetch.getData(
                szUrl,
                new IOnFetchCompleted() {
                    @Override
                    public void onFetchCompleted(List<VideoHistoryModel> list) {
                        prepareData(list, downloadFinisheCallback);
                    }

                    @Override
                    public void onError(int nErrCode) {
                        // Error 407 goes straight to the caller. Any other error opens the URL in
                        // the browser view, unless the request already came from browsing, which
                        // would only reopen the same page; the caller then gets -1.
                        if (nErrCode == 407) {
                            downloadFinisheCallback.onDownloadFailed(nErrCode);
                        } else {
                            if (nSource != SOURCE_WEB_BROWSE) {
                                ((MainActivity) mCtx).switchBrowseAndGo(szUrl);
                            }
                            downloadFinisheCallback.onDownloadFailed(-1);
                        }
                    }
                });
    }

    private void fetchFb(String szUrl, IOnFetchCompleted iOnFetchCompleted) {
    }

    private void fetchTwitter(
            final String szUrl,
            final IDownloadFinisheCallback downloadFinisheCallback) {
        TwFetch.getData(
                szUrl,
                new IOnFetchCompleted() {
                    @Override
                    public void onFetchCompleted(List<VideoHistoryModel> list) {
                        prepareData(list, downloadFinisheCallback);
                    }

                    @Override
                    public void onError(int nErrCode) {
                        downloadFinisheCallback.onDownloadFailed(nErrCode);
                    }
                });

    }

    public void fetchIns(
            final String szUrl,
            final int nSource,
            final IDownloadFinisheCallback downloadFinisheCallback) {
        InstagramFetch.getData(
                mCtx,
                szUrl,
                nSource,
                new IOnFetchCompleted() {
                    @Override
                    public void onFetchCompleted(List<VideoHistoryModel> list) {
                        prepareData(list, downloadFinisheCallback);
                    }

                    @Override
                    public void onError(int nErrCode) {
                        downloadFinisheCallback.onDownloadFailed(nErrCode);
                    }
                });
    }

    private void prepareData(
            List<VideoHistoryModel> list,
            IDownloadFinisheCallback downloadFinisheCallback) {
        // An empty list counts as a failure with code 0. A null list would throw here.
        if (list.size() > 0) {
            downloadFinisheCallback.onDownloadFinished(list);
        } else {
            downloadFinisheCallback.onDownloadFailed(0);
        }
    }

    public void getVideoSize(
            final VideoHistoryModel videoInfo,
            IQueryVideoSizeCallback queryVideoSizeCallback) {
        // A size already above zero returns at once without invoking the callback. A size of 0, or
        // -1 from an earlier failed query, is queried again.
        final long  nVideoSize = videoInfo.size;
        if (nVideoSize > 0) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // All size queries share one lock, so only one HTTP request runs at a time and
                // later threads wait for it.
                synchronized (lock) {
                    // Any exception, including a malformed video_url or a timeout (20 s to
                    // connect, 10 s to read), ends with size -1 and the callback.
                    try {
                        URL url = new URL(videoInfo.video_url);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        // Asking for identity encoding keeps the server from compressing the body,
                        // so Content-Length is the real file size.
                        conn.setRequestProperty(
                                "Accept-Encoding", "identity");
                        conn.setRequestProperty("Referer", videoInfo.video_url);
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(10 * 1000);
                        conn.connect();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // getContentLength() returns -1 when the header is missing or the
                            // value does not fit in an int, so a 200 response can still leave size
                            // at -1.
                            final long fileLength = conn.getContentLength();
                            System.out.println(fileLength);
                            ((Activity)mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread through runOnUiThread, so both the
                                    // size update and the callback happen on the main thread.
                                    videoInfo.size = fileLength;
                                    queryVideoSizeCallback.onQueryFinished();
                                }
                            });
                        } else {
                            ((Activity)mCtx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoInfo.size = -1;
                                    queryVideoSizeCallback.onQueryFinished();
                                }
                            });
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        ((Activity)mCtx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoInfo.size = -1;
                                queryVideoSizeCallback.onQueryFinished();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
