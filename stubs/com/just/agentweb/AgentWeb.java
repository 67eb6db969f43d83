// Stand-in for AgentWeb (com.just.agentweb, not served): the builder chain the app calls, over a plain
// android.webkit.WebView with JavaScript on, showing the given error layout when the main frame fails to load.
package com.just.agentweb;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AgentWeb {
    public enum SecurityType { DEFAULT_CHECK }

    private final WebView mWebView;

    private AgentWeb(WebView webView) {
        mWebView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        mWebView.loadUrl(url);
        return this;
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public WebCreator getWebCreator() {
        return new WebCreator();
    }

    public class WebLifeCycle {
        public void onResume() {
            mWebView.onResume();
            mWebView.resumeTimers();
        }

        public void onDestroy() {
            mWebView.stopLoading();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
    }

    public class WebCreator {
        public WebView getWebView() {
            return mWebView;
        }
    }

    public static class AgentBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private int mIndex;
        private ViewGroup.LayoutParams mParams;
        private WebViewClient mWebViewClient;
        private WebChromeClient mWebChromeClient;
        private int mErrorLayout;

        AgentBuilder(Activity activity) {
            mActivity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams params) {
            mParent = parent;
            mIndex = index;
            mParams = params;
            return this;
        }

        /** This stand-in draws no progress line (the app asks for colour 0, which shows nothing). */
        public AgentBuilder useDefaultIndicator(int color, int heightDp) {
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            mWebViewClient = client;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            mWebChromeClient = client;
            return this;
        }

        /** Pages are not checked here: the app only asks for the default check. */
        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        /** The error layout covers the page on a main-frame error; a tap on it reloads. */
        public AgentBuilder setMainFrameErrorView(int layout, int clickViewId) {
            mErrorLayout = layout;
            return this;
        }

        public AgentWeb createAgentWeb() {
            FrameLayout frame = new FrameLayout(mActivity);
            WebView web = new WebView(mActivity);
            web.getSettings().setJavaScriptEnabled(true);
            frame.addView(web);
            if (mErrorLayout != 0) {
                View error = LayoutInflater.from(mActivity).inflate(mErrorLayout, frame, false);
                error.setVisibility(View.GONE);
                error.setOnClickListener(v -> {
                    v.setVisibility(View.GONE);
                    web.reload();
                });
                frame.addView(error);
                mWebViewClient.mErrorView = error;
            }
            web.setWebViewClient(mWebViewClient);
            web.setWebChromeClient(mWebChromeClient);
            mParent.addView(frame, mIndex, mParams);
            return new AgentWeb(web);
        }
    }
}
