/*
 * Runnable that ProfileStore.requestProfileFromUrl schedules. It downloads one profile from the
 * given URL on the thread running it, loads the unwrapped "profile" object into a scratch
 * ProfileStore, and passes that store to the owning store's applyProfiles. PhoneFetchCallback
 * answers the caller once the merge finishes.
 */
package app.company.profiles;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

import app.net.response.JsonResponseHandler;
import net.request.HttpMethod;
import net.request.Request;

/**
 * Fetches one profile from a full URL. The body must wrap it as {"profile": {...}}; a body without
 * that key ends silently. It makes no retries: a failed download answers the callback with null,
 * and otherwise the callback is only reached after a successful merge.
 */
public class PhoneFetchTask implements Runnable {

    public final ProfileStore store;
    public final ITypedCallback callback;
    public final String profileName;
    public final String url;

    public PhoneFetchTask(ProfileStore store, String profileName, String url, ITypedCallback<CompanyProfile> callback) {

        this.store = store;
        this.profileName = profileName;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        CompanyProfileManager manager = ProfileStore.getManager(store);
        manager.logInfo("checking "+ profileName);

        manager.logInfo("start downloadUrl for profile " + profileName);
        final Request request = new Request(HttpMethod.GET, url);
        // Caching is turned off for this request, so every fetch goes to the network.
        request.setUseCache(Boolean.FALSE);
        request.setResponseHandler(new JsonResponseHandler());
        // execute blocks until the body is parsed by JsonResponseHandler. A null body is the only
        // case treated as a failed download.
        JSONObject jsonResponseObject = (JSONObject) manager.netConnection.execute(request).getBody();
        manager.logInfo("end downloadUrl for profile " + profileName);

        if(jsonResponseObject != null) {
            final JSONObject jsonProfileObject = jsonResponseObject.optJSONObject("profile");
            if(jsonProfileObject != null) {
                // The response is parsed into a separate store, so the live maps only change
                // inside applyProfiles and a parse error leaves them untouched.
                final ProfileStore newProfileStore = new ProfileStore(ProfileStore.getManager(store));
                try {
                    if (newProfileStore.loadSingleProfileJson(jsonProfileObject)) {
                        // Prefetching stays on. The caller's callback is reached only through
                        // PhoneFetchCallback after every merged profile is stored.
                        store.applyProfiles(newProfileStore, false, false, false, new PhoneFetchCallback(this));

                    } else {
                        manager.logInfo("failed to parse loaded " + profileName);
                    }
                } catch (JSONException jex) {
                    manager.logError(jex);
                }
            }
        } else {
            manager.logError("failed to load " + profileName);
            callback.onSucceed(null);
        }
        manager.logInfo("done with " + profileName);
    }
}
