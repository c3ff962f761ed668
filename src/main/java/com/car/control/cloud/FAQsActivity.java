/*
 * Full-screen help page that loads one of two FAQ URLs into a WebView depending on the edition
 * reported by CloudManager, and keeps link navigation inside that WebView.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.car.control.BaseActivity;
import com.car.control.R;

public class FAQsActivity extends BaseActivity {
    private final String faqUrlPrimary = "http://help.dashcam.example/faq.html?from=android";
    private final String faqUrlFallback = "http://www.recorderhelp.example/faq.html?from=android";
    private final String logTag = "CavSvc_FAQsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

        // The action bar can be null depending on the theme, in which case the styling is skipped.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,
                    getString(R.string.faqs),
                    getString(R.string.setting_fragment));
        }

        WebView webView = (WebView) findViewById(R.id.faqs_webview);
        // Global and partner editions get faqUrlFallback; every other edition gets faqUrlPrimary.
        if (CloudManager.getInstance().isGlobalEdition() || CloudManager.getInstance().isPartnerEdition()) {
        	webView.loadUrl(faqUrlFallback);
        } else {
        	webView.loadUrl(faqUrlPrimary);
        }
        
        // Loading each tapped link into the same view and returning true keeps navigation in this
        // WebView instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(logTag, "onProgressChanged:newProgress = " + newProgress);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home acts as back, and every item, handled or not, returns true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
