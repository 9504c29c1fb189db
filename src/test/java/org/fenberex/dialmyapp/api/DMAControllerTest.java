package org.fenberex.dialmyapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import app.call.AbstractCallReceiver;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stopping the library, custom interceptors, and the opt-in service whose requests carry the
 * verified number.
 */
@RunWith(RobolectricTestRunner.class)
public class DMAControllerTest {
    @Test
    public void stopResumeAndCustomInterceptors() {
        BaseApplication app = AppUnderTest.start();
        DMAController.stopDMA(app);
        assertTrue(DMAController.getStoppedState(app));
        assertNull(InjectingRef.getApplicationInstance(app));
        DMAController.resumeDMA(app);
        assertFalse(DMAController.getStoppedState(app));
        assertNotNull(InjectingRef.getApplicationInstance(app));

        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap("0800",
                new Interceptor(new Intent("com.example.bank.CALL").putExtra("line", 2), "08001234")));
        Map<String, Interceptor> stored = AbstractCallReceiver.loadInterceptors(app);
        assertEquals("com.example.bank.CALL", stored.get("0800").getIntent().getAction());
        assertEquals(2, stored.get("0800").getIntent().getIntExtra("line", 0));
        assertEquals("08001234", stored.get("0800").getNumber());
    }

    /** What the opt listener was told last: a state, or an error code. */
    private static final class Told implements DMAController.OnOptStatusListener {
        volatile Boolean optIn;
        volatile int error;

        @Override
        public void onStatusChanged(boolean optIn) {
            this.optIn = optIn;
        }

        @Override
        public void onError(int responseCode, String message) {
            error = responseCode;
        }
    }

    private static Told tell(Consumer<Told> call) {
        Told told = new Told();
        call.accept(told);
        AppUnderTest.await(() -> told.optIn != null || told.error != 0);
        return told;
    }

    @Test
    public void optFeatureAsksTheServerAndTellsTheListener() {
        BaseApplication app = AppUnderTest.start();
        app.getPreferences().putBoolean("DMA_USE_OPT_FEATURE", true);
        assertEquals(11, tell(told -> DMAController.stopIntercepting(app, told)).error);

        String phone = "+5511955554444";
        app.get(PhoneManager.class).setVerifiedNumber(phone, "token", null);
        assertEquals(false, tell(told -> DMAController.stopIntercepting(app, told)).optIn);
        assertFalse(DMAController.getStoredInterceptingState(app));
        assertEquals(false, tell(told -> DMAController.checkInterceptingState(app, told)).optIn);
        assertEquals(true, tell(told -> DMAController.resumeIntercepting(app, told)).optIn);
        assertTrue(DMAController.getStoredInterceptingState(app));
        assertEquals(true, tell(told -> DMAController.checkInterceptingState(app, told)).optIn);
        assertEquals(phone, AppUnderTest.calls("/phone.optstatus").get(0).query.get("phone"));
    }
}
