/*
 * Hosts the inbox screen for the "Wyden" profile: startLucyPage loads the profile's own view URL
 * or a default server page, then shows an advert if the profile asks for one. When the activity
 * launched with request code 1 returns, its result sets the first-start preference and overlay
 * permission may be requested. When the overlay settings screen returns (code 1234), a "DMA Start"
 * profile event is stored. onResume clears the digital-assistant start flag and runs any refresh
 * queued through reloadPending.
 */
package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import app.company.profiles.CompanyProfile;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.ProfilePlugin;

public class InboxActivity extends NotificationActivity {
    public static boolean reloadPending;
    public CompanyProfileManager profileManager;

    public static Intent newIntent(ContextWrapperEx context) {
        Intent intent = new Intent(context, InboxActivity.class);
        // NEW_TASK allows starting from a context that is not an activity; CLEAR_TOP brings back
        // an existing instance and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void refreshPage() {
        super.refreshPage();
    }

    @Override
    public void startLucyPage() {
        if (DMAController.getStoppedState(getApplicationContext())) {
            return;
        }
        String url = "http://" + RestClientConfiguration.getAPIServerHost(getApplicationContext()) + "/assets/lucy/standard.html?profile=Wyden";

        // With no profileManager the whole load is skipped, including the intent extra and the
        // parent call.
        if (profileManager != null) {
            CompanyProfile profile = profileManager.findCompanyProfile("Wyden");

            if (profile != null) {
                String urlInCompanyProfile = profile.getProfileViewUrl();

                if (!TextUtils.isEmpty(urlInCompanyProfile)) {
                    url = urlInCompanyProfile;
                }
            }

            getIntent().putExtra("url", url);
            super.startLucyPage();

            // Checked after the page load call, so the advert is shown only once the load has been
            // started.
            if ((profile != null) && (profile.isShowAd())) {
                showAdvert();
            }
        }
    }

    public final void sendDmaStartEvent() {
        // The stored "DMA Start" prefs are read, the flag is added and the object is written back;
        // if put throws, the error is logged and the object is written back without the flag.
        JSONObject params = ProfilePlugin.getProfilePrefs(this, "DMA Start");
        try {
            params.put("isDigitalAssistantActivated", true);
        } catch (JSONException e) {
            BaseApplication.logError("Exception" + e);
        }

        ProfilePlugin.putProfilePrefs(this, "DMA Start", params);
    }

    public final void requestOverlayPermission() {
        // Overlay permission is a runtime setting only from API 23, so older devices skip this, as
        // do devices where it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // ask for permission (requested result with request code 1234)
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1234);
        }
    }

    @Override
    public void closeAdvert(View view) {
        hideAdvert();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                // Only RESULT_OK marks the first start as done; a cancel or any other result
                // leaves it true, so the next start is treated as a first start again.
                if (resultCode == Activity.RESULT_OK) {
                    PreferencesHolder prefs = new PreferencesHolder(this);
                    prefs.putBoolean("lucy.me.PREF_KEY_FIRST_START", false);
                } else {
                    PreferencesHolder prefs = new PreferencesHolder(this);
                    prefs.putBoolean("lucy.me.PREF_KEY_FIRST_START", true);
                }

                if(super.shouldRequestOverlayPermission()) {
                    requestOverlayPermission();
                }
                break;
            }
            // The result code is not checked, so the event is stored whether or not the user
            // granted the permission.
            case 1234:
                sendDmaStartEvent();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferencesHolder prefs = new PreferencesHolder(this);
        boolean firstTime = prefs.getBoolean("lucy.me.PREF_KEY_FIRST_START", true);
        // Set before super.onCreate so the extra is on the intent while the parent builds the
        // screen.
        getIntent().putExtra("no_title", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logMessage("onRequestPermissionsResult called");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesHolder prefs = new PreferencesHolder(this);
        // Reset on every resume, before any queued refresh runs.
        prefs.putBoolean("lucy.me.START_DIGITAL_ASSISTANT", false);
        if (reloadPending) {
            reloadPending = false;
            super.refreshPage();
        }
    }
}
