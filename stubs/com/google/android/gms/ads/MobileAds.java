// Stand-in for Google Mobile Ads' MobileAds (play-services-ads v20 API): there is no ad network here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Nothing to start: every ad load reports a network error.
     */
    public static void initialize(Context context) {
    }
}
