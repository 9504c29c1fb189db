package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.company.profiles.CompanyProfile;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * A company's profile page. The static calls build its intent from a CompanyProfile, or load the
 * profile through the CompanyProfileManager first and then open it.
 */
public class ViewProfileActivity extends LucyAwareActivity {

    /**
     * Posted on the EventBus once fetchAndOpenProfile knows whether the profile exists.
     */
    public static class ProfileEvent {
        public static final int STATE_FOUND = 1;
        public static final int STATE_NOT_FOUND = 2;

        public final int state;

        public ProfileEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * The API host's root, e.g. "http://api.host/".
     */
    public static String getDefaultServerRoot(Context context) {
        return "http://" + RestClientConfiguration.getAPIServerHost(context) + "/";
    }

    /**
     * The API root as the REST client reaches it (its scheme follows the https settings).
     */
    public static String getServerRoot(Context context) {
        NetConnection connection = NetConnection.getInstance(context);
        if (connection == null || connection.restClient == null || connection.restClient.baseUri == null) {
            return getDefaultServerRoot(context);
        }
        return connection.restClient.baseUri + "/";
    }

    /**
     * The standard profile page; the url-encoded profile name goes after it.
     */
    public static String getProfileBaseUrl(Context context) {
        return getDefaultServerRoot(context) + "assets/lucy/standard.html?profile=";
    }

    /**
     * The profile's own "profile-view", else the standard page for it.
     */
    public static String getProfileUrl(Context context, CompanyProfile profile) {
        String url = profile.getProfileViewUrl();
        if (TextUtils.isEmpty(url)) {
            url = getProfileBaseUrl(context) + MessageManager.urlEncode(profile.getProfileName());
        }
        return url;
    }

    /**
     * A message (a push's JSON) reaches the page as its "push" property.
     */
    public static Intent createProfileIntent(CompanyProfileManager profileManager, CompanyProfile profile, String url, String message) {
        Intent intent = new Intent(profileManager.application, ViewProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("profile", profile.getProfileName());
        intent.putExtra("title", profile.getProfileName());
        intent.putExtra("icon", profile.getLogo());
        if (message != null) {
            intent.putExtra("push_data", message);
        }
        return intent;
    }

    public static void startProfile(CompanyProfile profile, CompanyProfileManager profileManager, boolean noOpenEvent, int flags,
                                    String message, String originalPhoneNumber, String intentSetProps) {
        Intent intent = createProfileIntent(profileManager, profile, getProfileUrl(profileManager.application, profile), message);
        intent.addFlags(flags);
        intent.putExtra("noOpenEvent", noOpenEvent);
        if (originalPhoneNumber != null) {
            intent.putExtra("originalPhoneNumber", originalPhoneNumber);
        }
        if (intentSetProps != null) {
            intent.putExtra("intent_set_props", intentSetProps);
        }
        profileManager.application.startActivity(intent);
    }

    public static void openProfile(final CompanyProfileManager profileManager, final String name) {
        profileManager.requestCompanyProfile(name, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                if (profile != null) {
                    startProfile(profile, profileManager, false, 0, null, null, null);
                } else {
                    BaseApplication.i("openProfile: profile not found " + name);
                }
            }
        });
    }

    /**
     * The JSON names the profile under "profile" (or "name"), else companyName does; an external
     * profile is downloaded from its "url" (or the string itself) instead. A ProfileEvent tells the
     * page whether it was found (busId is not used); it is opened unless doNotOpen.
     */
    public static void fetchAndOpenProfile(final CompanyProfileManager profileManager, String json, final boolean doNotOpen,
                                           boolean isExternal, final int busId, String companyName) {
        String name = companyName;
        String url = null;
        try {
            JSONObject request = new JSONObject(json);
            name = request.optString("profile", request.optString("name", companyName));
            url = request.optString("url", null);
        } catch (JSONException e) {
            if (isExternal) {
                url = json;
            } else if (TextUtils.isEmpty(name)) {
                name = json;
            }
        }
        ITypedCallback<CompanyProfile> callback = new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                EventBus.getDefault().post(new ProfileEvent(profile != null ? ProfileEvent.STATE_FOUND : ProfileEvent.STATE_NOT_FOUND));
                if (profile != null && !doNotOpen) {
                    startProfile(profile, profileManager, false, 0, null, null, null);
                }
            }
        };
        if (isExternal && !TextUtils.isEmpty(url)) {
            profileManager.downloadCompanyProfile(url, callback);
        } else {
            profileManager.requestCompanyProfile(name, callback);
        }
    }

    /**
     * The page gets the profile name, the number the call was made to and the properties that a
     * run_intent handed in ("intent_set_props": [{"k": key, "v": value}, ...]).
     */
    @Override
    public void refreshPage() {
        sharedProps.setSharedProp("profile", getIntent().getStringExtra("profile"));
        String originalPhoneNumber = getIntent().getStringExtra("originalPhoneNumber");
        if (originalPhoneNumber != null) {
            sharedProps.setSharedProp("originalPhoneNumber", originalPhoneNumber);
        }
        String setProps = getIntent().getStringExtra("intent_set_props");
        if (!TextUtils.isEmpty(setProps)) {
            try {
                JSONArray props = new JSONArray(setProps);
                for (int i = 0; i < props.length(); i++) {
                    JSONObject prop = props.optJSONObject(i);
                    if (prop != null && !TextUtils.isEmpty(prop.optString("k"))) {
                        sharedProps.setSharedProp(prop.optString("k"), prop.opt("v"));
                    }
                }
            } catch (JSONException e) {
                logMessage("intent_set_props: " + e.getMessage());
            }
        }
        super.refreshPage();
    }
}
