package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Takes the user's phone number out of the install referrer, for the number detection to fall back
 * on when the SIM tells none. The referrer is the query string that the store handed the host app
 * at install ("utm_source=x&phonenumber=%2B5215512345678"); the host keeps it under
 * "dma_install_referrer", as the store's referrer client is part of the host, not of this library.
 * The number is kept under "dma_referrer_phonenumber".
 */
public class ReferrerHelper {
    private static final String INSTALL_REFERRER = "dma_install_referrer";
    private static final String REFERRER_PHONE_NUMBER = "dma_referrer_phonenumber";

    public static void extractReferrer(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        String referrer = prefs.getString(INSTALL_REFERRER);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        String phone = Uri.parse("referrer://install/?" + referrer).getQueryParameter("phonenumber");
        if (!TextUtils.isEmpty(phone) && !phone.equals(prefs.getString(REFERRER_PHONE_NUMBER))) {
            BaseApplication.logInfo("phone number from install referrer: " + phone);
            prefs.putString(REFERRER_PHONE_NUMBER, phone);
        }
    }
}
