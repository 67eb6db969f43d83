// Stand-in for Google Mobile Ads' AdSize (play-services-ads v20 API).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Size in dp.
     */
    public AdSize(int width, int height) {
    }
}
