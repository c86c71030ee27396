/*
 * Shows one web page full-screen, in a WebView created in onCreate with JavaScript on, loading the
 * intent's "Url" extra. onBackPressed uses the stored webView to step back through its history,
 * and it closes the screen only when no history is left.
 */
package com.solnevik.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页界面：加载 "Url"，页面内的链接在本界面打开，返回键先回退网页历史
 */
public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
