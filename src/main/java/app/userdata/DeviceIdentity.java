package app.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The ids this device is known by to the servers. The device id is made once and kept by the app
 * in a preferences file of its own (the library's preferences may not exist yet when it is first
 * read): the platform's ANDROID_ID when there is one, else a random serial.
 */
public class DeviceIdentity {
    private static final String PREFS = "DeviceIdentity";
    private static final String DEVICE_ID = "device_id";
    private static final String SERIAL = "serial";
    /** The ANDROID_ID that many devices of one old release share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            @SuppressLint("HardwareIds")
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = !TextUtils.isEmpty(androidId) && !SHARED_ANDROID_ID.equals(androidId) ? androidId : loadOrCreateSerial(context);
            prefs.edit().putString(DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public static synchronized String loadOrCreateSerial(Context context) {
        SharedPreferences prefs = prefs(context);
        String serial = prefs.getString(SERIAL, null);
        if (TextUtils.isEmpty(serial)) {
            serial = UUID.randomUUID().toString();
            prefs.edit().putString(SERIAL, serial).commit();
        }
        return serial;
    }

    /**
     * The IMEI where the platform lets the app read it (not from Android 10 on, nor without
     * READ_PHONE_STATE); else the device id.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
        } catch (RuntimeException e) {
            // SecurityException without the permission; no telephony at all
        }
        return getDeviceId(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
