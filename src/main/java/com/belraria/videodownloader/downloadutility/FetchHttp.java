package com.belraria.videodownloader.downloadutility;

import android.os.Handler;
import android.os.Looper;

import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The fetchers' shared plumbing: one GET with the given cookie, and a job run on its own thread
 * whose result reaches the callback once, on the main thread.
 */
final class FetchHttp {
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36";

    /** Work done off the main thread; an empty list means nothing was found. */
    interface Job {
        ArrayList<VideoHistoryModel> fetch() throws Exception;
    }

    /** Ends a job with the given error code. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    int code;
    /** The URL answered, after redirects. */
    String url;
    String body;

    static FetchHttp get(String url, String cookie, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", UA);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (cookie != null && cookie.length() > 0) {
            conn.setRequestProperty("Cookie", cookie);
        }
        FetchHttp r = new FetchHttp();
        try {
            r.code = conn.getResponseCode();
            r.url = conn.getURL().toString();
            InputStream in = r.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            r.body = out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
        return r;
    }

    /** The JSON value after the first "key": in a page or answer, or null. */
    static Object jsonAfter(String body, String key) throws JSONException {
        int i = body.indexOf("\"" + key + "\":");
        return i < 0 ? null : new JSONTokener(body.substring(i + key.length() + 3)).nextValue();
    }

    /** Fails with 405 for a missing page, with 0 for any other error status. */
    FetchHttp check() throws Fail {
        if (code == 404) {
            throw new Fail(405);
        }
        if (code >= 400) {
            throw new Fail(0);
        }
        return this;
    }

    static void run(final IOnFetchCompleted cb, final Job job) {
        new Thread(() -> {
            ArrayList<VideoHistoryModel> list = null;
            int err = 0;
            try {
                list = job.fetch();
            } catch (Fail e) {
                err = e.code;
            } catch (IOException e) {
                err = 404;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final ArrayList<VideoHistoryModel> result = list != null && list.size() > 0 ? list : null;
            final int code = err;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    cb.onFetchCompleted(result);
                } else {
                    cb.onError(code);
                }
            });
        }).start();
    }
}
