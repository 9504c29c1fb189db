/*
 * Receives the contact from the profile manager's lookup, posts it to the UI thread as a
 * LookupResultRunnable, and then closes the LoadProfileActivity.
 */
package org.fenberex.dialmyapp.activities;

import app.company.profiles.ProfileContact;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class PhoneLookupCallback extends ITypedCallback<ProfileContact> {
    public final LoadProfileActivity activity;
    public final String phoneNumber;
    public final String originalPhoneNumber;

    public PhoneLookupCallback(final LoadProfileActivity activity,
                        final String phoneNumber,
                        final String originalPhoneNumber) {
        this.activity = activity;
        this.phoneNumber = phoneNumber;
        this.originalPhoneNumber = originalPhoneNumber;
    }

    @Override
    public void onSucceed(final ProfileContact profile) {
        if (profile != null) {
            // When the intent says the number matched through an operator code, only nationwide
            // numbers continue. This early return skips closeActivity, so the activity is left to
            // its delayed close.
            if (activity.getIntent().getBooleanExtra("matchedWithOperatorCodeDDD", false) && !profile.isNationalWideNumber()  ) {
                activity.logMessage("phone number is not eligible for processing with DDD");
                return;
            } else {
                activity.application.runOnUiThread(new LookupResultRunnable(this, profile));
            }
        }
        // This line is reached for a null contact and after posting a result. The close is itself
        // posted to the UI thread, after the result runnable.
        LoadProfileActivity.closeActivity(activity);
    }
}
