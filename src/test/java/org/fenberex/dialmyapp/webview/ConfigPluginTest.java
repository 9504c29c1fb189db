package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigPlugin and VerificationSmsPlugin: the page's configuration and its phone number check by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPluginTest {

    /** Load answers the page's shared props; the OTP actions reach the OTP flow and its answers come back. */
    @Test
    public void loadsSharedPropsAndRunsTheOtpActions() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.openProfile(null, "+15550001", null);
        JSONObject config = page.okJson(page.exec("ConfigPlugin", "load"));
        assertEquals("Acme", config.getString("profile"));
        assertEquals("+15550001", config.getString("originalPhoneNumber"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        String[] refused = page.reply(page.exec("VerificationSmsPlugin", "requestOtp", "+15550010", false));
        assertEquals("F", refused[0]);
        assertEquals(21, new JSONObject(refused[3]).getInt("errCode"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        page.reply(page.exec("VerificationSmsPlugin", "requestOtp", "+15550010", false));
        assertEquals("+15550010", new JSONObject(AppUnderTest.calls("/frontier-api/verifySMS/otp").get(0).bodyText()).getString("phone"));
        String[] empty = page.reply(page.exec("VerificationSmsPlugin", "confirmOtp", ""));
        assertEquals(13, new JSONObject(empty[3]).getInt("errCode"));

        PhoneManager phones = InjectingRef.getManager(app).get(PhoneManager.class);
        phones.setVerifiedNumber("+15550010", "signature", "sign_dma_sms_token");
        page.ok(page.exec("VerificationSmsPlugin", "clearSmsVerifiedPhoneNumber", false));
        assertEquals("", phones.getVerifiedSmsNumber());
    }
}
