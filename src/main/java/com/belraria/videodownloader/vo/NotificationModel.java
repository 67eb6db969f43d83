package com.belraria.videodownloader.vo;

import java.io.Serializable;

/**
 * What a notification tap asks MainActivity to do. objParam is a VideoHistoryModel for
 * ACTION_PLAY_VIDEO and the copied url for "clipData".
 */
public class NotificationModel implements Serializable {
    public static final String ACTION_NAV_DOWNLOAD = "navDownload";
    public static final String ACTION_PLAY_VIDEO = "playVideo";

    public String action;
    public Object objParam;
}
