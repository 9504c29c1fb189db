/*
 * Bridges JavaScript to the dial-my-app library. Query methods for autostart, Xiaomi permissions,
 * overlay, disclosure consent and the verified number answer through a Callback or Promise.
 * Request methods open system screens or library prompts and return at once without reporting
 * results. Clear methods reset the library's "ever requested" flags so the prompts can appear
 * again. Push payloads and tokens that reach JavaScript are forwarded to FcmHandler, alongside the
 * native path in MessagingService.
 */
package br.soltaro.dial_my_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class DialMyAppModule extends ReactContextBaseJavaModule {
    private final String TAG = "~#DialMyAppModule";

    public DialMyAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DialMyAppModule";
    }

    @ReactMethod
    public void clearRequestAutoStart() {
        AutoStartHelper.clearHasEverRequested(getReactApplicationContext());
        Log.i(TAG, "clearRequestAutoStart done");
    }

    @ReactMethod
    public void clearRequestXiaomiPermissions() {
        XiaomiUtils.clearHasEverRequestedManually(getReactApplicationContext());
        Log.i(TAG, "clearRequestXiaomiPermissions: done");
    }

    @ReactMethod
    public void hasAutoStartEverRequested(Callback booleanCallback) {
        boolean isActionPossible = true;

        boolean shouldRequestAction = AutoStartHelper.isAutoStartDetected(getReactApplicationContext())
                && !AutoStartHelper.hasEverRequested(getReactApplicationContext());

        if (shouldRequestAction){
            isActionPossible = AutoStartHelper.hasEverRequested(getReactApplicationContext());
        }
        Log.i(TAG, "hasAutoStartEverRequested == " + isActionPossible);
        booleanCallback.invoke(isActionPossible);
    }

    @ReactMethod
    public void hasXiaomiPermsEverRequestedManually(Callback booleanCallback) {

        boolean isActionPossible = true;

        boolean shouldRequestAction = XiaomiUtils.newInstance(getReactApplicationContext()) != null
                && !XiaomiUtils.hasEverRequestedManually(getReactApplicationContext());

        if (shouldRequestAction) {
            isActionPossible = XiaomiUtils.hasEverRequestedManually(getReactApplicationContext());
            Log.i(TAG, "requestXiaomiPermissions: done");
        }
        Log.i(TAG, "hasXiaomiPermsEverRequestedManually == " + isActionPossible);

        booleanCallback.invoke(isActionPossible);
    }

    @ReactMethod
    public void isOverlayGranted(Callback booleanCallback) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.canDrawOverlays(getReactApplicationContext());
        } else {
            result = true;
        }
        Log.i(TAG, "isOverlayGranted: " + result);
        booleanCallback.invoke(result);
    }

    @ReactMethod
    public void isProminentAccepted(Callback booleanCallback) {
        boolean result = RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(getReactApplicationContext());

        Log.i(TAG, "isProminentAccepted: " + result);
        booleanCallback.invoke(result);
    }

    @ReactMethod
    public void onMessageReceived(String data) {
        Log.i(TAG, "onMessageReceived: " + data);

        // Unwraps JSON objects embedded as strings: {"d":"{\"k\":1}"} becomes {"d":{"k":1}}. Other
        // values, and text that only begins with a brace, stay strings; a payload that doesn't
        // parse is handed on as it came.
        String sanitizedString = data;
        try {
            JSONObject payload = new JSONObject(data);
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Only top-level keys are examined, so strings nested deeper stay as they are.
                // Replacing the value of an existing key doesn't change the key set, so editing
                // while iterating is allowed here.
                if (payload.get(key) instanceof String && payload.getString(key).startsWith("{")) {
                    try {
                        payload.put(key, new JSONObject(payload.getString(key)));
                    } catch (JSONException e) {
                        // text that only begins with a brace stays a string
                    }
                }
            }
            sanitizedString = payload.toString();
        } catch (JSONException e) {
            // FcmHandler reports a payload it can't read
        }

        FcmHandler.onNewMessageReceived(getReactApplicationContext(), sanitizedString);
    }

    @ReactMethod
    public void onTokenRefresh(String token) {
        Log.i(TAG, "onTokenRefresh");
        // Null listener and third argument mean the outcome is never reported back to JavaScript.
        FcmHandler.onTokenReceived(getReactApplicationContext(), token, null, null);
    }

    @ReactMethod
    public void openProfile(String profile) {
        Log.i(TAG, "openProfile: " + profile);

        Intent intent = new Intent();

        intent.setClassName(getReactApplicationContext(), "org.fenberex.dialmyapp.activities.LoadProfileActivity");
        intent.putExtra("profile", profile + "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void requestOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getReactApplicationContext())) {
                Log.i(TAG, "Overlay is Granted already");
            } else {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getReactApplicationContext().getPackageName()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(i);
                Log.i(TAG, "requestOverlay: done");
            }
        } else {
            Log.i(TAG, "Overlay is not required on devices below android M; skip");
        }
    }

    @ReactMethod
    public void requestXiaomiPermissions() {
        XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(getReactApplicationContext());
        boolean shouldRequestAction = xiaomiUtils != null
                && !XiaomiUtils.hasEverRequestedManually(getReactApplicationContext());

        if (shouldRequestAction) {
            xiaomiUtils.queryXiaomiOtherPermissions(getReactApplicationContext(), true);
            xiaomiUtils.allowDisplayRestrictionDetectedNotification(getReactApplicationContext());
            Log.i(TAG, "requestXiaomiPermissions: done");
        } else {
            Log.i(TAG, "requestXiaomiPermissions: not xiaomi or alreadyRequested");
        }

    }

    @ReactMethod
    public void setIsProminentAccepted(Boolean userChoise) {
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(getReactApplicationContext(), userChoise);
        Log.i(TAG, "setIsProminentAccepted: " + userChoise);
    }

    @ReactMethod
    public void tryRequestAutoStart() {
        AutoStartHelper.simpleRequestAutoStart(getReactApplicationContext(), true, true);
        Log.i(TAG, "tryRequestAutoStart done");
    }

    @ReactMethod
    public String verifyDMARegister(Promise promise) {
        String number = DmaVerificationBySmsProvider.getVerifiedNumber(getReactApplicationContext());
        Log.i(TAG, "verifyDMARegister: " + number);
        if (number != "") {
            promise.resolve(number);
        } else {
            promise.resolve("");
        }

        return "";
    }
}
