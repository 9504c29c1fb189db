package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.call.EmailEntry;
import app.call.FinishCallReceiver;
import app.call.IncomingCallReceiver;
import app.call.OutgoingCallReceiver;
import app.call.PhoneEntry;
import app.call.ProfileData;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.SmsUtils;

/**
 * The phone side of the library: it creates the call receivers and registers them for the call
 * broadcasts, ends, answers and places calls, sends SMS, and keeps the user's own numbers (detected,
 * verified by SMS, verified through a page URL) that the "me" data lists.
 */
public class PhoneManager extends ReceivingSubsystem {
    public static final String VERIFIED_PHONE_NUMBER = "dma_verified_phone_number";
    public static final String VERIFIED_PHONE_NUMBER_SIGNATURE = "dma_verified_phone_number_signature";
    public static final String VERIFIED_PHONE_NUMBER_TOKEN_TYPE = "dma_verified_phone_number_token_type";
    public static final String VERIFIED_URL_PHONE_NUMBER = "dma_verified_url_phone_number";
    public static final String VERIFIED_URL_PHONE_NUMBER_TOKEN = "dma_verified_url_phone_number_token";

    /**
     * A number dialled from a page's tel: link; the call receivers skip it once.
     */
    public final AtomicReference<String> pendingNumber = new AtomicReference<String>();

    public PhoneNumberDetectionManager phoneNumberDetectionManager;
    public PhoneUtils phoneUtils;
    public TelephonyManager telephonyManager;

    public volatile ProfileData sessionCache;

    public PhoneManager(Context context) {
        super(context, "PhoneManager");
    }

    /**
     * The receivers are made here, not in the constructor: their own injection asks for other
     * subsystems.
     */
    @Override
    public void configureReceivers() {
        super.configureReceivers();
        OutgoingCallReceiver outgoingCallReceiver = new OutgoingCallReceiver(this);
        IncomingCallReceiver incomingCallReceiver = new IncomingCallReceiver(this);
        FinishCallReceiver finishCallReceiver = new FinishCallReceiver(this);
        registerReceiver(Intent.ACTION_NEW_OUTGOING_CALL, outgoingCallReceiver);
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, outgoingCallReceiver);
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, incomingCallReceiver);
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, finishCallReceiver);
    }

    public boolean endCall() {
        try {
            return phoneUtils.rejectIncomingCall(application, this);
        } catch (Exception e) {
            e("endCall failed", e);
            return false;
        }
    }

    public void answerCall() {
        try {
            phoneUtils.answerCall();
        } catch (Exception e) {
            e("answerCall failed", e);
        }
    }

    public boolean isCallInProgress() {
        try {
            return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            i("call state not readable: " + e.getMessage());
            return false;
        }
    }

    public String getDetectedNumber() {
        return phoneNumberDetectionManager.getOwnPhoneNumber();
    }

    public void storeDetectedNumber(String number) {
        phoneNumberDetectionManager.setCustomPhoneNumber(number);
        sessionCache = null;
    }

    public String getVerifiedSmsNumber() {
        return application.getPreferences().getString(VERIFIED_PHONE_NUMBER, "");
    }

    public void setVerifiedNumber(String number, String signature, String tokenType) throws IllegalArgumentException {
        if (TextUtils.isEmpty(number)) {
            throw new IllegalArgumentException("verified phone number is empty");
        }
        application.getPreferences().putString(VERIFIED_PHONE_NUMBER, number);
        application.getPreferences().putString(VERIFIED_PHONE_NUMBER_SIGNATURE, signature);
        application.getPreferences().putString(VERIFIED_PHONE_NUMBER_TOKEN_TYPE, tokenType);
        sessionCache = null;
    }

    /**
     * Pages that carry no number leave the stored one as it is.
     */
    public void saveVerifiedUrlNumber(String phone, String token) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        application.getPreferences().putString(VERIFIED_URL_PHONE_NUMBER, phone);
        application.getPreferences().putString(VERIFIED_URL_PHONE_NUMBER_TOKEN, token);
        sessionCache = null;
    }

    /**
     * When forced, the user data, which lists these numbers, is sent again at once.
     */
    public void clearSmsVerifiedPhoneNumber(boolean forceUpdate) {
        application.getPreferences().remove(VERIFIED_PHONE_NUMBER);
        application.getPreferences().remove(VERIFIED_PHONE_NUMBER_SIGNATURE);
        application.getPreferences().remove(VERIFIED_PHONE_NUMBER_TOKEN_TYPE);
        sessionCache = null;
        if (forceUpdate) {
            WakeUpServiceJob.scheduleImmediateWork("UserDataManager", null, application);
        }
    }

    /**
     * An excluded number is not intercepted when its call goes out. A manual call, or one without
     * CALL_PHONE, opens the dialer instead of calling.
     */
    public void placeCall(String number, boolean whisper, boolean exclude, boolean manual, int mode) {
        i("placeCall " + number + " whisper=" + whisper + " exclude=" + exclude + " manual=" + manual + " mode=" + mode);
        if (exclude) {
            pendingNumber.set(number);
        }
        final String action = manual || !PermissionUtils.checkPermissionGranted(application, Manifest.permission.CALL_PHONE)
                ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
        Intent intent = new Intent(action, Uri.parse("tel:" + Uri.encode(number)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    public void sendSms(String to, String body) {
        SmsUtils.sendSMS(application, to, body, null);
    }

    public ProfileData getSessionCache(boolean refresh) {
        ProfileData data = sessionCache;
        if (refresh || data == null) {
            data = new ProfileData(this);
            sessionCache = data;
        }
        return data;
    }

    /**
     * The SMS-verified number comes first, then the URL-verified one, then the detected one; an
     * entry of a number already listed under the same type is dropped.
     */
    public void collectPhoneNumbers(Set<PhoneEntry> phones, Set<EmailEntry> emails, ITypedCallback<String> name) {
        String verified = getVerifiedSmsNumber();
        if (!TextUtils.isEmpty(verified)) {
            String tokenType = application.getPreferences().getString(VERIFIED_PHONE_NUMBER_TOKEN_TYPE, null);
            phones.add(new PhoneEntry(verified, "verified",
                    application.getPreferences().getString(VERIFIED_PHONE_NUMBER_SIGNATURE, null),
                    TextUtils.isEmpty(tokenType) ? "sms" : tokenType));
        }
        String urlVerified = application.getPreferences().getString(VERIFIED_URL_PHONE_NUMBER, "");
        if (!TextUtils.isEmpty(urlVerified)) {
            phones.add(new PhoneEntry(urlVerified, "verified",
                    application.getPreferences().getString(VERIFIED_URL_PHONE_NUMBER_TOKEN, null), "url"));
        }
        String detected = getDetectedNumber();
        if (!TextUtils.isEmpty(detected)) {
            phones.add(new PhoneEntry(detected, "detected", null, "detection"));
        }
    }
}
