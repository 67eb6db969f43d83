package com.belraria.videodownloader.vo;

/**
 * Extras of a tapped push message ("action", "title", "url").
 */
public class PushExtraParamsModel {
    public String action;
    public String title;
    public String url;
}
