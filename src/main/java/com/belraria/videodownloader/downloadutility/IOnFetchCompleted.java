package com.belraria.videodownloader.downloadutility;

import com.belraria.videodownloader.vo.VideoHistoryModel;

import java.util.List;

/**
 * Result of a fetcher's getData, called exactly once on the main thread: a non-empty mutable
 * list, or an error code (0 nothing found, 404 network, 405 not found, 406 private account,
 * 407 Facebook login needed, 408 profile link).
 */
public interface IOnFetchCompleted {
    void onFetchCompleted(List<VideoHistoryModel> list);

    void onError(int nErrCode);
}
