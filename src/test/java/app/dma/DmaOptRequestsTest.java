package app.dma;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opting the verified number in and out of interception on the server. */
@RunWith(RobolectricTestRunner.class)
public class DmaOptRequestsTest {
    final List<String> results = new CopyOnWriteArrayList<>();
    final DMAController.OnOptStatusListener listener = new DMAController.OnOptStatusListener() {
        @Override
        public void onStatusChanged(boolean optIn) {
            results.add("opt-in " + optIn);
        }

        @Override
        public void onError(int responseCode, String message) {
            results.add("error " + responseCode);
        }
    };

    String next(int count) {
        AppUnderTest.await(() -> results.size() >= count);
        return results.get(count - 1);
    }

    @Test
    public void optOutStatusAndInForTheVerifiedNumber() {
        BaseApplication app = AppUnderTest.start();
        app.getPreferences().putBoolean("DMA_USE_OPT_FEATURE", true);
        DMAController.stopIntercepting(app, listener);
        assertEquals("error 11", next(1));

        app.get(PhoneManager.class).setVerifiedNumber("+525500001111", "token", null);
        DMAController.stopIntercepting(app, listener);
        assertEquals("opt-in false", next(2));
        assertEquals(false, DMAController.getStoredInterceptingState(app));
        app.getPreferences().putBoolean("DMA_INTERCEPTING_STATE", true);
        DMAController.checkInterceptingState(app, listener);
        assertEquals("opt-in false", next(3));
        assertEquals(false, DMAController.getStoredInterceptingState(app));
        DMAController.resumeIntercepting(app, listener);
        assertEquals("opt-in true", next(4));
        assertEquals(true, DMAController.getStoredInterceptingState(app));
    }
}
