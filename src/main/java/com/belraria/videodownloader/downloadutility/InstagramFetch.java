package com.belraria.videodownloader.downloadutility;

import android.content.Context;

import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * Resolves an Instagram link: a post, reel or tv page (its embed form when not logged in), the
 * reels_media API link built for stories, or another api/v1 link. Logged-in pages and the API
 * carry the v1 "items" (carousel_media, video_versions, image_versions2); the embed page carries
 * the GraphQL "shortcode_media" node. Every media of the post becomes one item.
 */
public class InstagramFetch {

    /**
     * The link itself says whether the embed form or the logged-in page is asked for; ctx and
     * nSource are not needed for that.
     */
    public static void getData(Context ctx, String url, int nSource, IOnFetchCompleted cb) {
        FetchHttp.run(cb, () -> {
            if (!new URL(url).getPath().matches(".*/(p|reel|reels|tv|stories|api)/.+")) {
                throw new FetchHttp.Fail(408);
            }
            String body = FetchHttp.get(url, GlobalSetting.COOKIE_INS, "X-IG-App-ID", "936619743392459").check().body;
            ArrayList<VideoHistoryModel> list = new ArrayList<>();
            Object node = FetchHttp.jsonAfter(body, "shortcode_media");
            Object items = FetchHttp.jsonAfter(body, "items");
            if (node instanceof JSONObject) {
                addNode(list, (JSONObject) node, (JSONObject) node);
            } else if (items instanceof JSONArray) {
                JSONArray array = (JSONArray) items;
                for (int k = 0; k < array.length(); k++) {
                    addItem(list, array.getJSONObject(k), array.getJSONObject(k));
                }
            }
            if (list.isEmpty() && body.contains("\"is_private\":true")) {
                throw new FetchHttp.Fail(406);
            }
            if (list.size() > 1) {
                list.get(0).is_multiply_media = true;
            }
            return list;
        });
    }

    /** A v1 item (post, carousel child or story item); caption and user come from its post. */
    private static void addItem(ArrayList<VideoHistoryModel> list, JSONObject it, JSONObject post) throws JSONException {
        JSONArray children = it.optJSONArray("carousel_media");
        for (int k = 0; children != null && k < children.length(); k++) {
            addItem(list, children.getJSONObject(k), post);
        }
        if (children != null) {
            return;
        }
        JSONObject images = it.optJSONObject("image_versions2");
        JSONObject image = images == null ? new JSONObject() : images.getJSONArray("candidates").getJSONObject(0);
        JSONArray videos = it.optJSONArray("video_versions");
        JSONObject video = videos == null ? null : videos.getJSONObject(0);
        JSONObject size = video == null ? image : video;
        JSONObject caption = post.optJSONObject("caption");
        add(list, video == null ? null : video.getString("url"), image.optString("url", null), size.optInt("width"),
                size.optInt("height"), it.optDouble("video_duration", 0), it.optString("id").split("_")[0],
                caption == null ? "" : caption.optString("text"), post.optJSONObject("user"));
    }

    /** A GraphQL node (GraphImage, GraphVideo, or GraphSidecar with its children). */
    private static void addNode(ArrayList<VideoHistoryModel> list, JSONObject n, JSONObject post) throws JSONException {
        JSONObject children = n.optJSONObject("edge_sidecar_to_children");
        if (children != null) {
            JSONArray edges = children.getJSONArray("edges");
            for (int k = 0; k < edges.length(); k++) {
                addNode(list, edges.getJSONObject(k).getJSONObject("node"), post);
            }
            return;
        }
        JSONObject dims = n.optJSONObject("dimensions");
        JSONObject caption = post.optJSONObject("edge_media_to_caption");
        JSONArray captions = caption == null ? new JSONArray() : caption.getJSONArray("edges");
        add(list, n.optBoolean("is_video") ? n.getString("video_url") : null, n.optString("display_url", null),
                dims == null ? 0 : dims.optInt("width"), dims == null ? 0 : dims.optInt("height"),
                n.optDouble("video_duration", 0), n.optString("id"),
                captions.length() == 0 ? "" : captions.getJSONObject(0).getJSONObject("node").optString("text"),
                post.optJSONObject("owner"));
    }

    /** One media: the video if there is one (the image being its cover), else the image. */
    private static void add(ArrayList<VideoHistoryModel> list, String video, String image, int width, int height,
                            double duration, String pk, String title, JSONObject user) {
        String url = video != null ? video : image;
        if (url == null || url.length() == 0) {
            return;
        }
        VideoHistoryModel v = new VideoHistoryModel();
        v.media_type = video != null ? VideoHistoryModel.MEDIA_TYPE_MP4 : VideoHistoryModel.MEDIA_TYPE_IMAGE;
        v.video_url = url;
        v.thumb_url = image;
        if (width > 0) {
            v.video_quality = width + "x" + height;
        }
        v.time = (int) Math.round(duration);
        v.stories_item_pk = pk;
        v.title = title;
        if (user != null) {
            v.user_name = user.optString("username");
            v.user_profile_url = user.optString("profile_pic_url", null);
        }
        list.add(v);
    }
}
