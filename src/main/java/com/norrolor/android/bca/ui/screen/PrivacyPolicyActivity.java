/*
 * Shows the privacy page from the configured web server in a WebView, with JavaScript on and zoom
 * off. A loading dialog stays up until the page finishes loading.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.ApiConfig;

public class PrivacyPolicyActivity extends Activity {
    WebView privacyPolicyWebView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_privacy_policy);
        privacyPolicyWebView = (WebView) findViewById(R.id.privacy_policy_webview);
        privacyPolicyWebView.loadUrl((ApiConfig.getWebServerUseSsl() ? "https://" : "http://") + ApiConfig.getWebServer() + ":" + ApiConfig.getWebServerPort() + "/privacy.html");
        // enable JavaScript, disable zooming
        WebSettings webSettings = privacyPolicyWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        BCAUtils.showLoadingDialog(getFragmentManager(), getString(R.string.loading_indicator_text));

        // onPageFinished dismisses the loading dialog shown above.
        privacyPolicyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                BCAUtils.dismissLoadingDialog();
            }
        });
    }
}
