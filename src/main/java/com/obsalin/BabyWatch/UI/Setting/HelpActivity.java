/*
 * Help screen that loads an FAQ page chosen by the current watch's product type. "ZHS01" gets its
 * own page, and any other type, or no current watch, gets the public page. The page loads with
 * JavaScript enabled and no cache, and links stay inside the same WebView.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;

/**
* @brief 帮助页面
*
*/
public class HelpActivity extends BaseActivity {
    /**
     * Set in onCreate before it is loaded.
     */
    private String helpUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        setToolbarTitle(R.string.help);
        WebView wvHelp = (WebView)findViewById(R.id.wv_help);
        // With no current watch, the public page is used.
        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() != null) {
            switch (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getProductType()) {
                case "ZHS01":
                    helpUrl = "http://faq-host.example/watch/cfg/zhihuisan/faq.html";
                    break;
                default:
                    helpUrl ="http://faq-host.example/watch/cfg/public/faq.html";
                    break;
            }
        } else {
            helpUrl ="http://faq-host.example/watch/cfg/public/faq.html";
        }
        // If the layout has no such view, nothing is loaded.
        if (wvHelp != null) {
            WebSettings webSettings = wvHelp.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes every visit fetch the page again.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvHelp.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the link here and returning true keeps navigation inside this
                    // WebView instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            wvHelp.loadUrl(helpUrl);
        }
    }
}
