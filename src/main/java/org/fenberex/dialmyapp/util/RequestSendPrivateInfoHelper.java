package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

import app.config.Flags;

/**
 * Keeps the user's consent to send private info in the default preferences, where
 * PhoneNumberDetectionManager and ProfileData read it.
 */
public class RequestSendPrivateInfoHelper {
    public static final String DMA_SEND_PRIVATE_INFO = "DMA_SEND_PRIVATE_INFO";

    public static boolean isSendPrivateInfoApproved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DMA_SEND_PRIVATE_INFO, Flags.DEFAULT_SEND_PRIVATE_INFO);
    }

    public static void setSendPrivateInfoValue(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DMA_SEND_PRIVATE_INFO, value).apply();
    }
}
