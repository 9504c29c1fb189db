package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

import app.config.Flags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Phones and emails are gathered by the phone manager into insertion-ordered sets. Duplicates are
 * dropped. name stays null unless the callback reports one.
 */
public class ProfileData {

	public String name = null;
	public final LinkedHashSet<PhoneEntry> phones = new LinkedHashSet<PhoneEntry>();
	public final LinkedHashSet<EmailEntry> emails = new LinkedHashSet<EmailEntry>();

	public ProfileData(final PhoneManager phoneManager) {
		phoneManager.collectPhoneNumbers(phones, emails, new ITypedCallback<String>() {
			@Override
			public void onSucceed(final String data) {
				name = data;
			}
		});
	}

	/**
	 * Entries with the same number but different types collapse into one string here.
	 */
	public Set<String> phoneNumbers() {
		Set<String> set = new LinkedHashSet<String>();
		for (PhoneEntry phone : phones) {
			set.add(phone.getNumber());
		}
		return set;
	}

	public JSONObject toJson(boolean isFullProfile, Context context) {
		JSONObject result = new JSONObject();
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored preference wins over the build flag. When it is off, the result is an
			// empty object.
			if (sharedPreferences.getBoolean("DMA_SEND_PRIVATE_INFO", Flags.sendPrivateInfo)) {
				BaseApplication.logInfo("we send private information");
				// send name and emails if available and allowed
				if (isFullProfile) {
					if (name != null)
						result.put("name", name);
				}

				// The emails key is always present once sending is allowed, but it stays empty
				// unless isFullProfile.
				JSONArray emailsJson = new JSONArray();
				result.put("emails", emailsJson);
				if (isFullProfile) {
					for (EmailEntry email : emails) {
						emailsJson.put(email.toJson());
					}
				}
				JSONArray phonesJson = new JSONArray();
				result.put("phones", phonesJson);
				// Phones are sent even for a partial profile.
				for (PhoneEntry phone : phones) {
					phonesJson.put(phone.toJson());
				}
			} else {
				BaseApplication.logInfo("we do not send private information");

			}
		} catch (JSONException e) {
			/* ignore */
		}

		// After a JSONException, any keys already put are still logged and returned.
		BaseApplication.logInfo(result.toString());
		return result;
	}

}
