package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import app.call.CallKit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's own numbers, the "me" data that lists them, and push configuration. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSubsystemsTest {

    static BaseApplication startInMexico(boolean privateInfo) {
        BaseApplication app = CallKit.start();
        shadowOf(CallKit.telephony()).setSimCountryIso("mx");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DMA_SEND_PRIVATE_INFO", privateInfo).commit();
        return app;
    }

    @Test
    public void ownNumberComesFromCustomThenSimMapThenReferrer() {
        PhoneManager phone = startInMexico(true).get(PhoneManager.class);
        phone.application.getPreferences().putString("dma_referrer_phonenumber", "+525511110000");
        assertEquals("+525511110000", phone.getDetectedNumber());
        phone.phoneNumberDetectionManager.saveSimCardPhoneNumber("+52-5522220000");
        assertEquals("+525522220000", phone.getDetectedNumber());
        phone.storeDetectedNumber("525533330000");
        phone.phoneNumberDetectionManager.saveSimCardPhoneNumber("525522220000");
        assertEquals("+525533330000", phone.getDetectedNumber());
    }

    @Test
    public void telcelLineOnMobileDataStoresTheValidatedMsisdn() throws Exception {
        AppUnderTest.serverFile("msisdn.txt", "+525544440000");
        AppUnderTest.serverFile("configuration.json", "{\"pnDetectionURL\":\"http://127.0.0.1:"
                + AppUnderTest.server().getPort() + "/msisdn/header\"}");
        BaseApplication app = startInMexico(true);
        shadowOf(CallKit.telephony()).setSimOperatorName("Telcel");
        PhoneNumberDetectionManager detection = app.get(PhoneNumberDetectionManager.class);
        detection.sendUpdate(true);
        AppUnderTest.await(() -> "525544440000".equals(detection.getSimCardPhoneNumber()));
        assertEquals("+525544440000", app.get(PhoneManager.class).getDetectedNumber());
    }

    @Test
    public void meDataListsTheNumbersWithTheirSourcesOnlyWhenPrivateInfoMayBeSent() throws Exception {
        BaseApplication app = startInMexico(true);
        PhoneManager phone = app.get(PhoneManager.class);
        phone.setVerifiedNumber("+525511112222", "sms-token", null);
        phone.saveVerifiedUrlNumber("+525533334444", "url-token");
        phone.storeDetectedNumber("525555556666");
        JSONArray phones = phone.getSessionCache(false).toJson(true, app).getJSONArray("phones");
        assertEquals("{\"phone\":\"+525511112222\",\"type\":\"verified\",\"signature\":\"sms-token\",\"source\":\"sms\"}",
                phones.get(0).toString());
        assertEquals("{\"phone\":\"+525533334444\",\"type\":\"verified\",\"signature\":\"url-token\",\"source\":\"url\"}",
                phones.get(1).toString());
        assertEquals("{\"phone\":\"+525555556666\",\"type\":\"detected\",\"source\":\"detection\"}", phones.get(2).toString());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DMA_SEND_PRIVATE_INFO", false).commit();
        assertEquals(0, phone.getSessionCache(false).toJson(true, app).length());
    }

    @Test
    public void pushConfigurationAddsDialersStoresPrefsReschedulesAndRunsIntents() throws Exception {
        BaseApplication app = CallKit.start();
        PhoneUtils utils = app.get(PhoneUtils.class);
        utils.onMessage(new JSONObject("{'cmd':'p','d':['com.example.dialer']}"));
        assertTrue(utils.dialerAppNames.contains("com.example.dialer"));
        utils.onMessage(new JSONObject("{'cmd':'c','config':{'set_props':[{'k':'DMA_COUNT_SAME_PN','t':2,'v':'7'}],"
                + "'update_periods':[{'n':'PhoneNumberDetectionManager','t':3600000}]}}"));
        assertEquals(7, app.getPreferences().getInt("DMA_COUNT_SAME_PN", 0));
        assertEquals(3600000L, app.get(PhoneNumberDetectionManager.class).updateInterval);

        // (a run intent of type Worker: WorkersTest)
        String pkg = app.getPackageName();
        FcmHandler.onNewMessageReceived(app, new JSONObject().put("dma_library_data", new JSONObject("{'run_intents':["
                + "{'it':'Activity','a':'com.example.OPEN','p':'" + pkg + "','cl':'br.soltaro.MainActivity','f':268435456},"
                + "{'it':'Broadcast','a':'com.example.PUSHED'},"
                + "{'it':'Utils','a':'vibro','extras':[{'n':'duration','t':'int','v':1}]}]}")).toString());
        assertEquals("com.example.OPEN", CallKit.nextStarted().getAction());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.example.PUSHED".equals(i.getAction())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
