package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Reads a string resource in a locale other than the device's.
 */
public class StringsUtil {

    /**
     * The locale may be given as "pt", "pt_BR" or "pt-BR".
     */
    public static String getStringByLocale(Context context, int resId, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
