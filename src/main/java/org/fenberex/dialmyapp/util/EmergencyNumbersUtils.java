/*
 * Collects the emergency numbers the telephony service reports for all subscriptions, caches them
 * in preferences together with a flag once they were read with a SIM present, and serves later
 * reads from that cache. getEmergencyNumbers chooses between a live collection and the cached set;
 * collectDeviceEmergencyNumbers is the only method that writes the cache and the flag.
 */
package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class EmergencyNumbersUtils {
    /**
     * Stays false until a collection completes with a SIM present, so getEmergencyNumbers keeps
     * collecting live until then.
     */
    private static final String WERE_EMERG_NUMBERS_COLLECTED_EVER = "were_emerg_numbers_collected_ever";

    public static Set<String> collectDeviceEmergencyNumbers(final Context context) {
        final Set<String> numbersSet = new HashSet<>();

        try {
            // Without READ_PHONE_STATE an empty set is returned and nothing is cached, so the next
            // call tries again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                BaseApplication.logInfo("getDeviceEmergencyNumbers: READ_PHONE_STATE is not granted; return empty");
                return numbersSet;
            }

            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final Map<Integer, List<EmergencyNumber>> emerNumberMap = telephonyManager.getEmergencyNumberList();

            // The map is keyed by subscription; the HashSet collapses repeats, so a number listed
            // for two SIMs is kept once.
            for (final List<EmergencyNumber> emergencyNumbers : emerNumberMap.values()) {
                for (final EmergencyNumber emergencyNumber : emergencyNumbers) {
                    numbersSet.add(emergencyNumber.getNumber());
                }
            }

            final boolean isSimAbsent = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;

            // A reading taken with no SIM is returned but not cached, and it does not set the
            // flag.
            if (!isSimAbsent) {
                saveInPrefs(context, numbersSet);
                saveCollectedEverFlag(context);
            }
        } catch (final Exception e) {
            // An exception part-way returns the numbers gathered so far.
            BaseApplication.logInfo("getDeviceEmergencyNumbers: " + e.getLocalizedMessage());
        }

        return numbersSet;
    }

    public static Set<String> getEmergencyNumbers(final Context context, final boolean isSimAbsent) {
        BaseApplication.logInfo("getEmergencyNumbers: isSimAbsent == " + isSimAbsent);

        // When isSimAbsent is true the cache is bypassed even after a successful collection;
        // otherwise the cached set is read once the flag is set.
        if (isSimAbsent || !wereCollectedEver(context)) {
            return collectDeviceEmergencyNumbers(context);
        }

        // This key must match the one written in saveInPrefs.
        return new PreferencesHolder(context).getStringSet("device_emergency_numbers");
    }

    private static void saveCollectedEverFlag(final Context context) {
        final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putBoolean(WERE_EMERG_NUMBERS_COLLECTED_EVER, true);
    }

    private static void saveInPrefs(final Context context, final Set<String> numbersSet) {
        final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putStringSet("device_emergency_numbers", numbersSet);

        BaseApplication.logInfo("getDeviceEmergencyNumbers: saved in prefs");
    }

    private static boolean wereCollectedEver(final Context context) {
        return new PreferencesHolder(context).getBoolean(WERE_EMERG_NUMBERS_COLLECTED_EVER, false);
    }
}
