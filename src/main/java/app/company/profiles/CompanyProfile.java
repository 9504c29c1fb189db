/*
 * Gives typed access to one company's profile, whose JSON the manager looks up by name on each
 * call rather than the object caching it. Each accessor calls getProfileJson, which uses
 * selectProfileJson so that a draft copy replaces the live one when draft profiles are enabled. It
 * then reads one key and, for URLs, passes it through toAbsoluteUrl. getContacts exposes the
 * phones and addresses arrays as one lazy list of ProfileContact views. Logo and search title fall
 * back to the manager's company info.
 */
package app.company.profiles;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

public class CompanyProfile {
    /**
     * Source of profile JSON, company info and the application whose context gives the server
     * roots.
     */
    public final CompanyProfileManager manager;
    public final String profileName;
    /**
     * When non-null, overrides the search title from company info; set through setSearchTitle.
     */
    public String searchTitle = null;
    /**
     * Logo given at construction; when it is null, getLogo reads the company info instead.
     */
    public final String logo;
    public final long version;

    public CompanyProfile(CompanyProfileManager manager, String profileName, String logo, long version) {
        this.manager = manager;
        this.profileName = profileName;
        this.logo = logo;
        this.version = version;
    }

    // use the draft profile when draft profiles are enabled and one exists
    public static JSONObject selectProfileJson(BaseApplication application, JSONObject json) {
        // Defaults to false, so the live profile is used unless the preference is set.
        Boolean isDraft = application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false);
        JSONObject draftJson = json != null ? json.optJSONObject("draft") : null;
        if(isDraft && draftJson != null) {
            json = draftJson;
        }
        return json;
    }
    /**
     * Reverses BaseApplication.encriptJson: an entry with a "signature" holds the profile as the
     * Base64 of its JSON text. Other entries are returned as they are; null, or a signature that
     * cannot be decoded, gives null.
     */
    public static JSONObject decodeJson(BaseApplication application, JSONObject json) {
        if (json == null || !json.has("signature")) {
            return json;
        }
        try {
            return new JSONObject(BaseApplication.decode(json.getString("signature")));
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            BaseApplication.logError("cannot decode profile: " + e);
            return null;
        }
    }

    public String getAppRoot() {
        JSONObject profile = getProfileJson();
        return profile != null ? profile.optString("app-root", "") : "";
    }

    public String toAbsoluteUrl(String url) {
        Context context = manager.application.getApplicationContext();
        String serverRoot = TextUtils.isEmpty(url) ? ViewProfileActivity.getDefaultServerRoot(context) : ViewProfileActivity.getServerRoot(context);
        return !TextUtils.isEmpty(url) && !url.contains("://") ?  serverRoot + url : url;
    }

    public String getIncomingUrl() {
        JSONObject profile = getProfileJson();
        return profile != null ? toAbsoluteUrl(profile.optString("incoming",null)) : null;
    }

    /**
     * Looks the profile up on each call, so changes in the manager or in the draft preference show
     * at once; subclasses may return fixed JSON instead.
     */
    public JSONObject getProfileJson() {
        return selectProfileJson(manager.application, manager.getProfile(profileName));
    }

    public String getLogo() {
        String logoUrl = logo;
        // The constructor logo wins, and company info is consulted only when it is null; a null
        // result stays null after toAbsoluteUrl.
        if(logoUrl == null) {
            JSONObject companyJson = manager.getCompanyInfo(getProfileName());
            if(companyJson != null) {
                logoUrl = companyJson.optString("logo", null);
            }
        }
        return toAbsoluteUrl(logoUrl);
    }

    public String getProfileName() {
        return profileName;
    }

    public String getOutgoingUrl() {
        JSONObject profile = getProfileJson();
        return profile != null ? toAbsoluteUrl(profile.optString("outgoing", null)) : null;
    }

    public List<ProfileContact> getContacts() {
        // An immutable empty list is returned when the profile is missing or has no phones and no
        // addresses.
        List<ProfileContact> result = Collections.emptyList();
        JSONObject profile = getProfileJson();
        if (profile == null) {
            return result;
        }
        final JSONArray phones = profile.optJSONArray("phones");
        final JSONArray addresses = profile.optJSONArray("addresses");
        final int phonesLength = phones == null ? 0 : phones.length();
        final int addressesLength = addresses == null ? 0 : addresses.length();
        if ((phonesLength + addressesLength) > 0) {
            // phones first, then addresses
            result = new AbstractList<ProfileContact>() {
                @Override
                public ProfileContact get(int index) {
                    if (index < phonesLength) {
                        return new ProfileContact(CompanyProfile.this, index, "phones");
                    } else {
                        return new ProfileContact(CompanyProfile.this, index - phonesLength, "addresses");
                    }
                }

                @Override
                public int size() {
                    return phonesLength + addressesLength;
                }
            };
        }
        return result;
    }

    public String getProfileViewUrl() {
        JSONObject profile = getProfileJson();
        return profile != null ? toAbsoluteUrl(profile.optString("profile-view",null)) : null;
    }

    public JSONObject getProfileViewApp() {
        JSONObject profile = getProfileJson();
        return profile != null ? profile.optJSONObject("profile-view-app") : null;
    }


    public String getSearchTitle() {
        // A title set through setSearchTitle takes precedence over the company info value.
        if(searchTitle != null)
            return searchTitle;
        JSONObject companyJson = manager.getCompanyInfo(getProfileName());
        return companyJson != null ? companyJson.optString("search-title") : null;
    }

    public String getTimezone() {
        // Reads the manager's stored profile directly rather than through getProfileJson, so draft
        // selection is not applied here.
        JSONObject json = manager.getProfile(getProfileName());

        return json != null ? json.optString("timezone", null) : null;
    }

    public long getVersion() {
        return version;
    }

    public boolean isHangup() {
        JSONObject profile = getProfileJson();
        return profile != null && profile.optBoolean("hangup");
    }

    public boolean isShowAd() {
        JSONObject profile = getProfileJson();
        return profile != null && profile.optBoolean("show-ad", false);
    }

    public boolean isNotUsePhoneStateInterception() {
        JSONObject profile = getProfileJson();
        if (profile == null) {
            return false;
        }
        return profile.optBoolean("not-use-phone-state-interception", false);
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }
}
