/*
 * Opens a loaded company profile in ViewProfileActivity with CLEAR_TOP and the intent's extra
 * properties. It then sends the optional end-call request and ends the current call.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Intent;

import app.company.profiles.CompanyProfile;

import org.fenberex.dialmyapp.company.CompanyProfileManager;

public class ShowProfileRunnable implements Runnable {
    public final ProfileLoadCallback callback;
    public final CompanyProfile profile;

    public ShowProfileRunnable(final ProfileLoadCallback callback, final CompanyProfile profile) {
        this.callback = callback;
        this.profile = profile;
    }

    @Override
    public void run() {
        CompanyProfileManager profileManager = LoadProfileActivity.getProfileManager(callback.activity);

        String intentSetProps = LoadProfileActivity.getIntentSetPropsOf(callback.activity);
        ViewProfileActivity.startProfile(profile, profileManager, false, Intent.FLAG_ACTIVITY_CLEAR_TOP, null, callback.originalPhoneNumber, intentSetProps);
        // The end-call request depends on the activity's "sendEndCall" extra, but the local call
        // is ended in every case.
        LoadProfileActivity.triggerSendEndCall(callback.activity);
        callback.activity.phoneManager.endCall();
    }
}
