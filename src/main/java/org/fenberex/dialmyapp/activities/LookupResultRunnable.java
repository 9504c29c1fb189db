/*
 * Runs on the UI thread to hand a looked-up contact to LoadProfileActivity.processPhoneFound,
 * together with the callback's numbers, the activity's intent and the current call-interception
 * setting.
 */
package org.fenberex.dialmyapp.activities;

import app.company.profiles.ProfileContact;

public class LookupResultRunnable implements Runnable {
    public final PhoneLookupCallback callback;
    public final ProfileContact contact;

    public LookupResultRunnable(final PhoneLookupCallback callback, final ProfileContact contact) {
        this.callback = callback;
        this.contact = contact;
    }

    @Override
    public void run() {
        callback.activity.logMessage("result received, will process");
        // Reads the interception setting at run time, not when the lookup finished.
        boolean callInterceptionIsEnabled = LoadProfileActivity.getNetworkManagerOf(callback.activity).ifCallInterceptionIsEnabled();
        LoadProfileActivity.processPhoneFoundStatic(callback.activity, callback.activity.application, callInterceptionIsEnabled, callback.phoneNumber, contact, callback.activity.getIntent(), callback.originalPhoneNumber);
    }
}
