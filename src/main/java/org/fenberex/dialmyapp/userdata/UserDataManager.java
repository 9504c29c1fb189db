package org.fenberex.dialmyapp.userdata;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.net.response.JsonResponseHandler;
import app.userdata.UserData;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.CustomAppDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Reports the user's data to the API host (POST /phone.userdata, a JSON body) whenever it changed
 * since the last report: the device id and package, the user (own phones, e-mails and name as far
 * as private info may be sent, the SIM cards and the device), the user's settings per profile, and
 * the host app's custom data. With user-number filtering on, only own phones that match an owner
 * wildcard of the server are reported. The reply may name numbers never to intercept ("blocked");
 * they are kept in this subsystem's preferences file, beside the per-profile settings.
 */
public class UserDataManager extends ValueReportingSubsystem {
    public static Long intervalMs = TimeUnit.DAYS.toMillis(1);
    private static final String BLOCKED_PHONE_NUMBER = "blockedPhoneNumber";

    /** The file that also keeps the per-profile settings (CompanyProfileManager.preferences). */
    private final PreferencesHolder userPreferences;

    public UserDataManager(Context context) {
        super(context, "UserDataManager", "/phone.userdata");
        userPreferences = new PreferencesHolder(application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return intervalMs;
    }

    /** Sends the user data if it changed, as after the owner wildcards changed. */
    public void refreshUserData() {
        sendUserData(false);
    }

    public void refresh(boolean force) {
        sendUserData(force);
    }

    /**
     * Builds the data off the calling thread and reports it when forced or when it differs from
     * the last report.
     */
    public void sendUserData(final boolean force) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (force || !buildData().equals(preferences.getString(savedDataKey, ""))) {
                    sendUpdateIfForced(true);
                } else {
                    i("user data unchanged");
                }
            }
        });
    }

    @Override
    public Object wantToSend() {
        if (!checkNetConnection()) {
            return null;
        }
        String data = buildData();
        return data.equals(preferences.getString(savedDataKey, "")) ? null : data;
    }

    @Override
    public boolean doSend(Object data) throws Exception {
        final long now = System.currentTimeMillis();
        final Request request = new Request(HttpMethod.POST, url);
        request.setBody((String) data);
        request.addHeader("Content-Type", "application/json; charset=utf-8");
        request.setResponseHandler(new JsonResponseHandler());
        final Response response = netConnection.executeSync(request);
        if (response == null || response.getCode() < 200 || response.getCode() >= 300) {
            i("user data not sent: " + (response != null ? response.getCode() : "no response"));
            return false;
        }
        JSONObject reply = (JSONObject) response.getBody();
        JSONArray blocked = reply != null ? reply.optJSONArray("blocked") : null;
        if (blocked != null) {
            userPreferences.putString(BLOCKED_PHONE_NUMBER, new JSONObject().put("phones", blocked).toString());
        }
        saveDataAndScheduleUpdate((String) data, now);
        return true;
    }

    private String buildData() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", application.getDmaDeviceId());
            json.put("package", BaseApplication.getPackageForNetwork(application));
            JSONObject user = new UserData(application).toJson(true, true);
            if (application.getConfiguration().shouldFilterUserPhoneNumber()) {
                filterOwnPhones(user.getJSONObject("me"));
            }
            json.put("user", user);
            JSONObject profiles = new JSONObject();
            for (Map.Entry<String, ?> entry : new TreeMap<>(userPreferences.getNative().getAll()).entrySet()) {
                if (!BLOCKED_PHONE_NUMBER.equals(entry.getKey()) && entry.getValue() instanceof String) {
                    try {
                        profiles.put(entry.getKey(), new JSONObject((String) entry.getValue()));
                    } catch (JSONException ignored) {
                        // not a profile's settings
                    }
                }
            }
            json.put("profiles", profiles);
            json.putOpt("custom", CustomAppDataManager.getData(application));
        } catch (JSONException e) {
            e(e);
        }
        return json.toString();
    }

    /** Keeps only the phones that match one of the server's owner wildcards (none without any). */
    private void filterOwnPhones(JSONObject me) throws JSONException {
        JSONArray phones = me.optJSONArray("phones");
        if (phones == null) {
            return;
        }
        Set<String> wildcards = preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < phones.length(); i++) {
            JSONObject phone = phones.optJSONObject(i);
            String number = phone != null ? phone.optString("phone") : null;
            if (!TextUtils.isEmpty(number) && ConfigurationDataManager.matchesAny(wildcards, number)) {
                kept.put(phone);
            }
        }
        me.put("phones", kept);
    }
}
