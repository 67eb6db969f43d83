// Stand-in for AgentWeb's com.just.agentweb.WebViewClient (not served): android.webkit's client that also shows
// the error view AgentWeb gave it when the main frame fails to load.
package com.just.agentweb;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    View mErrorView;

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && mErrorView != null) {
            mErrorView.setVisibility(View.VISIBLE);
        }
    }
}
