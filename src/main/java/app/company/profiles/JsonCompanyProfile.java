/*
 * Company profile backed by one JSON object: name, logo and version come from its keys, and
 * getProfileJson returns that object, skipping the manager lookup and draft selection.
 */
package app.company.profiles;

import org.json.JSONObject;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

public class JsonCompanyProfile extends CompanyProfile {
    public final JSONObject profileJson;

    public JsonCompanyProfile(CompanyProfileManager manager, JSONObject profileJson, long version) {
        // The version argument is used only when the JSON has no "version" key.
        super(manager, profileJson.optString("profile", null), profileJson.optString("logo", null), profileJson.optLong("version", version));

        this.profileJson = profileJson;
    }

    @Override
    public JSONObject getProfileJson() {
        return profileJson;
    }
}
