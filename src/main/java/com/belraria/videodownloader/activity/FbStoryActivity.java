/*
 * Opens the URL from the "url" extra in a WebView with JavaScript on and the page's wide viewport
 * honoured, and logs each resource URL the page loads. onBaseCreate reads the URL; initControl
 * configures the WebView and starts loading it.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.xutils.x;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_fb_story)
public class FbStoryActivity extends BaseFragmentActivity {

    public final String TAG = "FbStoryActivity";
    @ViewInject(R.id.webview) public WebView webview;

    public String mszUrl;

    public static void navThis(Context ctx, String szUrl) {
        Intent it = new Intent(ctx, FbStoryActivity.class);
        it.putExtra("url", szUrl);
        ctx.startActivity(it);
    }

    @Override
    public void initControl() {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        webview.loadUrl(mszUrl);
        webview.setWebChromeClient(new WebChromeClient());
        // Installing a WebViewClient keeps link navigation inside this WebView. Its onLoadResource
        // runs the default handling first, then writes every sub-resource URL (scripts, images,
        // media) to the info log under TAG.
        webview.setWebViewClient( new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.i(TAG, url);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mszUrl = mIntent.getStringExtra("url");
    }
}
