// Stand-in for Fast Android Networking's ANRequest (not served): a GET with headers whose answer comes as a string.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final Request mRequest;

    ANRequest(Request request) {
        mRequest = request;
    }

    /**
     * Sends the request in the background and answers the listener on the main thread: the body
     * for a 2xx answer, an ANError for any other answer or a failed connection.
     */
    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.sClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(e.toString())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    String body = r.body().string();
                    main.post(() -> listener.onResponse(body));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    public static class GetRequestBuilder {
        private final Request.Builder mBuilder;

        public GetRequestBuilder(String url) {
            mBuilder = new Request.Builder().url(url);
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            mBuilder.addHeader(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(mBuilder.build());
        }
    }
}
