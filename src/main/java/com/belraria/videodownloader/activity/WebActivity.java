/*
 * Loads a given URL in a WebView with JavaScript enabled. The URL and title arrive as intent
 * extras in onBaseCreate. initControl shows the logo image when the title is "instagram" and
 * otherwise sets the title text, and initData configures the view and loads the page. The client
 * callbacks mostly only log.
 */
package com.belraria.videodownloader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;

import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseFragmentActivity {

    /**
     * "instagram" is the title MultiplyPreviewActivity passes to get the logo header.
     */
    public static void navThis(Context ctx, String szUrl, String szTitle){
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra("url", szUrl);
        intent.putExtra("title", szTitle);
        ctx.startActivity(intent);
    }
    public String mszUrl;
    public String mszTitle;
    @ViewInject(R.id.webview)
    public WebView webview;
    @ViewInject(R.id.img_logo)
    public ImageView img_logo;
    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        mszUrl = mIntent.getStringExtra("url");
        mszTitle = mIntent.getStringExtra("title");
    }

    @Override
    public void initControl() {
        // Putting the constant first means a missing title extra does not throw here.
        if("instagram".equals(mszTitle)){
            img_logo.setVisibility(View.VISIBLE);
        }else{
            setStatusTitle(mszTitle);
        }
    }

    @Override
    public void initData() {
        initAgentWeb();
    }

    private void initAgentWeb(){


        // Both clients are set before loadUrl, so the first load already goes through them.
        WebSettings set = webview.getSettings();
        set.setJavaScriptEnabled(true);
        webview.setWebChromeClient(mWebChromeClient);
        webview.setWebViewClient(mWebViewClient);
        webview.loadUrl(mszUrl);
    }
    public WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // Logs every resource URL under the tag "WebView1".
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i("WebView1", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // Returning false lets the WebView load each link itself; only the path is logged.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.i("WebView",request.getUrl().getPath());
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    };

    public WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
