package com.belraria.videodownloader.downloadutility;

import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a Facebook video link (watch, videos, reel, story, video.php, fb.watch) by loading its
 * page with the browse tab's cookies and reading the video's playable_url (sd) and
 * playable_url_quality_hd (hd) from the page's data. A page that needs a login gives 407.
 */
public class FbFetch {

    public static void getData(String url, IOnFetchCompleted cb) {
        FetchHttp.run(cb, () -> {
            FetchHttp r = FetchHttp.get(url, GlobalSetting.COOKIE_FACEBOOK);
            if (new URL(r.url).getPath().startsWith("/login") || r.body.contains("id=\"login_form\"")) {
                throw new FetchHttp.Fail(407);
            }
            Document doc = Jsoup.parse(r.check().body);
            ArrayList<VideoHistoryModel> list = new ArrayList<>();
            add(list, doc, "hd", jsonString(r.body, "playable_url_quality_hd"));
            add(list, doc, "sd", jsonString(r.body, "playable_url"));
            return list;
        });
    }

    private static void add(ArrayList<VideoHistoryModel> list, Document doc, String quality, String src) {
        if (src == null || src.length() == 0) {
            return;
        }
        VideoHistoryModel v = new VideoHistoryModel();
        v.title = doc.select("meta[property=og:title]").attr("content");
        v.thumb_url = doc.select("meta[property=og:image]").attr("content");
        v.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
        v.quality = quality;
        v.video_url = src;
        list.add(v);
    }

    /** The string value of "key":"…" in the page's JSON, unescaped, or null. */
    private static String jsonString(String body, String key) throws Exception {
        Matcher m = Pattern.compile("\"" + key + "\":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(body);
        return m.find() ? new JSONArray("[" + m.group(1) + "]").getString(0) : null;
    }
}
