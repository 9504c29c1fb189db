/*
 * Runs on the UI thread and forwards the loaded contact to onPhoneFound, together with the
 * callback's key, raw number and intent. The network interception setting is read at run time.
 */
package app.call;

import app.company.profiles.ProfileContact;

public class ShowProfileRunnable implements Runnable {
    public final ProfileLoadCallback callback;
    public final ProfileContact contact;

    public ShowProfileRunnable(ProfileLoadCallback callback, ProfileContact contact) {
        this.callback = callback;
        this.contact = contact;
    }

    @Override
    public void run() {
        AbstractCallReceiver receiver = callback.receiver;
        AbstractCallReceiver.callPhoneFound(receiver, receiver.application, receiver.networkManager.ifCallInterceptionIsEnabled(), callback.phoneNumber, contact, callback.intent, callback.originalPhoneNumber);
    }
}
