package com.dorronia.support;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronia.pro.R;

/**
 * Shows the local asset or remote webpage given by the extra "info_url", such as the Terms of
 * Service or the Privacy Policy.
 */
public class InfoActivity extends BaseAlertActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        WebView webView = findViewById(R.id.info_web_view);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("info_url"));
    }
}
