/*
 * A WebView whose setWebViewClient always wraps the given client, together with this view, in a
 * StatsWebViewClient before installing it.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MIWebView extends WebView {

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new StatsWebViewClient(this, client));
    }

    protected MIWebView()
    {
        super((Context)null);
    }
}
