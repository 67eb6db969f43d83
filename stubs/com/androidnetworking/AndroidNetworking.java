// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking, not served):
// the calls the app makes, with the HTTP work handed to OkHttp.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    /** The client every request goes through, made by initialize. */
    public static OkHttpClient sClient;

    public static void initialize(Context context) {
        sClient = new OkHttpClient();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
