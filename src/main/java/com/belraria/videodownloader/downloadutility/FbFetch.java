package com.belraria.videodownloader.downloadutility;

import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.net.URL;
import java.util.ArrayList;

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
            add(list, doc, "hd", FetchHttp.jsonAfter(r.body, "playable_url_quality_hd"));
            add(list, doc, "sd", FetchHttp.jsonAfter(r.body, "playable_url"));
            return list;
        });
    }

    private static void add(ArrayList<VideoHistoryModel> list, Document doc, String quality, Object src) {
        if (!(src instanceof String) || ((String) src).length() == 0) {
            return;
        }
        VideoHistoryModel v = new VideoHistoryModel();
        v.title = doc.select("meta[property=og:title]").attr("content");
        v.thumb_url = doc.select("meta[property=og:image]").attr("content");
        v.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
        v.quality = quality;
        v.video_url = (String) src;
        list.add(v);
    }
}
