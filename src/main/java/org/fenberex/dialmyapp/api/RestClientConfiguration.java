/*
 * Resolves server host names from preferences and falls back to built-in defaults when nothing is
 * stored. The setters store run-time overrides under the same keys. The user-agent overloads look
 * up the key with the user agent appended first, then the plain key, then the default. The
 * PreferencesHolder overloads let callers reuse a holder they already have.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class RestClientConfiguration {
    private static final String API_SERVER_HOST = "dma_api_server_host";
    private static final String END_CALL_IVR_SERVER_HOST = "dma_end_call_ivr_server_host";
    private static final String GA_SERVER_HOST = "dma_ga_server_host";
    private static final String CDN_SERVER_HOST = "dma_cdn_server_host";

    /**
     * These defaults are returned whenever the matching preference key has no stored value.
     */
    private static final String APIServerHostDefault = "api.service-host.example";
    private static final String StorageServerHostDefault = "cdn.vendor.example";
    private static final String EndCallServerHostDefault = "ivr.vendor.example";
    private static final String GAServerHostDefault = "ga.vendor.example";


    //Run-time overrides of the server hosts
    public static void setStorageServerHost(String storageServerHost,Context context) {
        // Stores under the same key that getStorageServerHost reads, so the override takes effect
        // on the next read.
        new PreferencesHolder(context).putString(CDN_SERVER_HOST, storageServerHost);
    }

    public static void setAPIServerHost(String apiServerHost,Context context) {
        new PreferencesHolder(context).putString(API_SERVER_HOST, apiServerHost);
    }
    public static void setGAServerHost(String gaServer,Context context) {
        new PreferencesHolder(context).putString(GA_SERVER_HOST,gaServer);
    }

    public static String getStorageServerHost(Context context) {
        return new PreferencesHolder(context).getString(CDN_SERVER_HOST,StorageServerHostDefault);
    }

    public static String getAPIServerHost(Context context) {
        return new PreferencesHolder(context).getString(API_SERVER_HOST,APIServerHostDefault);
    }

    public static String getIVREndCallServerHost(Context context) {
        return new PreferencesHolder(context).getString(END_CALL_IVR_SERVER_HOST, EndCallServerHostDefault);
    }

    public static String getGAServerHost(Context context) {
        return new PreferencesHolder(context).getString(GA_SERVER_HOST,GAServerHostDefault);
    }

    // Suffixed key first, falling back to the plain key
    public static String getStorageServerHost(Context context, String useragent) {
        PreferencesHolder ph = new PreferencesHolder(context);
        // The plain-key fallback is read even when the suffixed key exists. Example: with
        // useragent "Web" and only dma_cdn_server_host set to "h1", the lookup of
        // "dma_cdn_server_hostWeb" misses and "h1" is returned; with neither key set, the default
        // comes back. A null useragent is appended as the text "null".
        return ph.getString(CDN_SERVER_HOST + useragent, ph.getString(CDN_SERVER_HOST,StorageServerHostDefault));
    }

    public static String getGAServerHost(Context context, String useragent) {
        PreferencesHolder ph = new PreferencesHolder(context);
        return ph.getString(GA_SERVER_HOST + useragent, ph.getString(GA_SERVER_HOST,GAServerHostDefault));
    }


    public static String getAPIServerHost(PreferencesHolder ph) {
        return ph.getString(API_SERVER_HOST,APIServerHostDefault);
    }
    public static String getAPIServerHost(PreferencesHolder ph, String useragent) {
        // Same three-step lookup as the Context overloads, using the caller's holder.
        return ph.getString(API_SERVER_HOST + useragent,ph.getString(API_SERVER_HOST,APIServerHostDefault));
    }
    public static String getIVREndCallServerHost(PreferencesHolder ph) {
        return ph.getString(END_CALL_IVR_SERVER_HOST,EndCallServerHostDefault);
    }


}
