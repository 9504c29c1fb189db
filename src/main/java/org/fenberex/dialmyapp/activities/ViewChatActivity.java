package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.text.TextUtils;

import app.company.profiles.CompanyProfile;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * The chat page of one company: the profile's "inbox-view" when it names one, else its profile
 * page. Opening it cancels the inbox notification.
 */
public class ViewChatActivity extends NotificationActivity {

    public static Intent createChatIntent(CompanyProfileManager profileManager, CompanyProfile profile) {
        Intent intent = new Intent(profileManager.application, ViewChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", getChatUrl(profileManager, profile));
        intent.putExtra("title", profile.getProfileName());
        intent.putExtra("icon", profile.getLogo());
        return intent;
    }

    public static String getChatUrl(CompanyProfileManager profileManager, CompanyProfile profile) {
        JSONObject json = profile.getProfileJson();
        String inboxView = json != null ? json.optString("inbox-view", null) : null;
        if (!TextUtils.isEmpty(inboxView)) {
            return profile.toAbsoluteUrl(inboxView);
        }
        return ViewProfileActivity.getProfileUrl(profileManager.application, profile);
    }

    /**
     * The JSON names the company under "profile", or under "from" as messages do. The profile is
     * loaded, from the server when not yet known, and its chat is opened.
     */
    public static void openChat(final CompanyProfileManager profileManager, String json) {
        final String company;
        try {
            JSONObject jsonObject = new JSONObject(json);
            company = jsonObject.optString("profile", jsonObject.optString("from", null));
        } catch (JSONException e) {
            BaseApplication.logError("openChat: " + e);
            return;
        }
        if (TextUtils.isEmpty(company)) {
            BaseApplication.logError("openChat: no company in " + json);
            return;
        }
        profileManager.requestCompanyProfile(company, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                if (profile != null) {
                    profileManager.application.startActivity(createChatIntent(profileManager, profile));
                } else {
                    BaseApplication.logInfo("openChat: profile not found " + company);
                }
            }
        });
    }
}
