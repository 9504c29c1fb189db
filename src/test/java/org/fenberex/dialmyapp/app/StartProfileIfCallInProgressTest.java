package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.call.CallKit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The delayed start of a profile page: shown while the call goes on, not once it is idle. */
@RunWith(RobolectricTestRunner.class)
public class StartProfileIfCallInProgressTest {

    @Test
    public void delayedPageOpensOnlyWhileTheCallIsInProgress() throws Exception {
        BaseApplication app = CallKit.start();
        AppUnderTest.seedProfiles("{'profile':'Acme','outgoing':'p/out.html','phones':[{'phone':'+14155550126','open-after-delay':2}]}");
        CallKit.dial("+14155550126");
        // the phone state that follows NEW_OUTGOING_CALL at once on a phone leaves the work due
        CallKit.phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, "+14155550126");
        assertNull(CallKit.nextStarted());
        Intent page = CallKit.awaitStarted();
        assertEquals("org.fenberex.dialmyapp.activities.OutgoingCallActivity", page.getComponent().getClassName());
        assertEquals("+14155550126", page.getStringExtra("contact_point"));
        assertTrue(page.getBooleanExtra("ignoreOpenAfterDelay", false));

        shadowOf(CallKit.telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.get(StartProfileIfCallInProgress.class).handleIntent(new Intent().putExtras(page));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CallKit.nextStarted());

        // an intent without extras during a call opens the page too
        shadowOf(CallKit.telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.get(StartProfileIfCallInProgress.class).handleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, CallKit.nextStarted().getIntExtra("state", -1));
    }
}
