// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads v20 API).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /**
     * Stand-in only: there is no ad network here, so every load ends in a network error, posted
     * on the main looper as the SDK delivers its callbacks.
     */
    public static void failLater(AdLoadCallback<?> loadCallback, AdListener listener) {
        LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "No ad network", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadCallback != null) loadCallback.onAdFailedToLoad(error);
            if (listener != null) listener.onAdFailedToLoad(error);
        });
    }
}
