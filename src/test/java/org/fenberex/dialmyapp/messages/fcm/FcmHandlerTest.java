package org.fenberex.dialmyapp.messages.fcm;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push tokens and push payloads as the push service hands them to FcmHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmHandlerTest {
    private static long subscribed(String token) {
        return server().kept("push-subscription").stream().filter(s -> s.contains("\"" + token + "\"")).count();
    }

    @Test
    public void subscribesTheTokenAtMostHourlyAndHandsLibraryDataOn() throws Exception {
        BaseApplication app = AppUnderTest.start();
        List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        FcmHandler.onTokenReceived(app, "token-1", null, new FcmHandler.OnSubscribePushesListener() {
            @Override
            public void onSuccess() {
                outcomes.add("subscribed");
            }

            @Override
            public void onError() {
                outcomes.add("failed");
            }
        });
        await(() -> !outcomes.isEmpty());
        assertEquals("[subscribed]", outcomes.toString());
        assertEquals(1, subscribed("token-1"));
        assertNull(FcmHandler.getToken(app));

        // Within the hour a new token is neither sent nor kept.
        FcmHandler.onTokenReceived(app, "token-2", null, null);
        assertNull(FcmHandler.getToken(app));

        // A push's library data goes to PhoneUtils.parseConfig: here a setting that lifts the limit.
        FcmHandler.onNewMessageReceived(app, "{\"dma_library_data\":{\"set_props\":[{\"k\":\"FcmHandler_subscribeLimitPeriod\",\"t\":3,\"v\":\"0\"}]}}");
        assertEquals(0, app.getPreferences().getLong("FcmHandler_subscribeLimitPeriod", -1));

        // A token left unsent is subscribed by PushSubscribeWorkHelper's work, due after the limit
        // period (now none).
        new PreferencesHolder(app).putString("userId", "token-3");
        FcmHandler.checkPushSubscription(app);
        await(() -> subscribed("token-3") == 1 && FcmHandler.getToken(app) == null);
        assertEquals(0, subscribed("token-2"));
    }
}
