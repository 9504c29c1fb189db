package org.fenberex.dialmyapp.activities;

import android.os.Bundle;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The outgoing twin of IncomingCallActivity: shows the profile's outgoing page for the dialled
 * number and ends the call when the intent asks for it ("hangup_call").
 */
public class OutgoingCallActivity extends LucyAwareActivity {

    @Override
    public void refreshPage() {
        // Missing extras are logged and the page is not refreshed, as in IncomingCallActivity.
        Bundle extras = this.getIntent().getExtras();

        try {
            sharedProps.setSharedProp("outgoingNumber", extras.getString("contact_point"));
            sharedProps.setSharedProp("originalPhoneNumber", extras.getString("originalPhoneNumber"));

            String profile = extras.getString("profile json");
            if (profile != null) {
                sharedProps.setSharedProp("profile", profile);
            }

            super.refreshPage();
        } catch (Exception e) {
            BaseApplication.e("exception " + e);
        }
    }

    @Override
    public void onActivityReady() {
        super.onActivityReady();
        if (getIntent().getBooleanExtra("hangup_call", false)) {
            phoneManager.endCall();
        }
    }
}
