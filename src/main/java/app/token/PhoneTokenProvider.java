/*
 * Turns the phone number that PhoneManager detected into a date-stamped encrypted token, or
 * returns null when no number is known.
 */
package app.token;

import android.content.Context;
import android.text.TextUtils;

import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;

public class PhoneTokenProvider {
    public static String getPhoneToken(Context context) {
        String phoneNumber = InjectingRef.getManager(context).get(PhoneManager.class).getDetectedNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        return TimeTokens.makeToken(phoneNumber, "");
    }
}
