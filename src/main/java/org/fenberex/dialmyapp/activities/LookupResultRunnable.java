package org.fenberex.dialmyapp.activities;

import app.company.profiles.ProfileContact;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;

/**
 * Runs on the UI thread after a successful lookup. It hands the contact, numbers and current
 * intent to processPhoneFound.
 */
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
        LoadProfileActivity activity = callback.activity;
        BaseApplication application = activity.application;
        ContextWrapperEx applicationContext = application;
        // Computed here but not read by processPhoneFound itself.
        boolean callInterceptionIsEnabled = LoadProfileActivity.getNetworkManagerOf(callback.activity).ifCallInterceptionIsEnabled();
        LoadProfileActivity.processPhoneFoundStatic(activity, applicationContext, callInterceptionIsEnabled, callback.phoneNumber, contact, callback.activity.getIntent(), callback.originalPhoneNumber);
    }
}
