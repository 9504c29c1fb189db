/*
 * Locates one element of a named array inside a company profile by its position. getEntry rereads
 * the profile JSON on each call, so the values follow the current profile rather than a copy.
 */
package app.company.profiles;

import org.json.JSONObject;

public class ProfileEntry {
    public final CompanyProfile profile;
    public final String arrayName;
    public final int index;


    public ProfileEntry(CompanyProfile profile, String arrayName, int index) {
        this.profile = profile;
        this.arrayName = arrayName;
        this.index = index;
    }

    public final JSONObject getEntry() {
        return profile.getProfileJson().optJSONArray(arrayName).optJSONObject(index);
    }

    public String getName() {
        return getEntry().optString("name",null);
    }
}
