package com.belraria.videodownloader.vo;

import e.a.a.a_2;

/**
 * Extends a_2 with the VideoHistoryModel entry this option refers to.
 */
public class OptionMenuExt extends a_2{
    public VideoHistoryModel videoHistoryModel;

    public VideoHistoryModel getVideoHistoryModel() {
        return videoHistoryModel;
    }

    public void setVideoHistoryModel(VideoHistoryModel videoHistoryModel) {
        this.videoHistoryModel = videoHistoryModel;
    }
}
