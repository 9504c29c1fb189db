package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

import app.company.profiles.ProfileContact;

/**
 * Small helpers shared by the receivers, activities and plugins.
 */
public class Utils {

    /**
     * FLAG_UPDATE_CURRENT, with FLAG_IMMUTABLE from Android 12 (API 31), where a PendingIntent must
     * state its mutability.
     */
    public static int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * A contact may be intercepted only during its "day-time" window: an object {"from": "HH:mm",
     * "to": "HH:mm"} on the contact, else on the company profile, read in the profile's time zone
     * (the device's when none is given). "to" before "from" runs past midnight: 22:00-06:00 holds
     * 23:30 and 05:00. Without a window, or with one that can't be read, any time is eligible.
     */
    public static boolean isDayTimeEligibleForInterception(ProfileContact contact, String timezone) {
        JSONObject window = contact.getEntry() != null ? contact.getEntry().optJSONObject("day-time") : null;
        if (window == null && contact.company.getProfileJson() != null) {
            window = contact.company.getProfileJson().optJSONObject("day-time");
        }
        if (window == null) {
            return true;
        }
        int from = minutesOfDay(window.optString("from"));
        int to = minutesOfDay(window.optString("to"));
        if (from < 0 || to < 0) {
            BaseApplication.logInfo("unreadable day-time window " + window);
            return true;
        }
        Calendar now = Calendar.getInstance(TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return from <= to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    /** "HH:mm" as minutes since midnight, or -1. */
    private static int minutesOfDay(String time) {
        String[] parts = time.split(":");
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return hours >= 0 && hours <= 24 && minutes >= 0 && minutes < 60 ? hours * 60 + minutes : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whether the app may draw over other apps; always true before Android 6, where it was granted
     * at install.
     */
    public static boolean isOverlayGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * A field of the app's BuildConfig class, read by reflection. A build that makes no BuildConfig
     * (this one is built without Gradle) answers its standard fields from the package: APPLICATION_ID,
     * VERSION_NAME, VERSION_CODE and DEBUG. Null for any other absent field.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField(fieldName).get(null);
        } catch (ClassNotFoundException e) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                switch (fieldName) {
                    case "APPLICATION_ID":
                        return info.packageName;
                    case "VERSION_NAME":
                        return info.versionName;
                    case "VERSION_CODE":
                        return info.versionCode;
                    case "DEBUG":
                        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    default:
                        return null;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            BaseApplication.logInfo("no BuildConfig value " + fieldName + ": " + e);
            return null;
        }
    }
}
