package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Sends a text message through the device's SMS manager.
 */
public class SmsUtils {

    /**
     * A body longer than one message is sent in parts. Failures, such as a missing SEND_SMS
     * permission, are logged.
     */
    public static void sendSMS(Context context, String to, String body, String locale) {
        try {
            SmsManager smsManager = context.getSystemService(SmsManager.class);
            if (smsManager == null) {
                smsManager = SmsManager.getDefault();
            }
            ArrayList<String> parts = smsManager.divideMessage(body);
            smsManager.sendMultipartTextMessage(to, null, parts, null, null);
            BaseApplication.logInfo("SmsUtils: sent " + parts.size() + " part(s) to " + to + " locale=" + locale);
        } catch (Exception e) {
            BaseApplication.logError("SmsUtils: sending failed: " + e);
        }
    }
}
