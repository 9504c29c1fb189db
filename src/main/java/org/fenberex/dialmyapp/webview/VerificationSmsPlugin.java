/*
 * Connects the JavaScript phone-verification actions to the DmaVerificationBySmsProvider
 * singleton. Each handleAction call first wraps its CallbackContext in a new callback from
 * answering and stores it in verificationCallback. requestOtp starts verifying a number,
 * confirmOtp checks a typed code, startWaitOtp hands the callback to the provider to await an
 * incoming code, and clearSmsVerifiedPhoneNumber clears the stored number. The provider reports
 * back through that callback, which sends a kept-open OK when waiting starts and a final success
 * or error later. initialize must run first, since it sets the app passed to the provider.
 */
package org.fenberex.dialmyapp.webview;

import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;

public class VerificationSmsPlugin extends SubscribePlugin {

    /**
     * Set and injected in initialize; requestOtp and the clear action pass it to the provider.
     */
    public BaseApplication app;
    /**
     * Callback built for the most recent action; it is replaced on each call, even one whose name
     * matches no branch.
     */
    public DmaVerificationBySmsProvider.OnVerificationCallbackClass verificationCallback;

    private static final String ACTION_REQUEST_OTP = "requestOtp";
    private static final String ACTION_CONFIRM_OTP = "confirmOtp";
    private static final String ACTION_START_WAIT_OTP = "startWaitOtp";
    private static final String ACTION_CLEAR_VERIFIED_PHONE_NUMBER = "clearSmsVerifiedPhoneNumber";

    @Override
    public PlatformPlugin.ExecuteResult handleAction(final String action, CordovaArgs args, final CallbackContext callbackContext, boolean async) throws JSONException {
        Log.d("SmsVerification", "handle: action-> " + action);
        // Built before the action is matched, so whichever branch runs answers the context of this
        // call.
        verificationCallback = answering(callbackContext);

        if (ACTION_REQUEST_OTP.equals(action)) {
            final String phoneNumber = args.optString(0);
            // Argument 1 goes to the provider unchanged as doInBg.
            final boolean doInBg = args.optBoolean(1);
            Log.d("SmsVerification", "ACTION_REQUEST_OTP: phone = "+phoneNumber+", doInBg = "+doInBg);

            DmaVerificationBySmsProvider.getInstance().verifyPhoneNumber(app, phoneNumber, verificationCallback,doInBg);
            return PlatformPlugin.ExecuteResult.ASYNC;

        } else if (ACTION_CONFIRM_OTP.equals(action)) {

            final String otp = args.optString(0);

            Log.d("SmsVerification", "ACTION_CONFIRM_OTP otp.isEmpty == " + TextUtils.isEmpty(otp));

            // An empty or missing code fails here without reaching the provider, and the caller
            // gets {"errCode":13,"errMsg":"OTP is empty, should be filled"}.
            if(TextUtils.isEmpty(otp)) {
                verificationCallback.onVerificationFailed(13, "OTP is empty, should be filled");
            } else {
                DmaVerificationBySmsProvider.getInstance().confirmOtpCode(otp, verificationCallback);
            }

            return PlatformPlugin.ExecuteResult.ASYNC;
        } else if (ACTION_CLEAR_VERIFIED_PHONE_NUMBER.equals(action)) {
            // Argument 0, false when absent, is passed through as safe.
            boolean safe = args.optBoolean(0);
            Log.d("SmsVerification", "ACTION_CLEAR_VERIFIED_PHONE_NUMBER");

            DmaVerificationBySmsProvider.clearSmsVerifiedPhoneNumber(app, safe);

            return PlatformPlugin.ExecuteResult.SYNC;
        } else if (ACTION_START_WAIT_OTP.equals(action)) {
            Log.d("SmsVerification", "ACTION_START_WAIT_OTP");
            // Only registers the callback; the call stays pending until the provider reports
            // waiting, a code or a failure.
            DmaVerificationBySmsProvider.getInstance().setOnVerificationCallback(verificationCallback);

            return ExecuteResult.ASYNC;
        }

        return ExecuteResult.WRONG;
    }

    /**
     * Builds the error object sent by onVerificationFailed; if a put fails, the failure is logged
     * and the object is returned with whatever was added.
     */
    public final JSONObject prepareErrorJson(int errCode, String errStr) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errCode);
            result.put("errMsg", errStr);
        } catch (JSONException e) {
            Log.d("SmsVerification", "onVerificationFailed: prepareErrorJson err:" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Wraps a received code as {"otp": code} for onCodeReceived.
     */
    public final JSONObject prepareOtpJson(String otp) {
        JSONObject result = new JSONObject();
        try {
            result.put("otp", otp);
        } catch (JSONException e) {
            Log.d("SmsVerification", "onCodeReceived: prepareOtpJson err:" + e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView view) {
        super.initialize(cordova, view);
        // After the base initialization, the application is resolved from the web view's context
        // and injects this plugin's dependencies.
        app = InjectingRef.getApplicationInstance(view.getContext());
        app.inject(this);
    }

    /**
     * A callback that answers the action of the given context alone, so that a result that comes
     * late never answers a later action.
     */
    public DmaVerificationBySmsProvider.OnVerificationCallbackClass answering(final CallbackContext callbackContext) {
        return new DmaVerificationBySmsProvider.OnVerificationCallbackClass() {

            @Override
            public void onStartWaitingSms() {
                super.onStartWaitingSms();
                Log.d("SmsVerification", "onStartWaitingSms");
                if(callbackContext!=null){
                    // Kept open, so that the code or the failure that follows reaches the same caller.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "onStartWaitingSms");
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }

            @Override
            public void onVerificationCompleted(String stringResult) {
                Log.d("SmsVerification", "onVerificationCompleted: "+stringResult);
                if (callbackContext != null) {
                    // A plain success finishes the callback, so Cordova drops any later result
                    // sent on the same context.
                    callbackContext.success(stringResult);
                }
            }

            @Override
            public void onVerificationFailed(int errCode, String errMessage) {
                Log.d("SmsVerification", "onVerificationFailed: "+errMessage);
                if (callbackContext != null) {
                    callbackContext.error(prepareErrorJson(errCode, errMessage));
                }
            }

            @Override
            public void onCodeReceived(String otpCode) {
                super.onCodeReceived(otpCode);
                Log.d("SmsVerification", "onCodeReceived");
                if (callbackContext != null) {
                    // This success also finishes the context, so a completion reported after the
                    // code no longer reaches this caller.
                    callbackContext.success(prepareOtpJson(otpCode));
                }
            }

        };
    }

}
