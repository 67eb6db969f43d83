package com.belraria.videodownloader.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.io.File;

/**
 * Glide loads into list and dialog images. A null or empty source clears the image.
 */
public class ImageLoadingUtils {

    public static void loadingImage(ImageView view, String url) {
        Glide.with(view).load(url).into(view);
    }

    /**
     * The first downloaded file when it is an image on disk, else the url.
     */
    public static void loadingImage(ImageView view, String url, String localPath) {
        File file = new File(Utility.getSafeString(localPath).split("[,]")[0]);
        boolean isLocalImage = file.isFile() && file.getName().endsWith(VideoHistoryModel.MEDIA_TYPE_IMAGE);
        Glide.with(view).load(isLocalImage ? file : url).into(view);
    }

    /**
     * A frame of a video, from a local file (the first of a comma list) or an http(s) url.
     */
    public static void loadingImageWithVideoUrl(ImageView view, String videoFileOrUrl) {
        String path = Utility.getSafeString(videoFileOrUrl).split("[,]")[0];
        Glide.with(view).load(path.startsWith("http") ? path : new File(path)).into(view);
    }
}
