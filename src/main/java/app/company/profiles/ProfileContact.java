/*
 * One phone or address entry of a company profile, read anew through getEntry on each call. Where
 * an entry omits a URL or the hangup flag, the company-level value is used. URLs are made
 * absolute, and outgoing ones have "{{name}}" replaced by the entry's name.
 */
package app.company.profiles;

import android.text.TextUtils;

public class ProfileContact extends ProfileEntry {
    public final CompanyProfile company;

    public ProfileContact(CompanyProfile company, int index, String arrayName) {
        super(company, arrayName, index);
        this.company = company;
    }

    public String getIncoming() {
        // Falls back to the profile's incoming URL when the entry has no value of its own.
        return company.toAbsoluteUrl(getEntry().optString("incoming",company.getIncomingUrl()));
    }

    public long getMaxTimeAfterFinish() {
        return getEntry().optLong("max-time-after-finish", 0);
    }

    public String getOutgoingAfterFinish() {
        // optString without a default gives an empty string for a missing key, which is what
        // hasOutgoingAfterFinish tests.
        String outgoing = getEntry().optString("outgoing-after-finish");
        String name = getName();
        if(outgoing != null && name != null) {
            outgoing = outgoing.replace("{{name}}", name);
        }
        return company.toAbsoluteUrl(outgoing);
    }

    public String getOutgoing() {
        String outgoing = getEntry().optString("outgoing",company.getOutgoingUrl());
        String name = getName();
        // For example, "/call/{{name}}" with the name "sales" becomes "/call/sales" before the
        // server root is added.
        if(outgoing != null && name != null) {
            outgoing = outgoing.replace("{{name}}", name);
        }
        return company.toAbsoluteUrl(outgoing);
    }

    public String getPhone() {
        return getEntry().optString("phone",null);
    }

    public long getSilentModeRp() {
        // Defaults to 10 when the entry omits the key.
        return getEntry().optLong("silent-mode-rp", 10);
    }

    public boolean isHangup() {
        return getEntry().optBoolean("hangup", company.isHangup());
    }

    public boolean hasOutgoingAfterFinish() {
        return !TextUtils.isEmpty(getEntry().optString("outgoing-after-finish"));
    }

    public boolean isSilentMode() {
        return getEntry().optBoolean("silent-mode");
    }

    public boolean isNationalWideNumber() {
        return getEntry().optBoolean("national-wide-number-ddd", false);
    }

    public int getOpenAfterDelay() {
        return getEntry().optInt("open-after-delay", 0);
    }
}
