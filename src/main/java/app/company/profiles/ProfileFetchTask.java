/*
 * Runnable that ProfileStore.requestProfileByName schedules. It GETs the relative "/phone.check"
 * endpoint with the profile name as query parameter, loads the whole JSON body into a scratch
 * ProfileStore and merges it into the owning store, where ProfileFetchCallback answers the caller.
 * A missing body or a parse failure is only logged, so the caller's callback is not answered in
 * those cases.
 */
package app.company.profiles;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

import app.net.response.JsonResponseHandler;
import net.request.HttpMethod;
import net.request.Request;

public class ProfileFetchTask implements Runnable {

    public final ProfileStore store;
    public final ITypedCallback callback;
    public final String profileName;

    public ProfileFetchTask(ProfileStore store, String profileName, ITypedCallback<CompanyProfile> callback) {

        this.store = store;
        this.profileName = profileName;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The one-argument URLEncoder.encode uses the platform default charset; for example "A B"
        // is sent as "A+B".
        final String checkURL = "/phone.check?profile=" + URLEncoder.encode(profileName);
        CompanyProfileManager manager = ProfileStore.getManager(store);
        manager.logInfo("checking "+ profileName);

        manager.logInfo("start downloadUrl for profile " + profileName);
        final Request request = new Request(HttpMethod.GET, checkURL);
        request.setUseCache(Boolean.FALSE);
        request.setResponseHandler(new JsonResponseHandler());
        JSONObject jsonObject = (JSONObject) manager.netConnection.execute(request).getBody();
        manager.logInfo("end downloadUrl for profile " + profileName);
        if(jsonObject != null) {
            final ProfileStore newProfileStore = new ProfileStore(ProfileStore.getManager(store));
            try {
                // Unlike PhoneFetchTask, the body is not unwrapped from a "profile" key.
                // loadSingleProfileJson reads it as a "profiles" array or as a single profile.
                if (newProfileStore.loadSingleProfileJson(jsonObject)) {
                    store.applyProfiles(newProfileStore, false, false, false, new ProfileFetchCallback(this));

                } else {
                    manager.logInfo("failed to parse loaded " + profileName);
                }
            } catch (JSONException jex) {
                manager.logError(jex);
            }
        } else {
            manager.logError("failed to load " + profileName);
        }
        manager.logInfo("done with " + profileName);
    }
}
