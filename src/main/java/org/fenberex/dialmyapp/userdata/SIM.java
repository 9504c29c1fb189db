package org.fenberex.dialmyapp.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The SIM cards of the device: the default one from TelephonyManager, and with READ_PHONE_STATE
 * each active subscription's slot, carrier and country.
 */
public class SIM extends Subsystem {
    public TelephonyManager telephonyManager;

    public SIM(Context context) {
        super(context, "SIM");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("countryISO", telephonyManager.getSimCountryIso());
            json.put("operator", telephonyManager.getSimOperator());
            json.put("operatorName", telephonyManager.getSimOperatorName());
            json.put("state", telephonyManager.getSimState());
            JSONArray subscriptions = new JSONArray();
            for (SubscriptionInfo info : activeSubscriptions()) {
                JSONObject sub = new JSONObject();
                sub.put("slot", info.getSimSlotIndex());
                sub.put("carrierName", String.valueOf(info.getCarrierName()));
                sub.put("countryISO", info.getCountryIso());
                subscriptions.put(sub);
            }
            json.put("subscriptions", subscriptions);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * One line per SIM: "slot 0: Carrier xx", or the default SIM's line when the
     * subscriptions can't be read.
     */
    public String getSimDetails() {
        StringBuilder details = new StringBuilder();
        for (SubscriptionInfo info : activeSubscriptions()) {
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append("slot ").append(info.getSimSlotIndex()).append(": ").append(info.getCarrierName())
                    .append(' ').append(info.getCountryIso());
        }
        if (details.length() == 0) {
            details.append(telephonyManager.getSimOperatorName()).append(" (").append(telephonyManager.getSimOperator())
                    .append(") ").append(telephonyManager.getSimCountryIso());
        }
        return details.toString();
    }

    @SuppressLint("MissingPermission")
    private List<SubscriptionInfo> activeSubscriptions() {
        try {
            SubscriptionManager sm = (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = sm != null ? sm.getActiveSubscriptionInfoList() : null;
            if (list != null) {
                return list;
            }
        } catch (SecurityException e) {
            i("no READ_PHONE_STATE for the SIM list");
        }
        return Collections.emptyList();
    }
}
