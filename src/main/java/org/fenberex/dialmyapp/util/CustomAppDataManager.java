/*
 * Stores one JSON object under a single preferences key, reads it back and removes it, opening a
 * PreferencesHolder each time. Writing also asks the UserDataManager, when one is registered, to
 * send an update with the force argument set.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class CustomAppDataManager {
    /**
     * Key shared by clear, getData and setData; data saved under an old key is not found if this
     * changes.
     */
    public static final String DMA_CUSTOM_APP_DATA = "dma_custom_app_data";

    public static void clear(final Context context) {
        try {
            final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            preferencesHolder.remove(DMA_CUSTOM_APP_DATA);

            BaseApplication.logInfo("CustomAppDataManager: cleared");
        } catch (final Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: clearData err - > " + e.getLocalizedMessage());
        }
    }

    public static JSONObject getData(final Context context) {
        try {
            final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            final String data = preferencesHolder.getString(DMA_CUSTOM_APP_DATA);

            // A missing key yields null. Malformed stored text makes the JSONObject constructor
            // throw, and that also ends in null, so callers can't tell the two apart.
            if (data != null) {
                return new JSONObject(data);
            } else {
                BaseApplication.logInfo("CustomAppDataManager: data not found");
            }
        } catch (final Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: Err getData: " + e.getLocalizedMessage());
        }

        return null;
    }

    public static void setData(final Context context, final JSONObject data) throws IllegalArgumentException {
        // Checked before the try block, so this exception reaches the caller while later storage
        // failures are only logged; an empty object {} is rejected too.
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("CustomAppDataManager setData: data is null or empty");
        }

        try {
            BaseApplication.logInfo("CustomAppDataManager: setData == " + data);

            final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            // Stored as its string form and parsed again by getData.
            preferencesHolder.putString(DMA_CUSTOM_APP_DATA, data.toString());

            final UserDataManager userDataManager = InjectingRef.getManager(context).get(UserDataManager.class);

            if (userDataManager != null) {
                // Runs after the write; if no manager is registered, the data is still saved but
                // no update is sent.
                userDataManager.sendUpdateIfForced(true);
            }
        } catch (final Exception e) {
            BaseApplication.logInfo("CustomAppDataManager: Err setData: " + e.getLocalizedMessage());
        }
    }
}
