/*
 * Keeps two boolean flags in preferences: a "stopped" flag and an "intercepting" flag. stopDMA
 * sets the stopped flag and cancels three named wakeups, and resumeDMA clears it again. The stop,
 * resume and check calls for intercepting go to DmaOptRequests when the "DMA_USE_OPT_FEATURE"
 * preference (defaulting to Flags.useOptFeature) is true. Otherwise they read or write the local
 * flag and report to the listener straight away. Custom interception numbers are stored separately
 * as one JSON string in their own preferences file.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.config.Flags;
import app.dma.DmaOptRequests;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class DMAController {

    private static final String DMA_INTERCEPTING_STATE = "DMA_INTERCEPTING_STATE";
    private static final String DMA_STOPPED_STATE = "DMA_STOPPED_STATE";

    /**
     * On the local path only onStatusChanged is called, synchronously on the caller's thread, so
     * the listener must not be null there.
     */
    public interface OnOptStatusListener {
        void onStatusChanged(boolean optIn);
        void onError(int responseCode, String message);
    }



    /**
     * The stopped flag is written before the wakeups are cancelled; the intercepting flag is left
     * unchanged.
     */
    public static void stopDMA(Context context) {
        new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, true);

        BaseApplication.cancelWakeup("WellknownManager",context);
        BaseApplication.cancelWakeup("GCMManager", context);
        BaseApplication.cancelWakeup("UserDataManager", context);
    }

    public static void resumeDMA(Context context) {
        // Writes only when the flag is currently true, so resuming an already running state costs
        // just a read.
        if(getStoppedState(context))
            new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, false);
    }

    public static boolean getStoppedState(Context context) {
        return new PreferencesHolder(context).getBoolean(DMA_STOPPED_STATE, false);
    }

    public static void stopIntercepting(Context context, OnOptStatusListener listener) {
        PreferencesHolder ph = new PreferencesHolder(context);
        // A stored "DMA_USE_OPT_FEATURE" value overrides the compile-time Flags default; the
        // default applies only when no value is stored.
        if (ph.getBoolean("DMA_USE_OPT_FEATURE", Flags.useOptFeature))
            DmaOptRequests.optOut(context, listener);
        else {
            setStoredInterceptingState(ph, false);
            listener.onStatusChanged(false);
        }
    }

    public static void resumeIntercepting(Context context, OnOptStatusListener listener) {
        PreferencesHolder ph = new PreferencesHolder(context);
        if (ph.getBoolean("DMA_USE_OPT_FEATURE", Flags.useOptFeature))
            DmaOptRequests.optIn(context, listener);
        else {
            setStoredInterceptingState(ph, true);
            listener.onStatusChanged(true);
        }
    }

    /**
     * A missing stored value reads as true, so interception counts as on until it is turned off;
     * getStoredInterceptingState uses the same default.
     */
    public static void checkInterceptingState(Context context, OnOptStatusListener listener) {
        PreferencesHolder ph = new PreferencesHolder(context);
        if (ph.getBoolean("DMA_USE_OPT_FEATURE", Flags.useOptFeature))
            DmaOptRequests.optStatus(context, listener);
        else
            listener.onStatusChanged(ph.getBoolean(DMA_INTERCEPTING_STATE, true));
    }

    public static boolean getStoredInterceptingState(Context context) {
        return new PreferencesHolder(context).getBoolean(DMA_INTERCEPTING_STATE, true);
    }

    /**
     * Takes a holder rather than a Context so that callers which already built one can reuse it.
     */
    public static void setStoredInterceptingState(PreferencesHolder ph, boolean isOn) {
        ph.putBoolean(DMA_INTERCEPTING_STATE, isOn);
    }

    public static void setCustomInterceptionNumbers(Context context, Map<String,Interceptor> map) {
        // Uses the "AbstractCallReceiverPreferences" file instead of the holder's default store
        // used by the other methods in this class.
        PreferencesHolder ph = new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));
        Map<String,String> jsonMap = new HashMap<>();
        // Each value becomes Interceptor.toString(), i.e. "intentUri:number"; a null Interceptor
        // in the map throws here.
        for (Map.Entry<String,Interceptor> e:map.entrySet())
            jsonMap.put(e.getKey(), e.getValue().toString());
        // Overwrites the whole stored map rather than merging with earlier entries.
        ph.putString("INTERCEPTORS_MAP", new JSONObject(jsonMap).toString());
    }

}
