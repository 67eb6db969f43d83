/*
 * Opens the Instagram login page in an AgentWeb view and returns the browser's cookies to the
 * caller once a session cookie appears. onBaseCreate sets the layout, fixes the URL and colours
 * the status bar. initControl finds the views and offsets the container by the status-bar height,
 * and initData shows the URL and builds the AgentWeb. Leaving without logging in also returns
 * RESULT_OK but with no data, so callers tell success apart by the "cookie" extra.
 */
package com.belraria.videodownloader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.utils.StatusBarUtil;
import com.belraria.videodownloader.utils.Utility;

public class InsLoginWebActivity extends BaseFragmentActivity {

    public String mszUrl;
    public AgentWeb mAgentWeb;
    public LinearLayout ll_container;
    public TextView tv_url;

    public static void navThis(Context ctx, String szUrl) {
        Intent it = new Intent(ctx, InsLoginWebActivity.class);
        it.putExtra("url", szUrl);
        ctx.startActivity(it);
    }

    @Override
    public void initControl() {
        // These lookups need the layout set in onBaseCreate, since this class has no ContentView
        // annotation.
        ll_container = findViewById(R.id.ll_container);
        tv_url = findViewById(R.id.tv_url);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_container.getLayoutParams();
        // Adds a top margin equal to the status-bar height to the container's existing params.
        layoutParams.setMargins(0, Utility.getStatusBarHeight(), 0, 0);
    }

    @Override
    public void initData() {
        tv_url.setText(mszUrl);

        initAgentWeb();
    }

    @Override
    public void onBaseCreate() {
        setContentView(R.layout.activity_inslogin_web);

        mszUrl = "https://www.instagram.com/accounts/login/";

        StatusBarUtil.setColor(this, Color.BLACK);
    }

    public WebViewClient mWebViewClient = new WebViewClient() {

        // Logs every resource URL the login page loads.
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i("WebView1", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Reads the cookies stored for the login URL after every finished page, including
            // redirects that follow a successful sign-in.
            String cookie = CookieManager.getInstance().getCookie(mszUrl);
            cookie = Utility.getSafeString(cookie);

            // Logged in once the session cookie is present
            if (cookie.contains("sessionid=")) {
                // Returns the whole cookie string, not just the session value, under the "cookie"
                // extra and closes the screen.
                Intent it = new Intent();
                it.putExtra("cookie", cookie);
                setResult(Activity.RESULT_OK, it);
                finish();
            }

            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("WebView", url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
    };

    public WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    };

    @Override
    public void onBackClick(View view) {
        // Set before the base back handling so the result is in place when the activity finishes.
        setResult(Activity.RESULT_OK);
        super.onBackClick(view);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // mAgentWeb is created in initData, so this forwarding, and the one in onResume, need
        // initData to have run first.
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    private void initAgentWeb() {
        // Attaches the web view to ll_container so it fills it, routes callbacks to the two
        // clients above, uses a custom error layout for main-frame failures and starts loading
        // mszUrl.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(ll_container, -1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(0, 0)
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(mWebChromeClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .createAgentWeb()
                .ready()
                .go(mszUrl);
        // Third-party cookies are enabled on the WebView that AgentWeb created, so cookies set by
        // other domains during login are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mAgentWeb.getWebCreator().getWebView(), true);
    }

    @Override
    public void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();//恢复
        super.onResume();
    }
}
