/*
 * Finds an account's service links and saves visit data for each account. fetchAccount GETs the
 * account document, and parseAccount fills in the chat-request, availability, wait-time,
 * agent-session and visit URLs. Saved data is one JSON object under a single preferences key,
 * keyed by account id. saveAccount merges this account's buildInfo into that object.
 */
package app.chat;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class LpAccountSession extends LpProtocol {
    public String chatRequestUrl;
    public String chatAvailabilityUrl;
    public String estimatedWaitUrl;
    public String agentSessionUrl;
    public String visitUrl;
    /**
     * Set by parseAccount, and true once an account document with a link array has arrived.
     */
    public boolean accountFound;



    public LpAccountSession(final BaseApplication application, final String accountId, final String host, final String appKey){
        super(application, accountId, host, appKey);
    }


    public JSONObject loadStoredInfo(){
        try {
            // A missing key yields an empty object, and unreadable saved text also falls back to
            // an empty object.
            return new JSONObject(application.getPreferences().getString("livepersonInfo", "{}"));
        } catch (final JSONException e) {
            return new JSONObject();
        }
    }


    public boolean fetchAccount(){
        URI uri=null;
        try {
            uri=new URI(withVersionParam(this.scheme+"://"+ host +"/api/account/"+ accountId));
        } catch (final URISyntaxException exc){
            return false;
        }

        final JSONObject account=getJson(uri);
        // Runs even on a null response, which clears accountFound.
        parseAccount(account);
        return this.isAccountFound();
    }


    public boolean isAccountFound(){
        return accountFound;
    }


    public JSONObject buildInfo(){
        final JSONObject res=new JSONObject();
        // Empty here. ChatSession overrides it to add the visit fields.
        return res;
    }


    public void saveAccount(){
        try {
            final JSONObject accounts = this.loadStoredInfo();
            // Read, change, then write back, so the entries of other accounts in the shared object
            // are kept.
            accounts.put(this.accountId, this.buildInfo());
            this.saveInfo(accounts);
        } catch (final JSONException exc) {}
    }


    public void saveInfo(final JSONObject info){
        application.getPreferences().putString("livepersonInfo", info.toString());
    }


    public void parseAccount(final JSONObject jsonObject) {
        // Cleared first. URLs from an earlier parse are kept when their rel is missing.
        this.accountFound=false;

        if (null!=jsonObject) {
            final JSONObject account = jsonObject.optJSONObject("account");

            if (null!=account) {
                final JSONArray links = account.optJSONArray("link");
                if (null!=links) {
                    this.accountFound=true;
                    for (int i = 0; i != links.length(); ++i) {
                        final JSONObject link = links.optJSONObject(i);
                        final String value = link.optString("@rel");
                        if ("chat-request".equals(value))
                            this.chatRequestUrl = link.optString("@href", null);
                        else if ("chat-availability".equals(value))
                            this.chatAvailabilityUrl = link.optString("@href", null);
                        else if ("chat-estimatedWaitTime".equals(value))
                            this.estimatedWaitUrl = link.optString("@href", null);
                        else if ("agent-session".equals(value))
                            this.agentSessionUrl = link.optString("@href", null);
                        else if ("visit".equals(value))
                            this.visitUrl = link.optString("@href", null);
                    }
                }
            }
        }
    }
}
