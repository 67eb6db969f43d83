package com.belraria.videodownloader.vo;

import android.app.Notification;
import android.widget.RemoteViews;

import com.belraria.videodownloader.utils.Utility;
import com.liulishuo.filedownloader.BaseDownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One fetched media item, and a row of td_video_history once downloaded. A row holding several
 * media keeps a JSON array of {media_type,duration,size,quality,url} in video_url and one local
 * path per item, comma-separated, in local_file_path. The media types are file extensions.
 */
@Table(name = "td_video_history")
public class VideoHistoryModel implements Serializable {
    public static final String MEDIA_TYPE_MP4 = "mp4";
    public static final String MEDIA_TYPE_IMAGE = "jpg";
    public static final String MEDIA_TYPE_AUDIO = "m4a";
    public static final String MEDIA_TYPE_WEBM = "webm";
    /** Downloaded as an mp4 named *.gif.mp4, then converted into a .gif file. */
    public static final String MEDIA_TYPE_ANIMATED_GIF = "gif.mp4";
    /** Only returned by getMediaType() for a row mixing media types. */
    public static final String MEDIA_TYPE_MUTIPLY = "multiply";

    @Column(name = "history_id", isId = true)
    public String history_id;
    @Column(name = "title")
    public String title;
    @Column(name = "video_url")
    public String video_url;
    @Column(name = "origin_url")
    public String origin_url;
    @Column(name = "thumb_url")
    public String thumb_url;
    @Column(name = "user_name")
    public String user_name;
    @Column(name = "user_profile_url")
    public String user_profile_url;
    @Column(name = "media_type")
    public String media_type;
    @Column(name = "local_file_path")
    public String local_file_path;
    @Column(name = "audio_url")
    public String audio_url;
    @Column(name = "audio_local_file")
    public String audio_local_file;
    @Column(name = "create_time")
    public String create_time;
    @Column(name = "is_download_finished")
    public int is_download_finished;
    @Column(name = "is_audio_download_finished")
    public int is_audio_download_finished;
    @Column(name = "is_private")
    public int is_private;
    /** Duration in seconds, 0 when unknown. */
    @Column(name = "time")
    public int time;
    /** Bytes; 0 unknown, -1 when the size query failed. */
    @Column(name = "size")
    public long size;
    @Column(name = "has_download_size")
    public long has_download_size;
    @Column(name = "media_tags")
    public String media_tags;

    public int download_id;
    public int notify_id;
    public float download_percent;
    public float has_download_percent;
    public boolean is_downloading;
    public boolean isMergeingAV;
    public transient BaseDownloadTask downloadTask;
    public transient RemoteViews remoteView;
    public transient Notification notification;
    /** "hd", "sd", "audio" or "watch_sd" in the Facebook chooser. */
    public String quality;
    public String video_quality;
    public boolean is_can_clicked = true;
    public boolean is_query_size;
    public boolean is_checked;
    public boolean is_show_checked;
    public boolean is_multiply_media;
    public String stories_item_pk;
    public String date;

    private transient long lastUpdateUITime;

    public String getTitle() {
        if (title != null && title.length() > 0) {
            return title;
        }
        if (user_name != null && user_name.length() > 0) {
            return user_name;
        }
        return local_file_path == null ? "" : new File(local_file_path.split("[,]")[0]).getName();
    }

    /** The JSON items of a multi-media row, or null for a single media. */
    private JSONArray getItems() {
        try {
            return video_url != null && video_url.startsWith("[") ? new JSONArray(video_url) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A multi-media row gives the items' common type, or MEDIA_TYPE_MUTIPLY when they differ. */
    public String getMediaType() {
        JSONArray items = getItems();
        String type = media_type == null ? "" : media_type;
        if (items == null || items.length() == 0) {
            return type;
        }
        type = items.optJSONObject(0).optString("media_type");
        for (int i = 1; i < items.length(); i++) {
            if (!type.equals(items.optJSONObject(i).optString("media_type"))) {
                return MEDIA_TYPE_MUTIPLY;
            }
        }
        return type;
    }

    public int getMediaCount() {
        JSONArray items = getItems();
        return items == null ? 1 : items.length();
    }

    public boolean isMulitiplyMedia() {
        return getMediaCount() > 1;
    }

    public String getVideoUrlByIndex(int index) {
        JSONArray items = getItems();
        if (items == null) {
            return video_url;
        }
        JSONObject item = items.optJSONObject(index);
        return item == null ? null : item.optString("url", null);
    }

    public String getLocalUrlByIndex(int index) {
        if (local_file_path == null || getItems() == null) {
            return local_file_path;
        }
        String[] paths = local_file_path.split("[,]");
        return index < paths.length ? paths[index] : null;
    }

    public boolean isVideo() {
        String type = getMediaType();
        return MEDIA_TYPE_MP4.equals(type) || MEDIA_TYPE_WEBM.equals(type) || MEDIA_TYPE_ANIMATED_GIF.equals(type);
    }

    /** "mm:ss" or "h:mm:ss"; "" when the duration is unknown. */
    public String getVideoTime() {
        if (time <= 0) {
            return "";
        }
        int h = time / 3600, m = time / 60 % 60, s = time % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    private static String getMbDesc(long bytes) {
        return String.format(Locale.US, "%.2fMB", Math.max(bytes, 0) / 1048576f);
    }

    public String getMbSizeDesc() {
        return getMbDesc(size);
    }

    public String getHasDownloadMbSizeDesc() {
        return getMbDesc(has_download_size);
    }

    /** media_tags, or else the #hashtags of the title separated by spaces. */
    public String getTags() {
        if (media_tags != null && media_tags.length() > 0) {
            return media_tags;
        }
        StringBuilder tags = new StringBuilder();
        Matcher matcher = Pattern.compile("#[\\p{L}\\p{N}_]+").matcher(title == null ? "" : title);
        while (matcher.find()) {
            tags.append(tags.length() > 0 ? " " : "").append(matcher.group());
        }
        return tags.toString();
    }

    /** True at most every 500 ms, so progress ticks do not flood the notification and the list. */
    public boolean isNeedUpdateUI() {
        long now = System.currentTimeMillis();
        if (now - lastUpdateUITime < 500) {
            return false;
        }
        lastUpdateUITime = now;
        return true;
    }

    public boolean isStoriesUrl() {
        return Utility.isStoriesUrl(origin_url);
    }

    public boolean isFbUrl() {
        return Utility.isFacebookUrl(origin_url);
    }

    public boolean isInstgramUrl() {
        return Utility.isInsUrl(origin_url);
    }

    public boolean isNormalInstgramUrl() {
        return isInstgramUrl() && !isStoriesUrl();
    }
}
