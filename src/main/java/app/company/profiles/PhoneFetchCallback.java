/*
 * Completion callback that PhoneFetchTask hands to applyProfiles. Once the fetched profile is
 * merged into the task's store, it answers the task's callback with the stored profile. Failing
 * that, it answers with the company of a phone contact keyed by the profile name, and when neither
 * exists the callback is not answered. It then logs and drops the name from longProfileCache.
 */
package app.company.profiles;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class PhoneFetchCallback extends ITypedCallback {

    public final PhoneFetchTask task;

    public PhoneFetchCallback(PhoneFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSucceed(Object v) {
        if(task.store.getProfile(task.profileName) == null) {
            final ProfileContact phone = task.store.getPhone(task.profileName);
            if (phone != null) {
                task.callback.onSucceed(phone.company);
            }
        }
        else {
            task.callback.onSucceed(task.store.getProfile(task.profileName));
        }
        CompanyProfileManager manager = ProfileStore.getManager(task.store);
        manager.logInfo("successfully processed " + task.profileName);
        manager.longProfileCache.remove(task.profileName);
    }
}
