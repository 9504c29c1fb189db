/*
 * Opens the notification screen with the web page of the "HUAWEI Israel" profile. startLucyPage
 * builds a default page address on the API server, uses the profile's own view URL instead when
 * one is set, and puts it in the intent's "url" extra before the parent loads it. Nothing loads
 * while the app is in its stopped state.
 */
package org.fenberex.dialmyapp.activities;

import android.os.Bundle;
import android.text.TextUtils;

import app.company.profiles.CompanyProfile;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

public class HuaweiIsraelActivity extends NotificationActivity {
    /**
     * Static, so any code can set it without a reference to the activity; onResume clears it and
     * refreshes once.
     */
    static public boolean reloadPending;
    public CompanyProfileManager profileManager;

    @Override
    public void refreshPage(){
        super.refreshPage();
    }

    @Override
    public void startLucyPage(){
        if (DMAController.getStoppedState(getApplicationContext())) {
            return;
        }
        String url = "http://" + RestClientConfiguration.getAPIServerHost(getApplicationContext()) + "/assets/lucy/standard.html?profile=HUAWEI Israel";

        CompanyProfile profile = profileManager.findCompanyProfile("HUAWEI Israel");
        if(profile != null){
            String urlInCompanyProfile = profile.getProfileViewUrl();
            if (!TextUtils.isEmpty(urlInCompanyProfile)){
                url = urlInCompanyProfile;
            }
        }

        // The URL is placed on the activity's own intent before the parent call, so it is already
        // there when the parent runs.
        getIntent().putExtra("url", url);
        super.startLucyPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("no_title", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(reloadPending){
            reloadPending = false;
            super.refreshPage();
        }
    }

}
