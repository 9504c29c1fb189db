/*
 * Builds tokens by encrypting the current date, as seen in one fixed time zone, joined to a number
 * with a percent sign.
 */
package app.token;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.fenberex.dialmyapp.app.BaseApplication;

public class TimeTokens {
    public static String formatDate(String timezone) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        final Date date = calendar.getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Only the formatter's zone decides the printed day, because the Date from the calendar is
        // an instant and the calendar's zone alone would not change it.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        return dateFormat.format(date);
    }

    public static String makeToken(String number, String keyId) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        // the token payload is the current date in a fixed time zone plus the number
        final String dt = formatDate("America/Mexico_City");
        BaseApplication.logInfo("dt="+ dt);
        try {
            return TokenCrypto.encrypt(keyId, dt + "%" + number);
        } catch (Exception ignored) {
            return "";
        }
    }
}
