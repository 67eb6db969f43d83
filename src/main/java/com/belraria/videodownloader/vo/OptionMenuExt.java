package com.belraria.videodownloader.vo;

import me.kareluo.ui.OptionMenu;

/**
 * Extends OptionMenu with the VideoHistoryModel entry this option refers to.
 */
public class OptionMenuExt extends OptionMenu{
    public VideoHistoryModel videoHistoryModel;

    public VideoHistoryModel getVideoHistoryModel() {
        return videoHistoryModel;
    }

    public void setVideoHistoryModel(VideoHistoryModel videoHistoryModel) {
        this.videoHistoryModel = videoHistoryModel;
    }
}
