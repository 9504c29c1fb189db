/*
 * Shows one web page, passed as an intent extra, in a WebView with a close button that finishes
 * the activity. createIntent builds the intent that onCreate reads back under urlExtraKey, and
 * onDestroy releases the WebView.
 */
package org.fenberex.dialmyapp.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ViewIds;
import app.config.LayoutIds;

public class SimpleWebViewActivity extends AppCompatActivity {
    public WebView webView;
    public ImageButton close;
    public static String urlExtraKey = "urlExtraKey";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start this
     * activity.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class).putExtra(urlExtraKey, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(LayoutIds.activity_simple_web_view);

        webView = findViewById(ViewIds.webview);
        // Scripts are allowed to run, while file access, geolocation and plugins are turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if(request != null)
                    view.loadUrl(request.getUrl().toString());
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);


        // A missing extra gives null here.
        String url = getIntent().getStringExtra(urlExtraKey);
        webView.loadUrl(url);

        close = findViewById(ViewIds.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super so its resources are released while the activity
        // is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
