/*
 * Takes the numeric tweet id from the link and fetches that tweet from the statuses/show API on
 * FetchHttp's worker thread. Each entry of extended_entities.media becomes one VideoHistoryModel.
 * Photos use their image URL as video_url, while videos and GIFs take their highest-bitrate mp4
 * variant. Entries left without a URL are dropped, and an empty list reaches the callback as error
 * 0.
 */
package com.belraria.videodownloader.downloadutility;

import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a tweet link (…/status/&lt;id&gt;) through the statuses/show API: one item per photo or
 * video of extended_entities, a video as its highest-bitrate mp4 variant.
 */
public class TwFetch {

    public static void getData(String url, IOnFetchCompleted cb) {
        FetchHttp.run(cb, () -> {
            // Matches both /status/ and /statuses/; for example, …/status/1234?s=20 gives the id
            // 1234.
            Matcher id = Pattern.compile("/status(?:es)?/(\\d+)").matcher(url);
            if (!id.find()) {
                throw new FetchHttp.Fail(408);
            }
            // The cookie is null, so no Cookie header is sent.
            FetchHttp r = FetchHttp.get("https://api.twitter.com/1.1/statuses/show.json?tweet_mode=extended&id=" + id.group(1), null);
            // A 403 is reported as 406 here; otherwise check() would turn it into 0.
            if (r.code == 403) {
                throw new FetchHttp.Fail(406);
            }
            JSONObject tweet = new JSONObject(r.check().body);
            JSONObject user = tweet.optJSONObject("user");
            JSONObject entities = tweet.optJSONObject("extended_entities");
            // A tweet without extended_entities gives an empty array, so the loop adds nothing.
            JSONArray media = entities == null ? new JSONArray() : entities.optJSONArray("media");
            ArrayList<VideoHistoryModel> list = new ArrayList<>();
            for (int i = 0; i < media.length(); i++) {
                JSONObject m = media.getJSONObject(i);
                VideoHistoryModel v = new VideoHistoryModel();
                // full_text is present in extended tweet mode; text is the fallback.
                v.title = tweet.optString("full_text", tweet.optString("text"));
                v.thumb_url = m.optString("media_url_https", null);
                if (user != null) {
                    v.user_name = user.optString("name");
                    v.user_profile_url = user.optString("profile_image_url_https", null);
                }
                JSONObject info = m.optJSONObject("video_info");
                if (info == null) {
                    v.media_type = VideoHistoryModel.MEDIA_TYPE_IMAGE;
                    v.video_url = v.thumb_url;
                } else {
                    v.media_type = "animated_gif".equals(m.optString("type"))
                            ? VideoHistoryModel.MEDIA_TYPE_ANIMATED_GIF : VideoHistoryModel.MEDIA_TYPE_MP4;
                    // Integer division truncates, so 7500 ms becomes 7 s.
                    v.time = info.optInt("duration_millis") / 1000;
                    JSONArray variants = info.getJSONArray("variants");
                    // Starting below zero lets a lone mp4 variant with no bitrate (optInt gives 0)
                    // still win; on a tie the first variant is kept. For example, bitrates 832000
                    // and 2176000 pick the second, and non-mp4 variants are never chosen.
                    int best = -1;
                    for (int k = 0; k < variants.length(); k++) {
                        JSONObject var = variants.getJSONObject(k);
                        if ("video/mp4".equals(var.optString("content_type")) && var.optInt("bitrate") > best) {
                            best = var.optInt("bitrate");
                            v.video_url = var.getString("url");
                        }
                    }
                }
                // A video with no mp4 variant, or a photo without media_url_https, keeps video_url
                // null and is skipped.
                if (v.video_url != null) {
                    list.add(v);
                }
            }
            if (list.size() > 1) {
                // Only the first row is flagged, which marks the whole list as one multi-media
                // set.
                list.get(0).is_multiply_media = true;
                // A multi-media row is downloaded as is; a GIF's conversion handles single rows only.
                for (VideoHistoryModel v : list) {
                    if (VideoHistoryModel.MEDIA_TYPE_ANIMATED_GIF.equals(v.media_type)) {
                        v.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
                    }
                }
            }
            return list;
        });
    }
}
