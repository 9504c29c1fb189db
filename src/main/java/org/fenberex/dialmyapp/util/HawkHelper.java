package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Reads a value that the host app keeps in its Hawk preference storage.
 */
public class HawkHelper {
    public static final String HAWK_PREFERENCES = "Hawk2";

    /**
     * Returns the stored JSON text, or null when nothing is stored under the key.
     */
    public static String getJson(String key, BaseApplication application) {
        return application.getSharedPreferences(HAWK_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }
}
