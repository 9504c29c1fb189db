package org.fenberex.dialmyapp.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call.CallKit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Verifying the user's number by an SMS code. Play services can't start the SMS retriever here (it
 * reports -1); the SMS arrives as the retriever delivers it, an SMS_RETRIEVED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {
    final List<String> events = new CopyOnWriteArrayList<>();
    final DmaVerificationBySmsProvider.OnVerificationCallbackClass callback = new DmaVerificationBySmsProvider.OnVerificationCallbackClass() {
        @Override
        public void onStartWaitingSms() {
            events.add("waiting");
        }

        @Override
        public void onCodeReceived(String code) {
            events.add("code " + code);
        }

        @Override
        public void onVerificationFailed(int errorCode, String errorMessage) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onVerificationCompleted(String verificationToken) {
            events.add("token " + verificationToken);
        }
    };

    @Test
    public void smsCodeIsConfirmedAndTheNumberStoredWithItsToken() throws Exception {
        BaseApplication app = CallKit.start();
        DmaVerificationBySmsProvider provider = DmaVerificationBySmsProvider.getInstance();
        int sent = AppUnderTest.server().kept("sms").size();
        provider.verifyPhoneNumber(app, "+525512345678", callback, false);
        AppUnderTest.await(() -> events.contains("waiting"));
        JSONObject sms = new JSONObject(AppUnderTest.server().kept("sms").get(sent));
        assertEquals("+525512345678", sms.getString("to"));
        String code = sms.getString("text").replaceAll(".*(\\d{4})$", "$1");

        provider.confirmOtpCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        AppUnderTest.await(() -> events.contains("failed 35"));

        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.getString("text")));
        AppUnderTest.await(() -> events.contains("code " + code));
        provider.confirmOtpCode(code);
        PhoneManager phone = app.get(PhoneManager.class);
        AppUnderTest.await(() -> !phone.getVerifiedSmsNumber().isEmpty());
        assertEquals("+525512345678", phone.getVerifiedSmsNumber());
        String token = app.getPreferences().getString(PhoneManager.VERIFIED_PHONE_NUMBER_SIGNATURE, "");
        assertEquals("+525512345678 " + token, AppUnderTest.server().kept("verified").get(AppUnderTest.server().kept("verified").size() - 1));
        assertEquals("token " + token, events.get(events.size() - 1));

        shadowOf(CallKit.telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        provider.verifyPhoneNumber(app, "+525512345678", callback, true);
        assertEquals("failed 22", events.get(events.size() - 1));
    }
}
