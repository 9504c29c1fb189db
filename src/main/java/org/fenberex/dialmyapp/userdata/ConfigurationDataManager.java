package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.net.response.JsonResponseHandler;
import app.userdata.DeviceInfo;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Fetches the library's configuration from the API host (POST /phone.config with the device id,
 * package and device) and applies the reply: "dontFilterPNWildcard", the dialled numbers that the
 * user-number filter lets through, is kept here; everything else goes to PhoneUtils.parseConfig,
 * as a configuration push does ("ownerPNAcceptedWildcard", "update_periods", "set_props", ...).
 * The server's owner wildcards decide whether the user is in scope.
 */
public class ConfigurationDataManager extends ValueReportingSubsystem {
    public static Long intervalMs = TimeUnit.DAYS.toMillis(1);
    private static final String OWNER_WILDCARD = "OWNER_WILDCARD_FROM_SERVER";
    private static final String DONT_FILTER_WILDCARD = "DONT_FILTER_WILDCARD_FROM_SERVER";

    public ConfigurationDataManager(Context context) {
        super(context, "ConfigurationDataManager", "/phone.config");
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return intervalMs;
    }

    /**
     * True while the server sent no owner wildcard; then only when the user's own number (empty
     * when unknown) matches one of them.
     */
    public static boolean isInScope(Context context) {
        BaseApplication application = InjectingRef.getApplicationInstance(context);
        PreferencesHolder prefs = application != null ? application.getPreferences() : new PreferencesHolder(context);
        Set<String> wildcards = prefs.getStringSet(OWNER_WILDCARD);
        if (wildcards.isEmpty()) {
            return true;
        }
        String own = application != null ? application.get(PhoneNumberDetectionManager.class).getOwnPhoneNumber() : null;
        return matchesAny(wildcards, own != null ? own : "");
    }

    /**
     * True when the dialled number matches a wildcard that the server exempts from the filter.
     */
    public static boolean matchesDontFilterPattern(BaseApplication application, String phone) {
        return phone != null && matchesAny(application.getPreferences().getStringSet(DONT_FILTER_WILDCARD), phone);
    }

    /** Whole-string regular-expression match against any of the patterns; bad ones are skipped. */
    static boolean matchesAny(Set<String> patterns, String value) {
        for (String pattern : patterns) {
            try {
                if (Pattern.matches(pattern, value)) {
                    return true;
                }
            } catch (PatternSyntaxException e) {
                BaseApplication.logInfo("bad wildcard from server: " + pattern);
            }
        }
        return false;
    }

    @Override
    public Object wantToSend() {
        if (!checkNetConnection()) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", application.getDmaDeviceId());
            json.put("package", BaseApplication.getPackageForNetwork(application));
            json.put("device", DeviceInfo.instance.toJson(application));
        } catch (JSONException e) {
            e(e);
        }
        return json.toString();
    }

    @Override
    public boolean doSend(Object data) throws Exception {
        final long now = System.currentTimeMillis();
        final Request request = new Request(HttpMethod.POST, url);
        request.setBody((String) data);
        request.addHeader("Content-Type", "application/json; charset=utf-8");
        request.setResponseHandler(new JsonResponseHandler());
        final Response response = netConnection.executeSync(request);
        if (response == null || response.getCode() < 200 || response.getCode() >= 300 || response.getBody() == null) {
            i("configuration not received: " + (response != null ? response.getCode() : "no response"));
            return false;
        }
        JSONObject config = (JSONObject) response.getBody();
        i("configuration received: " + config);
        JSONArray dontFilter = config.optJSONArray("dontFilterPNWildcard");
        if (dontFilter != null) {
            Set<String> wildcards = new HashSet<>();
            for (int i = 0; i < dontFilter.length(); i++) {
                wildcards.add(dontFilter.optString(i));
            }
            preferences.putStringSet(DONT_FILTER_WILDCARD, wildcards);
        }
        phoneUtils.parseConfig(config);
        saveDataAndScheduleUpdate((String) data, now);
        return true;
    }
}
