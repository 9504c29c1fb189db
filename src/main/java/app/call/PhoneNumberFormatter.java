package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

import app.config.Flags;

import org.fenberex.dialmyapp.app.BaseApplication;

public class PhoneNumberFormatter  implements Serializable  {

	public static String parseNumber(String phone, String countryIso) {
		return parseNumberWithContext(phone, countryIso, null);
	}
	public static String parseNumberWithContext(String phone, String countryIso, Context context) {
		String result;

		BaseApplication.logInfo("start utils.parse " + phone );



		// A null input gives an empty string, not null.
		if (phone == null) return "";

		// Brazil formatting takes precedence over the Mexico flag when both are set.
		if ( Flags.formatBrazilNumbers && "BR".equalsIgnoreCase(countryIso)){
			return formatBrazilNumber(phone, countryIso, context, true);
		}

		// Any number without a leading + gets +52 prepended, so 5512345678 becomes +525512345678.
		// Numbers with + pass unchanged.
		if (Flags.forceMexicoCode) {
			result = phone;

			if (!phone.startsWith("+")) {
				result = "+52" + phone;
				BaseApplication.logInfo("end utils.parse added mexico code manually " + result);
			} else {
				BaseApplication.logInfo("end utils.parse don't change number" + phone);
			}
			return result;
		} else {
			// Any exception in this block returns the input unchanged.
			try {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

				BaseApplication.logInfo("start utils.parse" );

				boolean isAlmostValid = false;
				// A number without + is first checked with + added. If that check passes, only the
				// + is prepended.
				if (!phone.startsWith("+")) {
					try {
						Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + phone, "");
						isAlmostValid = phoneUtil.isPossibleNumber(phoneNumber);
					} catch (NumberParseException ex) {
						BaseApplication.logInfo("isAlmostValidNumber err: "+ex.getLocalizedMessage());
					}
				}

				if (isAlmostValid) {
					phone = "+" + phone;
					result = phone;
					BaseApplication.logInfo("end utils.parse: adding \"+\"");
				} else {
					Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryIso);
					BaseApplication.logInfo("end utils.parse" );
					result = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

				}

			} catch (NumberParseException e) {
				result = phone;
			} catch (Throwable t) {
				Log.e(BaseApplication.TAG, "NewPhoneNumber: " + t.getMessage(), t);
				result = phone;
			}
		}


		BaseApplication.logInfo("end utils.parse" + result);

		return result;
	}

	/**
	 * A missing +55 is added, and a 0 right after it is dropped, so 021987654321 becomes
	 * +5521987654321. The post-dial part is kept at the end.
	 */
	public static String formatBrazilNumber(String number, String countryCode, Context context, boolean canReplaceLADA){
		String result;

		if (!number.startsWith("+")) {
			number = "+55" + number;
		}
		if (number.startsWith("+550")) {
			number = "+55"+ number.substring(4);
		}
		String networkPart = PhoneNumberUtils.extractNetworkPortion(number);
		String dialPart = PhoneNumberUtils.extractPostDialPortion(number);

		BaseApplication.logInfo("networkPortion=" + networkPart + " restPortion=" + dialPart);

		// Fifteen or more characters lose the two after +55. For example, +551211987654321 becomes
		// +5511987654321.
		if (networkPart.length()>=15) {
			result = "+55" + networkPart.substring(number.startsWith("+550") ? 6 : 5) + dialPart;
		} else {
			result = number;
		}

		// Twelve characters or fewer get the stored DMA_PHONE_LAC inserted after +55. With 11
		// stored, +55987654321 becomes +5511987654321.
		if (context != null && networkPart.length() <= 12) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			int start = 3;

			if (networkPart.startsWith("+550")) {
				start = 4;
			}

			result = "+55" + preferences.getString("DMA_PHONE_LAC", "") + networkPart.substring(start) + dialPart;
		}

		// Without LADA replacement, results longer than 12 characters lose the two characters
		// after +55.
		if (!canReplaceLADA && result.length() > 12) {
			result = "+55" + result.substring(5);
		}

		if ("+55nullnull".equalsIgnoreCase(result)) {
			result = "";
		}

		BaseApplication.logInfo("end utils.parse added brazil code manually " + result);

		return result;
	}

}
