/*
 * Shows a web page, by default the privacy policy, inside a WebView with a title above it. The URL
 * and title come from intent extras, and AppConfig.DEFAULT_PRIVACY_URL and a string resource serve
 * as fallbacks. Back first steps through the WebView's history, then closes the screen, and
 * onDestroy destroys the WebView.
 */
package com.ixsarix.xyzj;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 隐私政策 / 用户协议网页。extra_url 与 extra_title 指定页面，缺省时打开默认隐私政策。
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * Both extras are optional. A null or empty value uses the default.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(url)) {
            url = AppConfig.DEFAULT_PRIVACY_URL;
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.privacy_policy_title);
        }

        TextView titleView = findViewById(R.id.privacy_title);
        titleView.setText(title);

        webView = findViewById(R.id.privacy_webview);
        // A plain client keeps every link inside this WebView instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // Back walks the page history first, then leaves the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // canGoBack is false on the first loaded page, so back from there closes the
                // screen.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy, while the activity is still in its
            // destroy step.
            webView.destroy();
        }
        super.onDestroy();
    }
}
