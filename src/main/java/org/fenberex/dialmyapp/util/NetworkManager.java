package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.config.Flags;

import org.fenberex.dialmyapp.app.AppAware;

/**
 * Answers questions about the device's connection: whether there is one, whether it is Wi-Fi,
 * whether the phone roams, and so whether a call may be intercepted now. Made once per application
 * by injection.
 */
public class NetworkManager extends AppAware {

    public NetworkManager(Context context) {
        super(context, "NetworkManager");
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public boolean ifNetworkAvailable() {
        return isNetworkAvailable(application);
    }

    public boolean ifOnWifi() {
        NetworkInfo info = activeNetwork(application);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean ifInRoaming() {
        TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * Interception needs the network, unless "dma_do_not_intercet_with_no_internet" (the key as
     * AbstractCallReceiver reads it) allows it without.
     */
    public boolean ifCallInterceptionIsEnabled() {
        boolean needsInternet = application.getPreferences().getBoolean("dma_do_not_intercet_with_no_internet", Flags.doNotInterceptWithNoInternet);
        return !needsInternet || ifNetworkAvailable();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
