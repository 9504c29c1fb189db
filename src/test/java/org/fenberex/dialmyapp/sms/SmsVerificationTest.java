package org.fenberex.dialmyapp.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.List;

import app.call.CallKit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.webview.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Verifying the user's number by an SMS code, as a page does it through VerificationSmsPlugin:
 * each action is answered with its own result. Play services can't start the SMS retriever here:
 * its failure (-1) comes to requestOtp after its answer that the SMS is awaited. The SMS arrives as the retriever delivers
 * it, an SMS_RETRIEVED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {
    private static final String PLUGIN = "VerificationSmsPlugin";

    @Test
    public void smsCodeIsConfirmedAndTheNumberStoredWithItsToken() throws Exception {
        BaseApplication app = CallKit.start();
        Page page = Page.open();
        String request = page.exec(PLUGIN, "requestOtp", "+525512345678", false);
        assertEquals("sonStartWaitingSms", page.ok(request));
        // Play services fails its calls in turn: once a later start has failed, the app's failure is posted
        Task<Void> later = SmsRetriever.getClient(app).startSmsRetriever();
        while (!later.isComplete()) {
            Thread.sleep(20);
        }
        assertEquals(-1, new JSONObject(page.reply(request, 2)[3]).getInt("errCode"));
        JSONObject sms = new JSONObject(AppUnderTest.server().kept("sms").get(0));
        assertEquals("+525512345678", sms.getString("to"));
        String code = sms.getString("text").replaceAll(".*(\\d{4})$", "$1");

        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        assertEquals(35, new JSONObject(page.reply(page.exec(PLUGIN, "confirmOtp", wrong))[3]).getInt("errCode"));
        assertEquals(13, new JSONObject(page.reply(page.exec(PLUGIN, "confirmOtp", ""))[3]).getInt("errCode"));
        String wait = page.exec(PLUGIN, "startWaitOtp");
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.getString("text")));
        assertEquals(code, page.okJson(wait).getString("otp"));
        String token = page.ok(page.exec(PLUGIN, "confirmOtp", code)).substring(1);
        assertEquals("+525512345678", app.get(PhoneManager.class).getVerifiedSmsNumber());
        assertEquals(token, app.getPreferences().getString(PhoneManager.VERIFIED_PHONE_NUMBER_SIGNATURE, ""));
        assertEquals(List.of("+525512345678 " + token), AppUnderTest.server().kept("verified"));

        shadowOf(CallKit.telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(22, new JSONObject(page.reply(page.exec(PLUGIN, "requestOtp", "+525512345678", true))[3]).getInt("errCode"));
    }
}
