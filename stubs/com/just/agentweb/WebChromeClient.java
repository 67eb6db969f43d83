// Stand-in for AgentWeb's com.just.agentweb.WebChromeClient (not served): android.webkit's client as it is.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
