/*
 * Handles the push service token and incoming push payloads. A new token must pass a rate limit
 * kept in preferences. It is merged with the bundle extras into a JSON body, stored, and posted to
 * the subscribe endpoint on the application's executor, with the result reported on the UI thread.
 * A successful subscription clears the stored token and saves a timestamp. An incoming payload is
 * dropped during the ignore periods from IntercommunicationHelper; otherwise it is saved and its
 * dma_library_data object goes to PhoneUtils.parseConfig. checkPushSubscription treats a
 * still-stored token as an unsent subscription and schedules a later attempt.
 */
package org.fenberex.dialmyapp.messages.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import app.net.response.RawStringResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class FcmHandler {

    private static final String FCM_SUBSCRIBE_PATH = "/frontier-api/pushes/firebase/subscribe";
    private static final String PUSH_RECEIVED_TIME = "push_received_time";
    private static final String PUSH_TOKEN_LAST_SUBSCRIPTION = "push_token_last_subscription";
    /**
     * Used both as the JSON key for the token in the subscribe body and as the preference key
     * under which the unsent token is stored.
     */
    private static final String FCM_TOKEN_KEY = "userId";
    private static final String PUSH_PROVIDER_TAG = "provider";
    public static final String TAG = "FcmHandler";

    public static final String LIB_LOG_TAG = "DMA_LIB:";
    public static final String FCM_LOG_TAG = "FCM:";

    /**
     * Errors are logged, never thrown; the listener is called only once a request is actually
     * sent, so an empty token, a blocked rate limit or a null application return without any
     * callback.
     */
    public static void onTokenReceived(Context context, String pushServiceToken, Bundle extras, final OnSubscribePushesListener subscribeListener) {
        try {
            log_fcm("onTokenReceived", true);
            if (pushServiceToken == null || pushServiceToken.isEmpty()) {
                log_fcm("Error subscribe on Pushes: token is empty");
                return;
            }
            // Passing the check also records this attempt's time, so the next call is blocked for
            // the whole limit period even if this request later fails.
            if (!isRateLimitPassed(context)) {
                log_fcm("onTokenReceived err: send registration token - request rate limit is not passed yet", true);
                return;
            }

            // Extras are copied first so the token and provider keys overwrite same-named extras;
            // extras holding provider "hms" keep it, while extras without a provider get "gms"
            // because optString returns an empty string for a missing key.
            JSONObject provider_data = convertBundleToJson(extras);
            try {
                provider_data.put(FCM_TOKEN_KEY, pushServiceToken);
                if (provider_data.optString(PUSH_PROVIDER_TAG).isEmpty())
                    provider_data.put(PUSH_PROVIDER_TAG, "gms");
            } catch (JSONException e) {
                log_fcm("Error subscribe on Pushes: " + e.getLocalizedMessage());
            }

            // The token is stored before sending and stays until a successful reply;
            // checkPushSubscription relies on this to detect an unsent subscription.
            storeToken(context, pushServiceToken);

            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                final NetConnection netConnection = NetConnection.getInstance(context);
                final Request request = new Request(HttpMethod.POST, FCM_SUBSCRIBE_PATH);
                request.setBody(provider_data.toString());
                request.setRetryEnabled(true);
                request.setResponseHandler(new RawStringResponseHandler());

                // The blocking runSync call runs off the calling thread, and with retry enabled
                // buildRequest lets it retry up to ApiRequest.retryCount times.
                application.execute(new Runnable() {
                    @Override
                    public void run() {
                        // runSync returns null when the request fails with an exception
                        Response response = netConnection.runSync(request);
                        // Success is decided only by a non-null body; the HTTP status code is not
                        // checked here.
                        final String responseBody = response != null ? (String) response.getBody() : null;
                        if (responseBody == null)
                            application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    log_fcm("request_error " + request.getUrlString());
                                }
                            });

                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (responseBody == null) {
                                    log_fcm("Error register FCM");
                                    if (subscribeListener != null) subscribeListener.onError();
                                } else {
                                    log_fcm("Success register FCM");
                                    saveSuccessTimestampInPrefs(context);
                                    if (subscribeListener != null) subscribeListener.onSuccess();
                                    // Removing the token marks the subscription as sent, so
                                    // checkPushSubscription stops scheduling repeat work.
                                    clearToken(context);
                                }
                            }
                        });
                    }
                });
            } else log_fcm("application instance is null");
        } catch (Exception e) {
            log_fcm("onTokenReceived: " + e.getLocalizedMessage(), true);
        }
    }

    /**
     * Checks run in order: context, non-empty payload, ignore period, then parsing into a
     * non-empty JSON object; any failing check logs and returns before anything is saved.
     */
    public static void onNewMessageReceived(Context context, String actionData) {
        try {
            log_fcm("onNewMessageReceived", true);
            if (context == null) {
                log_fcm("Context is required");
                return;
            }
            if (actionData == null || actionData.isEmpty()) {
                log_fcm("Push payload is empty");
                return;
            }
            // Checked before parsing, so a push in an ignore period is neither stored nor handed
            // to the library.
            if (shouldIgnorePush(context)) {
                log_fcm("Ignore push due to CC or Intercept events is confirmed; skip processing");
                return;
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(actionData);
                if (jsonObject.length() == 0) {
                    log_fcm("Error onNewMessageReceived: json from payload is empty");
                    return;
                }
            } catch (JSONException e) {
                log_fcm("Error onNewMessageReceived: " + e.getLocalizedMessage());
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            PreferencesHolder prefs = new PreferencesHolder(sharedPreferences);
            // The raw payload is kept even when it has no dma_library_data object.
            prefs.putString("dma_latest_push_payload", actionData);
            processingPayloadForLibrary(context, jsonObject);
        } catch (Exception e) {
            log_fcm("onNewMessageReceived: "+e.getLocalizedMessage(), true);
        }
    }

    /**
     * An exception from either check counts as not ignoring, so the push is processed.
     */
    private static boolean shouldIgnorePush(Context context) {
        try {
            return (IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context) ||
                    IntercommunicationHelper.isInIgnorePushPeriodAfterCcEvent(context));
        } catch (Exception e) {
            log_fcm("shouldIgnorePush: " + e.getLocalizedMessage());
        }
        return false;
    }

    private static void processingPayloadForLibrary(Context context, JSONObject jsonObject) {
        log_fcm("Start parse push payload");
        try {
            JSONObject dmaLibData = jsonObject.optJSONObject("dma_library_data");
            // The receive time is written before parseConfig, so it is recorded even if parsing
            // then throws.
            if (dmaLibData != null && dmaLibData.length() > 0) {
                log_fcm("Payload for DMA library has FOUND");
                saveTimeInPrefs(context);
                PhoneUtils phoneUtils = new PhoneUtils(context);
                phoneUtils.parseConfig(dmaLibData);
            } else log_fcm("Payload for DMA library HAS NOT found or empty");
        } catch (Exception e) {
            log_fcm("error parse push data:" + e.getLocalizedMessage());
        }
        log_fcm("End parse push payload");
    }

    /**
     * With the default period of 3,600,000 ms, a last attempt at 1,000,000 and a current time of
     * 2,000,000 give a gap of 1,000,000, which is under the limit, so the result is false; with no
     * stored attempt the default of 0 lets any real clock pass. An error returns false, which
     * blocks the subscription.
     */
    private static boolean isRateLimitPassed(Context context) {
        try {
            PreferencesHolder prefs = new PreferencesHolder(context);
            long currentTime = System.currentTimeMillis();
            long lastAttemptTime = prefs.getLong("FcmHandler_subscribeAttempt", 0);
            long configuredLimit = prefs.getLong("FcmHandler_subscribeLimitPeriod", TimeUnit.HOURS.toMillis(1));
            if (currentTime - lastAttemptTime < configuredLimit) {
                log_fcm("isRateLimitPassed: false");
                return false;
            } else {
                // save last attempt time
                prefs.putLong("FcmHandler_subscribeAttempt", currentTime);
                log_fcm("isRateLimitPassed: true");
                return true;
            }
        } catch (Throwable e) {
            log_fcm("isRateLimitPassed err: " + e.getLocalizedMessage());
        }
        return false;
    }

    private static void saveSuccessTimestampInPrefs(Context ctx) {
        try {
            final BaseApplication application = InjectingRef.getApplicationInstance(ctx);
            if (application != null) {
                // Stored as a decimal string of epoch milliseconds, not as a long.
                application.getPreferences().putString(PUSH_TOKEN_LAST_SUBSCRIPTION, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log_fcm("saveSuccessTimestampInPrefs" + e.getLocalizedMessage());
        }
    }

    private static void saveTimeInPrefs(Context ctx) {
        try {
            final BaseApplication application = InjectingRef.getApplicationInstance(ctx);
            if (application != null) {
                application.getPreferences().putString(PUSH_RECEIVED_TIME, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            log_fcm("saveTimeInPrefs: " + e.getLocalizedMessage());
        }
    }

    /**
     * The delay equals the same limit period that isRateLimitPassed enforces, and the tag includes
     * the current time so each call schedules separate work.
     */
    private static void scheduleRepeatSubscribeWork(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        long configuredLimit = prefs.getLong("FcmHandler_subscribeLimitPeriod", TimeUnit.HOURS.toMillis(1));
        String workTag = "PushSubscribeWorkHelper_" + System.currentTimeMillis();
        long delay = configuredLimit;
        long deadLine = 10000;

        WakeUpServiceJob.scheduleOneTimeWork(workTag, delay, deadLine, null, context);
    }

    // Checks for an unsent push token. If a stored token exists, a new subscribe attempt
    // is scheduled after the configured limit period (one hour by default).
    public static void checkPushSubscription(Context context) {
        if (!TextUtils.isEmpty(FcmHandler.getToken(context))) {
            BaseApplication.logInfo("checkPushSubscription: unsent push service token is detected - schedule job to subscribe on pushes...");
            scheduleRepeatSubscribeWork(context);
        }
    }

    /**
     * A null bundle yields an empty object, and a value that JSONObject.put rejects, such as a
     * non-finite double, is dropped while the other keys remain.
     */
    private static JSONObject convertBundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                try {
                    json.put(key, extras.get(key));
                } catch (JSONException e) {
                    // values that cannot be stored are skipped
                }
            }
        }
        return json;
    }

    private static void storeToken(Context context, String pushToken) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        prefs.putString(FCM_TOKEN_KEY, pushToken);
    }

    // Returns the stored push token; it is cleared after a successful subscription.
    public static String getToken(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        return prefs.getString(FCM_TOKEN_KEY);
    }

    private static void clearToken(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        prefs.remove(FCM_TOKEN_KEY);
    }

    /**
     * Every message goes to BaseApplication.logInfo; logcat gets a copy only when printLogcat is
     * true.
     */
    private static void log_fcm(String msg, boolean printLogcat) {
        BaseApplication.logInfo(FCM_LOG_TAG + " " + LIB_LOG_TAG + " " + msg);
        if (printLogcat) Log.i(FCM_LOG_TAG + " " + LIB_LOG_TAG, msg);
    }

    private static void log_fcm(String msg) {
        log_fcm(msg, false);
    }

    /**
     * Both callbacks are posted to the UI thread by onTokenReceived.
     */
    public interface OnSubscribePushesListener {
        void onSuccess();
        void onError();
    }
}
