package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Starts activities that a web page describes as JSON, and tells whether Google Play services can
 * be used.
 */
public class AppUtils {

    /**
     * False also when the check itself fails, as it does without the Play services version
     * meta-data in the manifest.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            BaseApplication.logInfo("Google Play services availability: " + result);
            return result == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            BaseApplication.logError("Google Play services check failed: " + e);
            return false;
        }
    }

    /**
     * Builds an Intent from "action", "class", "package", "data", "type", "categories" (array),
     * "extras" (object; strings, booleans, ints, longs and doubles keep their type) and "flags",
     * and starts it as a new task. The callback, when given, gets success, or an error with the
     * reason the start failed.
     */
    public static void startActivity(Context context, JSONObject json, CallbackContext callback) {
        try {
            Intent intent = new Intent();
            String action = json.optString("action");
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            String pkg = json.optString("package");
            String cls = json.optString("class");
            if (!TextUtils.isEmpty(cls)) {
                intent.setClassName(TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg, cls);
            } else if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            String data = json.optString("data");
            String type = json.optString("type");
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.parse(data), type);
            } else if (!TextUtils.isEmpty(data)) {
                intent.setData(Uri.parse(data));
            } else if (!TextUtils.isEmpty(type)) {
                intent.setType(type);
            }
            JSONArray categories = json.optJSONArray("categories");
            for (int i = 0; categories != null && i < categories.length(); i++) {
                intent.addCategory(categories.optString(i));
            }
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = extras.opt(key);
                    if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(key, (Long) value);
                    } else if (value instanceof Number) {
                        intent.putExtra(key, ((Number) value).doubleValue());
                    } else if (value != null && value != JSONObject.NULL) {
                        intent.putExtra(key, value.toString());
                    }
                }
            }
            intent.addFlags(json.optInt("flags") | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (callback != null) {
                callback.success();
            }
        } catch (RuntimeException e) {
            BaseApplication.logError("cannot start activity " + json + ": " + e);
            if (callback != null) {
                callback.error(String.valueOf(e.getMessage()));
            }
        }
    }
}
