package app.userdata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.userdata.SIM;

import app.call.ProfileData;

/**
 * What the app knows about its user, gathered anew for each instance: the user's own name, phones
 * and e-mails (as far as the user allowed sending private info), the SIM cards and the device.
 */
public class UserData {
    private final Context context;

    public UserData(Context context) {
        this.context = context;
    }

    /**
     * The user's "name", "phones" and "emails"; name and e-mails only with fullProfile.
     */
    public JSONObject getMe(boolean fullProfile) {
        PhoneManager phoneManager = InjectingRef.getManager(context).get(PhoneManager.class);
        return new ProfileData(phoneManager).toJson(fullProfile, context);
    }

    public SIM getSim() {
        return InjectingRef.getManager(context).get(SIM.class);
    }

    /**
     * {"me": getMe(fullProfile), "deviceId"}, with "sim" and "device" when withDevice.
     */
    public JSONObject toJson(boolean fullProfile, boolean withDevice) {
        JSONObject json = new JSONObject();
        try {
            json.put("me", getMe(fullProfile));
            json.put("deviceId", DeviceIdentity.getDeviceId(context));
            if (withDevice) {
                json.put("sim", getSim().toJson());
                json.put("device", DeviceInfo.instance.toJson(context));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
