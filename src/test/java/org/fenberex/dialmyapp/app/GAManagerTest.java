package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GAManager queues hits and posts them to the analytics host. */
@RunWith(RobolectricTestRunner.class)
public class GAManagerTest {
    /** The sends that GAManager reports on the event bus. */
    public static final class Sends {
        public final List<GAManager.GAManagerSendEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(GAManager.GAManagerSendEvent event) {
            events.add(event);
        }
    }

    private final Sends sends = new Sends();

    @After
    public void unregister() {
        EventBus.getDefault().unregister(sends);
    }

    private static boolean kept(String... parts) {
        return AppUnderTest.server().kept("analytics").stream().anyMatch(hit -> {
            for (String part : parts) {
                if (!hit.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void hitsGoToCollectOrBatchAndStayQueuedWhenTheSendFails() throws Exception {
        BaseApplication app = AppUnderTest.start();
        EventBus.getDefault().register(sends);
        GAManager ga = app.get(GAManager.class);
        String cid = "cid=" + app.getDmaDeviceId();

        GAManager.sendEventDetailed(app, "Call", "Outgoing", "acme", "1", null);
        AppUnderTest.await(() -> kept(cid, "t=event", "ec=Call", "ea=Outgoing", "el=acme", "ev=1") && ga.queue.getAll().isEmpty()
                && sends.events.size() == 1);
        assertTrue(sends.events.get(0).getUrl().endsWith("/collect"));

        // the analytics host is down: both hits (one send, as the first waits for the queue) stay
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        RestClientConfiguration.setGAServerHost("127.0.0.1:" + deadPort, app);
        app.getPreferences().putString("DMA_GA_NATIVE_TRACKING_ID", "UA-7");
        synchronized (ga) {
            GAManager.sendEvent(app, "Rate", "stars 5");
            ga.sendPageView("/profile/acme");
        }
        AppUnderTest.await(() -> sends.events.size() >= 2);
        assertTrue(sends.events.get(1).getUrl().endsWith("/batch"));
        assertEquals(false, sends.events.get(1).isSuccess());
        assertEquals(2, ga.queue.getAll().size());

        // it is back: the next connectivity change sends them in one batch
        RestClientConfiguration.setGAServerHost("127.0.0.1:" + AppUnderTest.server().getPort(), app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppUnderTest.await(() -> ga.queue.getAll().isEmpty());
        assertTrue(kept(cid, "tid=UA-7", "ea=Rate", "el=stars+5"));
        assertTrue(kept(cid, "t=pageview", "dp=%2Fprofile%2Facme"));
        assertTrue(sends.events.get(sends.events.size() - 1).getUrl().endsWith("/batch"));
    }
}
