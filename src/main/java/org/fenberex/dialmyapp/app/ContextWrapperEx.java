/*
 * Adds typed getters for system services to a ContextWrapper. Each instance getter passes the
 * wrapper itself to a static overload, which calls getSystemService on the given Context with the
 * matching constant and casts the result. This lets code holding any Context reuse the same
 * lookups without wrapping it. A null from getSystemService, as when a service is not available,
 * is passed through unchanged.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ContextWrapperEx extends ContextWrapper {
    /**
     * Wraps the given context; the service lookups of all instance getters go through it.
     */
    public ContextWrapperEx(final Context context) {
        super(context);
    }

    public ActivityManager getActivityManager() {
        return getActivityManager(this);
    }

    public static ActivityManager getActivityManager(final Context context) {
        // Uses the Context argument, not the wrapper, so the service comes from whatever context
        // the caller passes.
        return (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    }

    public AlarmManager getAlarmManager() {
        return getAlarmManager(this);
    }

    public static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(ALARM_SERVICE);
    }

    public AudioManager getAudioManager() {
        return getAudioManager(this);
    }

    public static AudioManager getAudioManager(final Context context) {
        return (AudioManager) context.getSystemService(AUDIO_SERVICE);
    }

    public ConnectivityManager getConnectivityManager() {
        return getConnectivityManager(this);
    }

    public static ConnectivityManager getConnectivityManager(final Context context) {
        return (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Has no static form: LocalBroadcastManager is a library singleton per application context
     * rather than a system service.
     */
    public LocalBroadcastManager getLocalBroadcastManager()  {
        return LocalBroadcastManager.getInstance(this);
    }

    public NotificationManager getNotificationManager() {
        return getNotificationManager(this);
    }

    public static NotificationManager getNotificationManager(final Context context) {
        return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    }

    public PowerManager getPowerManager() {
        return getPowerManager(this);
    }

    public static PowerManager getPowerManager(final Context context) {
        return (PowerManager) context.getSystemService(POWER_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return getTelephonyManager(this);
    }

    public static TelephonyManager getTelephonyManager(final Context context) {
        return (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
    }

    public Vibrator getVibrator() {
        return getVibrator(this);
    }

    public static Vibrator getVibrator(final Context context) {
        return (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
    }

    public WifiManager getWifiManager() {
        return getWifiManager(this);
    }

    public static WifiManager getWifiManager(final Context context) {
        return (WifiManager) context.getSystemService(WIFI_SERVICE);
    }
}
