// Internal class of the statistics SDK: the
// WebViewClient that MIWebView puts in front of the app's own client; it passes on URL loading,
// page start and page finish, and every other callback keeps WebViewClient's own default.
package com.xiaomi.mistatistic.sdk;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class StatsWebViewClient extends WebViewClient {
    private final MIWebView mView;
    private final WebViewClient mClient;

    StatsWebViewClient(MIWebView view, WebViewClient client) {
        mView = view;
        mClient = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mClient != null ? mClient.shouldOverrideUrlLoading(view, url) : false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("MiStatWebView", "page started " + url);
        if (mClient != null) {
            mClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("MiStatWebView", "page finished " + url);
        if (mClient != null) {
            mClient.onPageFinished(view, url);
        }
    }
}
