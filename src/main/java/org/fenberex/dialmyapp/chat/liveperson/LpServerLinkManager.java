/*
 * Caches one chat session for each combination of profile, account, host and app key in a
 * lock-guarded map, and builds sessions from company profiles. fetchAndConnect asks
 * CompanyProfileManager for a profile, turns its "chat" block into a cached session through
 * createChatFromProfile and getOrCreateChat, then has that session check its state. A profile
 * without a complete chat block yields null to the callback. getChat reads the same map, so
 * callers must pass a key built as buildKey builds it.
 */
package org.fenberex.dialmyapp.chat.liveperson;

import android.content.Context;

import java.util.HashMap;

import app.chat.LpChatSession;
import app.company.profiles.CompanyProfile;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class LpServerLinkManager extends Subsystem {
    /**
     * Guarded by synchronizing on the map itself in getOrCreateChat and getChat.
     */
    public final HashMap<String,LpChatSession> chats = new HashMap<String, LpChatSession>();

    public CompanyProfileManager           companyProfileManager;

    public LpServerLinkManager(Context ctx) {
        super(ctx, "LpServerLinkManager");
    }

    public static String buildKey(String profileName, String accountId, String host, String appKey) {
        // Plain concatenation with no separator: buildKey("p", "42", "h", "k") gives "p42hk".
        return profileName + accountId + host + appKey;
    }

    /**
     * Returns null when appKey, accountId or host is null. Otherwise it returns the cached session,
     * or creates and caches one under the lock, so concurrent callers get the same instance.
     */
    public LpChatSession getOrCreateChat(String profileName, String accountId, String host, String appKey) {
        if (null == appKey)
            return null;
        if (null == accountId)
            return null;
        if (null == host)
            return null;
        String key = buildKey(profileName, accountId, host, appKey);
        synchronized (chats) {
            LpChatSession rv = chats.get(key);
            if (null == rv) {
                rv = new LpChatSession(application, profileName, accountId, host, appKey);
                chats.put(key, rv);
            }
            return rv;
        }
    }

    /**
     * Reads "api-key", "account" and "server" from the profile's "chat" object, and returns null
     * if the profile, the block or any of the three values is missing.
     */
    public LpChatSession createChatFromProfile(CompanyProfile profile) {
        if (null != profile) {
            JSONObject chat = profile.getProfileJson().optJSONObject("chat");
            if (null != chat) {
                String appKey = chat.optString("api-key",null);
                String accountId = chat.optString("account",null);
                String host = chat.optString("server",null);
                if (null != appKey && null != accountId && null != host) {

                    return getOrCreateChat(profile.getProfileName(), accountId, host, appKey);
                }
            }
        }
        return null;
    }

    public void fetchProfile(String profileName, final ITypedCallback<LpChatSession> callback) {
        companyProfileManager.requestCompanyProfile(profileName,
                new ITypedCallback<CompanyProfile>() {
                    @Override
                    public void onSucceed(CompanyProfile typedValue) {
                        // The callback receives null whenever createChatFromProfile could not
                        // build a session.
                        callback.onSucceed(createChatFromProfile(typedValue));
                    }
                });
    }

    public LpChatSession getChat(String visitKey) {
        synchronized (chats) {
            return chats.get(visitKey);
        }
    }

    public void fetchAndConnect(String profileName, final ITypedCallback<LpChatSession> callback) {
        fetchProfile(profileName,
                new ITypedCallback<LpChatSession>() {
                    @Override
                    public void onSucceed(LpChatSession typedValue) {
                        // Null is passed on unchanged so the caller can report that the server is
                        // unknown.
                        if (null == typedValue)
                            callback.onSucceed(null);
                        else
                            typedValue.checkState(callback);
                    }
                });
    }

}
