/*
 * Carries the receiver and the call context across an asynchronous profile fetch. A loaded profile
 * is shown through ShowProfileRunnable on the UI thread, unless it is null or belongs to an
 * opted-out company during an OFFHOOK event.
 */
package app.call;

import android.content.Intent;

import org.fenberex.dialmyapp.util.ITypedCallback;

import app.company.profiles.ProfileContact;

public class ProfileLoadCallback extends ITypedCallback<ProfileContact> {
    public final AbstractCallReceiver receiver;
    public final Intent intent;
    public final String phoneNumber;
    public final String originalPhoneNumber;

    /**
     * phoneNumber is the resolved lookup key and originalPhoneNumber the raw number, as passed by
     * onReceive.
     */
    public ProfileLoadCallback(AbstractCallReceiver receiver, Intent intent, String phoneNumber, String originalPhoneNumber) {
        this.receiver = receiver;
        this.intent = intent;
        this.phoneNumber = phoneNumber;
        this.originalPhoneNumber = originalPhoneNumber;
    }

    @Override
    public void onSucceed(final ProfileContact phone) {
        if (phone == null) return;

        if ("OFFHOOK".equalsIgnoreCase(intent.getStringExtra("state")) &&
                phone.company.isNotUsePhoneStateInterception()) {
            receiver.logInfo("not using state based method for this profile, quiting");
            return;
        }

        receiver.application.runOnUiThread(new ShowProfileRunnable(this, phone));
    }
}
