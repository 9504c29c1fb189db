package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;

import app.config.Flags;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Incoming, outgoing and finished calls, and custom interceptors, from call broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallKit.ShadowEndCall.class)
public class CallReceiversTest {
    static final String SALES = "+14155550123";
    static final String AFTER = "+14155550124";
    static final String MENU = "+14155550125";
    static final String DELAYED = "+14155550126";
    static final String SHORT = "+14155550127";
    static final String NIGHT = "+14155550128";
    BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = CallKit.start();
        AppUnderTest.seedProfiles("{'profile':'Acme','version':1,'incoming':'p/in.html','outgoing':'p/out.html','phones':["
                + "{'phone':'" + SALES + "'},"
                + "{'phone':'" + AFTER + "','outgoing-after-finish':'p/after.html'},"
                + "{'phone':'" + MENU + "','outgoing-intent':{'action':'com.example.MENU'}},"
                + "{'phone':'" + DELAYED + "','open-after-delay':30},"
                + "{'phone':'" + SHORT + "','outgoing-after-finish':'p/after.html','max-time-after-finish':5,"
                + "'outgoing-intent':{'action':'com.example.FEEDBACK'}},"
                + "{'phone':'" + NIGHT + "','day-time':{'from':'" + LocalTime.now().plusHours(1).toString().substring(0, 5)
                + "','to':'" + LocalTime.now().plusHours(2).toString().substring(0, 5) + "'}}]}");
    }

    static String url(String path) {
        return ViewProfileActivity.getServerRoot(RuntimeEnvironment.getApplication()) + path;
    }

    static void ring(String number) {
        CallKit.phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    @Test
    public void ringingCompanyNumberOpensIncomingPage() {
        ring(SALES);
        Intent page = CallKit.awaitStarted();
        assertEquals("org.fenberex.dialmyapp.activities.IncomingCallActivity", page.getComponent().getClassName());
        assertEquals(url("p/in.html"), page.getStringExtra("url"));
        assertEquals("Acme", page.getStringExtra("profile json"));
        assertEquals(SALES, page.getStringExtra("contact_point"));
    }

    @Test
    public void ringingOpensNothingForUnknownOutOfHoursEmergencyRoamingOrStopped() throws Exception {
        EmergencyNumber emergency = new EmergencyNumber(SALES, "us", "", 1, Collections.emptyList(), 0, 0);
        ShadowTelephonyManager.setEmergencyNumberList(Collections.singletonMap(0, Collections.singletonList(emergency)));
        ring("+14155550999");
        ring(NIGHT);
        ring(SALES);
        ShadowTelephonyManager.setEmergencyNumberList(Collections.emptyMap());
        app.getPreferences().putBoolean("DMA_COLLECT_EMERGENCY_NUMBERS", false);
        Flags.skipInterceptionInRoaming = true;
        shadowOf(CallKit.telephony()).setIsNetworkRoaming(true);
        try {
            ring(SALES);
        } finally {
            Flags.skipInterceptionInRoaming = false;
        }
        DMAController.stopDMA(app);
        ring(SALES);
        assertNull(CallKit.nextStarted());
    }

    @Test
    public void dialledCompanyNumberOpensOutgoingPage() {
        CallKit.dial(SALES);
        Intent page = CallKit.awaitStarted();
        assertEquals("org.fenberex.dialmyapp.activities.OutgoingCallActivity", page.getComponent().getClassName());
        assertEquals(url("p/out.html"), page.getStringExtra("url"));
        assertEquals(SALES, page.getStringExtra("originalPhoneNumber"));
    }

    @Test
    public void outgoingIntentStartsUnlessRepeatedOrOverDailyLimit() {
        app.getPreferences().putInt("DMA_COUNT_SAME_PN", 1);
        CallKit.dial(MENU);
        assertEquals("com.example.MENU", CallKit.nextStarted().getAction());
        CallKit.dial(MENU);
        assertNull(CallKit.nextStarted());

        app.getPreferences().putInt("DMA_COUNT_SAME_PN", 10);
        app.getPreferences().putBoolean("dma_do_not_intercept_after_x_calls_within_day", true);
        app.getPreferences().putInt("dma_number_of_x_calls_ignore_daily", 1);
        CallKit.dial(MENU);
        assertEquals("com.example.MENU", CallKit.nextStarted().getAction());
        CallKit.dial(MENU);
        assertNull(CallKit.nextStarted());
    }

    @Test
    public void finishedCallOpensAfterFinishPageAndCancelsPendingStart() throws Exception {
        CallKit.dial(DELAYED);
        List<WorkInfo> pending = WorkManager.getInstance(app).getWorkInfosByTag("one_time_start_StartProfileIfCallInProgress").get();
        assertEquals(WorkInfo.State.ENQUEUED, pending.get(0).getState());

        CallKit.phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, AFTER);
        CallKit.phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, AFTER);
        Intent page = CallKit.awaitStarted();
        assertEquals("org.fenberex.dialmyapp.activities.OutgoingCallActivity", page.getComponent().getClassName());
        assertEquals(url("p/after.html"), page.getStringExtra("url"));
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(app).getWorkInfoById(pending.get(0).getId()).get().getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CallKit.phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, SHORT);
        Thread.sleep(20); // the call lasts longer than its 5 ms limit
        CallKit.phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, SHORT);
        assertNull(CallKit.nextStarted());
    }

    @Test
    public void customInterceptorStartsItsIntentAndEndsTheCall() {
        Intent menu = new Intent("com.example.IVR").setClassName(app, "br.soltaro.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap("+14155550777", new Interceptor(menu, "US")));
        CallKit.dial("+14155550777");
        assertEquals("com.example.IVR", CallKit.nextStarted().getAction());
        assertEquals(1, CallKit.ShadowEndCall.ended);
    }
}
