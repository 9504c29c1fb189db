package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Takes the user's phone number out of the install referrer that the store keeps for the app
 * (a query string such as "utm_source=x&phonenumber=%2B5215512345678"), for the number detection
 * to fall back on when the SIM tells none. The number is kept under "dma_referrer_phonenumber".
 */
public class ReferrerHelper {
    private static final String REFERRER_PHONE_NUMBER = "dma_referrer_phonenumber";

    public static void extractReferrer(Context context) {
        final Context appContext = context.getApplicationContext();
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(appContext).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        storePhoneNumber(appContext, client.getInstallReferrer().getInstallReferrer());
                    } else {
                        BaseApplication.logInfo("install referrer not available: " + responseCode);
                    }
                } catch (RemoteException e) {
                    BaseApplication.logError("install referrer: " + e);
                } finally {
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private static void storePhoneNumber(Context context, String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        PreferencesHolder prefs = new PreferencesHolder(context);
        String phone = Uri.parse("referrer://install/?" + referrer).getQueryParameter("phonenumber");
        if (!TextUtils.isEmpty(phone) && !phone.equals(prefs.getString(REFERRER_PHONE_NUMBER))) {
            BaseApplication.logInfo("phone number from install referrer: " + phone);
            prefs.putString(REFERRER_PHONE_NUMBER, phone);
        }
    }
}
