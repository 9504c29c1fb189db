package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Remembers when the user skipped a profile's page.
 */
public class ProfileLauncher {
    public static final String SKIP_EVENT_TIME_PREFIX = "DMA_SKIP_EVENT_TIME_";

    public static void saveSkipEventTime(Context context, String profile) {
        new PreferencesHolder(context).putLong(SKIP_EVENT_TIME_PREFIX + profile, System.currentTimeMillis());
    }
}
