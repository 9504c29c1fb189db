package org.fenberex.dialmyapp.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.config.SharedProperties;
import app.config.ViewIds;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * Base of the library's pages: a WebViewActivity that loads its page only once the page's shared
 * properties can be set, takes its title and icon from the intent ("title", "icon", or "no_title"
 * to hide the bar) and can show the advert close button.
 */
public class LucyAwareActivity extends WebViewActivity {
    /**
     * The page's __LucyConnector__ properties; the same object as lucyConnector.
     */
    public SharedProperties sharedProps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DMAController.getStoppedState(getApplicationContext())) return;

        sharedProps = lucyConnector;
        applyTitle();
        startLucyPage();
        onActivityReady();
    }

    /**
     * WebViewActivity loads the url while it sets up the connector; here that waits until the
     * subclass has set its properties in refreshPage.
     */
    @Override
    public void loadUrlFromIntent() {
        if (sharedProps != null) {
            super.loadUrlFromIntent();
        }
    }

    public void startLucyPage() {
        refreshPage();
    }

    /**
     * Loads the intent's url again; subclasses set their shared properties first.
     */
    public void refreshPage() {
        loadUrlFromIntent();
    }

    public void onActivityReady() {
        logMessage("activity ready");
    }

    public final void applyTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (getIntent().getBooleanExtra("no_title", false)) {
            actionBar.hide();
            return;
        }
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        String icon = getIntent().getStringExtra("icon");
        if (!TextUtils.isEmpty(icon) && iconManager != null) {
            iconManager.getData(icon, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap bitmap) {
                    if (bitmap == null) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActionBar bar = getSupportActionBar();
                            if (bar != null) bar.setIcon(new BitmapDrawable(getResources(), bitmap));
                        }
                    });
                }
            });
        }
    }

    public void showAdvert() {
        findViewById(ViewIds.button_close_advert).setVisibility(View.VISIBLE);
    }

    public void hideAdvert() {
        findViewById(ViewIds.button_close_advert).setVisibility(View.GONE);
    }

    /**
     * True while the page may not draw over other apps, which incoming calls need.
     */
    public boolean shouldRequestOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this);
    }
}
