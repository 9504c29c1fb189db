package app.chat;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;

import net.request.Response;

import app.userdata.DeviceInfo;
import app.userdata.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.userdata.SIM;

/**
 * Chat visit session: holds links and the visitor id from the visit response, and stays valid
 * until validTill (epoch milliseconds).
 */
public class ChatSession2 extends LpAccountSession {

    public String         prechatSurvey;
    public String         offlineSurvey;

    public long           visitorId;
    public long           validTill;
    public long           maxAge;
    public boolean        active;

    public String         selfLink;
    public String         infoLink;
    public String         customVariablesLink;
    public String         segmentsLink;
    public String         keepAliveLink;
    public String         chatRequestLink;


    public ChatSession2(BaseApplication app, String visitUrl, String accountId, String siteId) {
        super(app, visitUrl,accountId,siteId);
    }

    /**
     * Returns max-age in seconds, or -1 for no caching. Directives are checked left to right and
     * the first decisive one wins: "max-age=60, public" gives 60, and "no-cache, max-age=0" gives
     * -1.
     */
    public static long parseMaxAge(String cacheControl) {
        if (cacheControl!=null) {
            // examples:
            //   no-store, no-cache, must-revalidate, post-check=0, pre-check=0  //+no cache
            //   must-revalidate, no-cache, private                              //+no cache
            //   public, max-age=86400, pre-check=0, post-check=0,s-maxage=86400 //+cache
            //   max-age=60, public                                              //+cache
            //   no-cache, no-store, max-age=0, must-revalidate                  //+no cache
            //   public, max-age=1407520, must-revalidate, no-transform

            String [] parts=cacheControl.split(",");
            for (int i=0;i<parts.length;i++) {

                String p=parts[i].trim();
                if (p.equals("no-cache") || p.equals("no-store")) {
                    return -1; // do not store response
                }

                // cache only if the response is cachable and "max-age=XX" specified in the header
                if (p.startsWith("max-age=")) {
                    try {
                        // "max-age=" is 8 characters long. An unparsable value is skipped and the
                        // scan continues.
                        return Long.parseLong(p.substring(8));
                    }
                    catch (Exception e) {
                        // ignore malformed value
                    }
                }
            }
        }

        return -1; // do not store by default
    }

    /**
     * optLong leaves visitorId at 0 when "info" has no "visitorId".
     */
    public void readVisitorId(JSONObject visit) {
        if (visit!=null)
            visitorId=visit.optJSONObject("info").optLong("visitorId");
    }

    /**
     * Loads the account if needed, then refreshes a valid visit or starts a new one. The result is
     * validity after that step.
     */
    public boolean ensureActive() {
        if (!isAccountFound()) {
            fetchAccount();
        }

        if (isAccountFound()) {
            if (!isValid()) {
                requestVisit(visitUrl);
            }
            else {
                refresh();
            }
        }

        return isValid();
    }

    /**
     * Stored, unexpired visit data is reused before a new visit is posted. Returns false directly
     * only when the server answers 201 without a Location header; other failures leave active
     * false.
     */
    public boolean requestVisit(String visitInitUrl) {
        boolean resultOk = active;

        if (!active) {
            // try to read stored session data
            JSONObject j= loadStoredInfo();

            if (j.optJSONObject(accountId)!=null) {
                loadFromJson(j.optJSONObject(accountId));
            }

            // visitorId is sent only when nonzero, so a first visit sends none.
            if (!active) {
                // request a new visit url
                String visitReq="<request>"+
                        "<userAgent>DialMyApp</userAgent>"+
                        (visitorId!=0 ? "<visitorId>"+visitorId+"</visitorId>" : "")+
                        "</request>";

                URI visitUri=null;
                try {
                    visitUri = new URI(withVersionParam(visitInitUrl));
                } catch (URISyntaxException e) {
                    logError(e);
                }
                Response r=post(visitUri, visitReq);
                if (r!=null && r.getCode()==201) {
                    // The response header is looked up by its lowercase name.
                    String location=(String) r.getHeaders().get("Location".toLowerCase());
                    if (location!=null) {
                        try {
                            // init site visit
                            JSONObject visitLinks=getJson(new URI(withVersionParam(location)));
                            parseLinks(visitLinks);

                            // keep-alive request; its Cache-Control header sets the session lifetime
                            r = putRequest(new URI(withVersionParam(keepAliveLink)), "");
                            String cc=(String) r.getHeaders().get("Cache-Control".toLowerCase());
                            if (cc!=null) {
                                // Only a positive max-age changes maxAge; otherwise the earlier
                                // value stays.
                                long maxAge= parseMaxAge(cc);
                                if (maxAge > 0)
                                    setMaxAge(maxAge);
                            }

                            // fetch visitor info
                            JSONObject visitorInfo=getJson(new URI(withVersionParam(infoLink)));
                            if (visitorInfo!=null) {
                                // setMaxAge(0) keeps maxAge and restarts validTill from now, so
                                // each successful step extends the session.
                                setMaxAge(0);
                                readVisitorId(visitorInfo);
                            }

                            // send custom variables
                            if (putJson(new URI(withVersionParam(customVariablesLink)), buildCustomVariables())!=null) {
                                setMaxAge(0);
                            }

                            saveAccount();
                        } catch (URISyntaxException e) {
                            logError(e);
                        }
                    }
                    else {
                        return false;
                    }
                }
            }

            resultOk = active;
        }
        return resultOk;
    }

    /**
     * Sets active only when the response has visitId.link as an array, even an empty one. Rels
     * missing from the response keep their previous link values, and unknown rels are ignored.
     */
    public void parseLinks(JSONObject links) {
        active=false;
        if (links!=null) {
            JSONObject siteVisit = links.optJSONObject("visitId");
            if (siteVisit!=null) {
                JSONArray linkObjects = siteVisit.optJSONArray("link");
                if (linkObjects!=null) {
                    active=true;

                    for (int i=0;i!=linkObjects.length();i++) {
                        JSONObject lo=linkObjects.optJSONObject(i);
                        String rel=lo.optString("@rel");
                        if ("self".equals(rel)) {
                            selfLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("chat-request".equals(rel)) {
                            chatRequestLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("keep-alive".equals(rel)) {
                            keepAliveLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("info".equals(rel)) {
                            infoLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("custom-variables".equals(rel)) {
                            customVariablesLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("segments".equals(rel)) {
                            segmentsLink=lo.optString("@href",null);
                            continue;
                        }

                        if ("prechat-survey".equals(rel)) {
                            prechatSurvey=lo.optString("@href",null);
                            continue;
                        }

                        if ("offline-survey".equals(rel)) {
                            offlineSurvey=lo.optString("@href",null);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys here must match those read in loadFromJson; visitorId is stored under "versionId".
     */
    @Override
    public JSONObject buildInfo() {
        JSONObject json=super.buildInfo();
        try {
            json.put("versionId",visitorId);
            json.put("validTill",validTill);

            json.put("self",selfLink);
            json.put("info",infoLink);
            json.put("customVariables",customVariablesLink);
            json.put("segments",segmentsLink);
            json.put("keepAlive",keepAliveLink);
            json.put("visitChatRequestLink",chatRequestLink);
            json.put("prechatSurvey",prechatSurvey);
            json.put("offlineSurvey",offlineSurvey);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Returns false when no valid session can be set up, or on any request or parse error.
     */
    public boolean checkAvailability(String skillName,String serviceQueue,int maxWaitTime,String agentId) {
        if (!isValid())
            ensureActive();

        if (!isValid())
            return false;

        boolean resultOk=false;

        try {
            // Non-empty filters are URL-encoded as UTF-8 and appended with '&' to the versioned
            // URL; null or empty ones are left out.
            StringBuilder uriBuilder=new StringBuilder(withVersionParam(chatAvailabilityUrl));

            if (skillName!=null && skillName.length()>0) {
                uriBuilder.append("&skill=");
                uriBuilder.append(URLEncoder.encode(skillName,"UTF-8"));
            }

            if (serviceQueue!=null && serviceQueue.length()>0) {
                uriBuilder.append("&serviceQueue=");
                uriBuilder.append(URLEncoder.encode(serviceQueue,"UTF-8"));
            }

            if (maxWaitTime>0) {
                uriBuilder.append("&maxWaitTime=");
                uriBuilder.append(maxWaitTime);
            }

            if (agentId!=null && agentId.length()>0) {
                uriBuilder.append("&agent=");
                uriBuilder.append(URLEncoder.encode(agentId,"UTF-8"));
            }

            URI uri=new URI(uriBuilder.toString());

            JSONObject chatAvailability=getJson(uri);
            if (chatAvailability!=null)
                resultOk=chatAvailability.optBoolean("availability");

        } catch (Exception e) {
            // ignore
        }

        return resultOk;
    }

    /**
     * Returns -1 when the session is invalid, the request fails, or the reply lacks
     * estimatedWaitTime.
     */
    public int getEstimatedWaitTime(String skillName,String serviceQueue) {
        if (!isValid())
            ensureActive();

        if (!isValid())
            return -1;

        // now request time info
        try {
            StringBuilder uriBuilder=new StringBuilder(withVersionParam(estimatedWaitUrl));

            if (skillName!=null && skillName.length()>0) {
                uriBuilder.append("&skill=");
                uriBuilder.append(URLEncoder.encode(skillName,"UTF-8"));
            }

            if (serviceQueue!=null && serviceQueue.length()>0) {
                uriBuilder.append("&serviceQueue=");
                uriBuilder.append(URLEncoder.encode(serviceQueue,"UTF-8"));
            }

            URI uri=new URI(uriBuilder.toString());

            JSONObject estWaitTime=getJson(uri);
            if (estWaitTime!=null) {
                return estWaitTime.optInt("estimatedWaitTime",-1);
            }
        } catch (Exception e) {
            // ignore
        }

        return -1;
    }

    /**
     * Builds the customVariables XML body. Every value is escaped. Phones and emails are joined
     * with ",\n", so ["1","2"] gives "1,\n2".
     */
    public final String buildCustomVariables() {
        StringBuilder customVariablesXml=new StringBuilder();
        customVariablesXml.append("<customVariables>");

        UserData userData = new UserData(application);
        // name
        JSONObject me = userData.getMe(true);
        String name=me.optString("name", null);
        if (name != null) {
            customVariablesXml.append("<customVariable><name>VisitorName</name><value>");
            customVariablesXml.append(escapeXml(name));
            customVariablesXml.append("</value></customVariable>");
        }

        // phones - comma separated list
        JSONArray phones = me.optJSONArray("phones");
        if (phones != null && phones.length() > 0) {
            customVariablesXml.append("<customVariable><name>VisitorPhones</name><value>");
            for (int i=0;i!=phones.length();i++) {
                customVariablesXml.append(escapeXml(phones.optString(i)));
                if (i!=phones.length()-1) {
                    customVariablesXml.append(",\n");
                }
            }
            customVariablesXml.append("</value></customVariable>");
        }

        // emails - comma separated list
        JSONArray emails = me.optJSONArray("emails");
        if (emails != null && emails.length() > 0) {
            customVariablesXml.append("<customVariable><name>VisitorEmails</name><value>");
            for (int i=0;i!=emails.length();i++) {
                customVariablesXml.append(escapeXml(emails.optString(i)));
                if (i!=emails.length()-1) {
                    customVariablesXml.append(",\n");
                }
            }

            customVariablesXml.append("</value></customVariable>");
        }

        // device info
        customVariablesXml.append("<customVariable><name>VisitorAndroid</name><value>");
        customVariablesXml.append(escapeXml(DeviceInfo.instance.toJson(application).toString()));
        customVariablesXml.append("</value></customVariable>");

        // simcard
        SIM sim=userData.getSim();
        customVariablesXml.append("<customVariable><name>VisitorSim</name><value>");
        customVariablesXml.append(escapeXml(sim.getSimDetails()));
        customVariablesXml.append("</value></customVariable>");

        customVariablesXml.append("</customVariables>");
        return customVariablesXml.toString();
    }

    // escape user-supplied text placed into the XML body
    private static String escapeXml(String value) {
        // & is replaced first so the &lt; and &gt; produced next are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c". Quotes are left as they are.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean isValid() {
        return isAccountFound() && active;
    }

    /**
     * visitorId is restored even when the data has expired, so a new visit request can send it.
     * Links are restored only while validTill is in the future.
     */
    public void loadFromJson(JSONObject j) {
        visitorId=j.optLong("versionId");
        validTill=j.optLong("validTill");

        long currentTime= Calendar.getInstance().getTimeInMillis();
        if (validTill>currentTime) {
            active=true;

            selfLink=j.optString("self",null);
            infoLink=j.optString("info",null);
            customVariablesLink=j.optString("customVariables",null);
            segmentsLink=j.optString("segments",null);
            keepAliveLink=j.optString("keepAlive",null);
            chatRequestLink=j.optString("visitChatRequestLink",null);
            prechatSurvey=j.optString("prechatSurvey",null);
            offlineSurvey=j.optString("offlineSurvey",null);
        }
        else {
            active=false;
        }
    }

    /**
     * A failed GET passes null to parseLinks, which clears active, and the visit is saved as
     * expired. A malformed selfLink is ignored and the current validity is returned.
     */
    public boolean refresh() {
        try {
            // send get request to selfLink
            JSONObject visitLinks=getJson(new URI(withVersionParam(selfLink)));
            parseLinks(visitLinks);

            if (active)
                setMaxAge(0);
            else
                validTill=0;
            saveAccount();
        } catch (URISyntaxException e) {
        }

        return isValid();
    }

    /**
     * maxAge is in seconds and validTill in milliseconds: maxAge 60 at time T gives T + 60000. A
     * zero argument keeps the old maxAge and only restarts the clock. While maxAge is still 0, the
     * session expires at once.
     */
    public void setMaxAge(long newMaxAge) {
        if (newMaxAge!=0)
            maxAge=newMaxAge;

        validTill=Calendar.getInstance().getTimeInMillis()+maxAge*1000;
    }
}
