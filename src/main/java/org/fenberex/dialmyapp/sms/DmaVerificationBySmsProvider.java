/*
 * Verifies a phone number through a one-time SMS code checked by a server. verifyPhoneNumber
 * checks that the device can receive SMS and posts the number to the otp endpoint. If the reply
 * reports success with a session key, it starts the SMS retriever. The four-digit code parsed from
 * the incoming message is either confirmed at once (background mode) or handed to the callback,
 * and the caller confirms it through confirmOtpCode. Confirmation posts the code with the session
 * key, and a token in the reply is passed to the callback and saved through PhoneManager as the
 * signature of the verified number. A lazily created singleton holds the session key, callback,
 * background flag and pending number across these asynchronous steps, and server replies are
 * handled on the UI thread through the application.
 */
package org.fenberex.dialmyapp.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.response.JsonResponseHandler;
import net.request.Request;
import net.request.HttpMethod;
import net.request.Response;
import net.request.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class DmaVerificationBySmsProvider {

    /**
     * Created lazily by getInstance. The constructor is private, so that method is the only place
     * this class creates it.
     */
    private static DmaVerificationBySmsProvider instance = null;

    public static final int ERROR_REQUEST_OTP_TOO_MANY_REQUESTS = 1;
    public static final int ERROR_REQUEST_OTP_NO_SMS_SERVICE = 2;
    /**
     * 21 and 22 are also reported by DMASMSBroadcastReceiver's own checks. Failures from the
     * server pass the reply's code field to callbacks unchanged, and the receiver uses -1 to -3,
     * so callbacks see all of these in one int range.
     */
    public static final int ERROR_HAS_NO_FEATURE_TELEPHONY = 21;
    public static final int ERROR_SIM_STATE_ABSENT = 22;
    public static final int ERROR_REQUEST_OTP_NO_DATA = 31;
    public static final int ERROR_REQUEST_OTP_SESSION_EMPTY = 32;
    public static final int ERROR_CONFIRM_OTP_NO_DATA = 33;
    public static final int ERROR_CONFIRM_OTP_TOKEN_EMPTY = 34;
    public static final int ERROR_CONFIRM_OTP_INCORRECT = 35;
    public static final int ERROR_CONFIRM_OTP_TIMEOUT = 36;
    public static final int ERROR_REQUEST_OTP_SMS_SERVICE_ERROR = 37;


    private String tag = DmaVerificationBySmsProvider.class.getSimpleName();
    /**
     * Reset to empty at the start of each verifyPhoneNumber and filled from a successful otp
     * reply. confirmOtpCode does nothing while it is empty.
     */
    private String sessionKey;
    private String verificationToken;
    /**
     * Number for the flow in progress. It is saved as the verified number once a confirmation
     * returns a token.
     */
    private String tempPhoneNumber;
    private NetConnection netConnection;
    private OtpVerificationCallback onVerificationCallback;
    private BaseApplication application;
    /**
     * When true, the received code is confirmed automatically, and beforeRequestOtp,
     * onStartWaitingSms and onCodeReceived are not called.
     */
    private boolean doAllInBackgroundFlag;

    private DmaVerificationBySmsProvider() {
        doAllInBackgroundFlag = false;
    }

    public static DmaVerificationBySmsProvider getInstance() {
        if (instance == null)
            instance = new DmaVerificationBySmsProvider();
        return instance;
    }

    /**
     * Returns "" when the PhoneManager lookup throws. The exception is only logged.
     */
    public static String getOwnNumber(Context context) {
        String result = "";
        try {
            BaseApplication.logInfo("DmaVerificationBySmsProvider: trying to getOwnNumber");
            result = InjectingRef.getManager(context).get(PhoneManager.class).getDetectedNumber();
        } catch (Exception e) {
            BaseApplication.logInfo("DmaVerificationBySmsProvider: getOwnNumber " + e.getLocalizedMessage());
        }
        return result;
    }

    public static String getVerifiedNumber(Context context) {
        String result = "";
        try {
            BaseApplication.logInfo("DmaVerificationBySmsProvider: trying to getVerifiedSmsNumber");
            result = InjectingRef.getManager(context).get(PhoneManager.class).getVerifiedSmsNumber();
        } catch (Exception e) {
            BaseApplication.logInfo("DmaVerificationBySmsProvider: getVerifiedSmsNumber " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Unlike the getters, this does not catch exceptions from PhoneManager. The one-argument form
     * passes null for both the signature and the token type.
     */
    public static void setVerifiedNumber(Context context, String verifiedNumber) throws IllegalArgumentException{
        setVerifiedNumber(context, verifiedNumber, null, null);
    }

    public static void setVerifiedNumber(Context context, String verifiedNumber, String signature, String verificationTokenType) throws IllegalArgumentException {
        BaseApplication.logInfo("DmaVerificationBySmsProvider: trying to set sms verified phone number " + verifiedNumber + "signature: " + signature);
        InjectingRef.getManager(context).get(PhoneManager.class).setVerifiedNumber(verifiedNumber, signature, verificationTokenType);
    }

    public static void clearSmsVerifiedPhoneNumber(Context context, boolean needForceToUpdatePhone) {
        try {
            BaseApplication.logInfo("DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber; forcePhoneUpdate = " + needForceToUpdatePhone);
            InjectingRef.getManager(context).get(PhoneManager.class).clearSmsVerifiedPhoneNumber(needForceToUpdatePhone);
        } catch (Exception e) {
            BaseApplication.logInfo("exception DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber " + e.getLocalizedMessage());
        }
    }

    private JSONObject createGetOtpRequestJson(String phoneNumber) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phoneNumber);
            // The build type is always sent as "release", whatever build the app is.
            jsonObject.put("buildType", "release");
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    private JSONObject createConfirmOtpCodeRequestJson(String otpCode, String sessionKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", otpCode);
            jsonObject.put("sessionKey", sessionKey);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public void verifyPhoneNumber(Context context, String phoneNumber, OnVerificationCallbackClass onVerificationCallback, boolean backgroundFlag) {

        // A failed check reports to the given callback synchronously and returns before any field
        // below is changed.
        if (!needToStartVerifyPhoneNumber(context, onVerificationCallback))
            return;

        // Fetched once on first use and reused by later flows. The response handlers deliver
        // nothing while application is null.
        if (netConnection == null)
            netConnection = NetConnection.getInstance(context);

        if (application == null)
            application = InjectingRef.getApplicationInstance(context);

        // Cleared so that confirmOtpCode returns early until the new otp reply supplies a fresh
        // key, instead of reusing the previous session's key.
        sessionKey = "";
        this.onVerificationCallback = onVerificationCallback;
        this.doAllInBackgroundFlag = backgroundFlag;
        this.tempPhoneNumber = phoneNumber;
        // The SMS retriever starts only after the server reports success with a non-empty session
        // key. Any other outcome ends the flow through onVerificationFailed.
        requestOtp(phoneNumber, new OtpRequestCallback() {
            @Override
            public void onSuccess() {
                startSmsListener(context);
            }
        });
    }

    /**
     * Repeats the receiver's device checks so the caller learns of the failure through
     * onVerificationFailed before any network request is sent.
     */
    private boolean needToStartVerifyPhoneNumber(Context context, OnVerificationCallbackClass onVerificationCallback) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            onVerificationCallback.onVerificationFailed(ERROR_HAS_NO_FEATURE_TELEPHONY, "Has no feature telephony. Skip start SMSRetriever");
            return false;
        }

        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            onVerificationCallback.onVerificationFailed(ERROR_SIM_STATE_ABSENT, "Sim state absent. Skip start SMSRetriever");
            return false;
        }
        return true;
    }

    private void startSmsListener(Context context) {
        DMASMSBroadcastReceiver.startSMSRetriever(context, new ITypedCallback<String>() {
            @Override
            public void onSucceed(final String smsMessage) {

                // A null message or a missing application drops the result, and no callback is
                // notified.
                if (application != null && smsMessage != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.logInfo(tag + ": Retrieve sms message:" + smsMessage);
                            if (doAllInBackgroundFlag) {
                                BaseApplication.logInfo(tag + ": invoke confirmOtpCode in background");
                                // If the message has no four-digit code, parseCode returns "" and
                                // confirmOtpCode returns early, so in background mode the flow
                                // ends without any callback.
                                confirmOtpCode(parseCode(smsMessage));
                            } else {
                                if (null != onVerificationCallback) {
                                    onVerificationCallback.onCodeReceived(parseCode(smsMessage));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                super.onError(errorCode, errorMsg);
                // Receiver errors (-1, -2, -3, 21, 22) are forwarded on the UI thread to the
                // flow's current callback.
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.logInfo(tag + ": SMSReceiver error:" + errorMsg);
                        onVerificationFailed(errorCode, errorMsg);
                    }
                });
            }
        });
    }

    /**
     * Returns the last standalone four-digit number, or "" if there is none. For example, "Code
     * 1234, ref 5678" gives "5678", and "12345" gives "" because \b requires a boundary on both
     * sides.
     */
    private static String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{4}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    private void requestOtp(final String phoneNumber, final OtpRequestCallback callback) {
        // beforeRequestOtp is sent only in foreground mode, as are onStartWaitingSms and
        // onCodeReceived.
        if (onVerificationCallback != null && !doAllInBackgroundFlag)
            onVerificationCallback.beforeRequestOtp();

        JSONObject jsonObject = createGetOtpRequestJson(phoneNumber);
        this.tempPhoneNumber = phoneNumber;
        BaseApplication.logInfo(tag + ": jsonObject for request one time password: " + jsonObject);
        Request request = new Request(HttpMethod.POST, "/frontier-api/verifySMS/otp");
        request.setBody(jsonObject.toString());
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(final Response response) {
                // With no application, the reply is dropped and no callback is notified.
                if (application != null)
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonBody = (JSONObject) response.getBody();

                            if (jsonBody == null) {
                                onVerificationFailed(ERROR_REQUEST_OTP_NO_DATA, "requestOtp: no response data");
                                return;
                            }

                            String status = jsonBody.optString("status", "");
                            BaseApplication.logInfo(tag + ": requestOtp: status == " + status);
                            // The status is matched case-insensitively against "SUCCESS", so
                            // "success" also counts. Any other or missing status is reported with
                            // the server's code (default 0) and message.
                            if (OtpStatus.SUCCESS.name().equalsIgnoreCase(status)) {

                                // Stored in the field before the emptiness check, so an empty key
                                // still blocks confirmOtpCode.
                                sessionKey = jsonBody.optString("sessionKey", "");
                                if (sessionKey.isEmpty()) {
                                    onVerificationFailed(ERROR_REQUEST_OTP_SESSION_EMPTY, "requestOtp: sessionKey is empty");
                                    return;
                                }

                                if (onVerificationCallback != null && !doAllInBackgroundFlag)
                                    onVerificationCallback.onStartWaitingSms();
                                BaseApplication.logInfo(tag + ": requestOtp: onStartWaitingSms");
                                // This is the OtpRequestCallback from verifyPhoneNumber, which
                                // starts the SMS listener.
                                callback.onSuccess();
                            } else {
                                int errorCode = jsonBody.optInt("code", 0);
                                String errorMsg = jsonBody.optString("message", "requestOtp error");
                                onVerificationFailed(errorCode, errorMsg);
                            }
                        }
                    });
            }
        });
        netConnection.executeWithCallback(request);
    }

    /**
     * From now on the flow's own results (the SMS listener's code or failure) go to the callback.
     */
    public void setOnVerificationCallback(OtpVerificationCallback callback) {
        onVerificationCallback = callback;
    }

    /**
     * Uses whichever flow callback is set at the moment of the call.
     */
    public void confirmOtpCode(String smsCode) {
        confirmOtpCode(smsCode, onVerificationCallback);
    }

    /**
     * The result of this confirmation goes to the callback given, whatever the flow's callback is
     * by the time the server answers.
     */
    public void confirmOtpCode(String smsCode, final OtpVerificationCallback callback) {
        // An empty code or empty session key only logs and returns, and no callback is told.
        if (smsCode.isEmpty() || sessionKey.isEmpty()) {
            BaseApplication.logInfo(tag + " confirmOtpCode: (smsCode.isEmpty() || sessionKey.isEmpty())");
            return;
        }

        JSONObject jsonObject = createConfirmOtpCodeRequestJson(smsCode, sessionKey);
        BaseApplication.logInfo(tag + ": jsonObject for validate phone number: " + jsonObject);
        Request request = new Request(HttpMethod.POST, "/frontier-api/verifySMS/confirmOtp");
        request.setBody(jsonObject.toString());
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(final Response response) {
                // The body is read on the listener's thread and then handled on the UI thread.
                final JSONObject jsonBody = (JSONObject) response.getBody();
                if (application != null)
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonBody == null) {
                                onVerificationFailed(callback, ERROR_CONFIRM_OTP_NO_DATA, "confirmOtpCode, no response data");
                                return;
                            }
                            String status = jsonBody.optString("status", "");
                            BaseApplication.logInfo(tag + ": confirmOtpCode: status == " + status);
                            if (OtpStatus.SUCCESS.name().equalsIgnoreCase(status)) {
                                // Kept in the field as well as passed to the callback.
                                verificationToken = jsonBody.optString("token", "");
                                if (verificationToken.isEmpty()) {
                                    onVerificationFailed(callback, ERROR_CONFIRM_OTP_TOKEN_EMPTY, "confirmOtpCode: verificationToken is empty");
                                    return;
                                }
                                // The callback is notified before the number is saved, so anything
                                // setVerifiedNumber throws happens after completion has been
                                // reported.
                                if (null != callback)
                                    callback.onVerificationCompleted(verificationToken);
                                // Skipped when no number is pending, for example when
                                // confirmOtpCode is used without an earlier verifyPhoneNumber.
                                // TextUtils.isEmpty also covers null.
                                if (!TextUtils.isEmpty(tempPhoneNumber))
                                    setVerifiedNumber(application, tempPhoneNumber, verificationToken,
                                            "sign_dma_sms_token");
                            } else {
                                int errorCode = jsonBody.optInt("code", 0);
                                String errorMsg = jsonBody.optString("message", "confirmOtpCode error");
                                onVerificationFailed(callback, errorCode, errorMsg);
                            }
                        }
                    });
            }
        });
        netConnection.executeWithCallback(request);
    }

    /**
     * Base class with logging defaults for the three progress events, so subclasses implement only
     * failure and completion. verifyPhoneNumber requires this type, while
     * setOnVerificationCallback and confirmOtpCode accept any OtpVerificationCallback.
     */
    public abstract static class OnVerificationCallbackClass implements OtpVerificationCallback {
        @Override
        public void onCodeReceived(String code) {
            BaseApplication.logInfo("OnAutoVerificationCallback: onCodeReceived");
        }
        @Override
        public void beforeRequestOtp() {
            BaseApplication.logInfo("OnAutoVerificationCallback: beforeRequestOtp");
        }

        @Override
        public void onStartWaitingSms() {
            BaseApplication.logInfo("OnAutoVerificationCallback: onStartWaitingSms");
        }

        @Override
        public abstract void onVerificationFailed(int errorCode, String errorMessage);

        @Override
        public abstract void onVerificationCompleted(String verificationToken);
    }

    private void onVerificationFailed(int errorCode, String errorMsg) {
        onVerificationFailed(onVerificationCallback, errorCode, errorMsg);
    }

    /**
     * The failure is logged even when there is no callback to notify.
     */
    private void onVerificationFailed(OtpVerificationCallback callback, int errorCode, String errorMsg) {
        if (callback != null) {
            callback.onVerificationFailed(errorCode, errorMsg);
        }

        BaseApplication.logInfo(tag + ": onVerificationFailed: errorCode == " + errorCode + ", errorMsg == " + errorMsg);
    }

    /**
     * The events come in this order: beforeRequestOtp, onStartWaitingSms, onCodeReceived
     * (foreground mode only), then onVerificationCompleted or onVerificationFailed.
     */
    public interface OtpVerificationCallback {
        void onCodeReceived(String code);

        void beforeRequestOtp();

        void onStartWaitingSms();

        void onVerificationCompleted(String verificationToken);

        void onVerificationFailed(int errorCode, String errorMessage);
    }

    /**
     * Called only after an otp reply reports success with a non-empty session key.
     */
    public interface OtpRequestCallback {
        void onSuccess();
    }

    /**
     * Compared by name, case-insensitively, with the "status" field of server replies.
     */
    public enum OtpStatus {
        SUCCESS,
        ERROR
    }
}
