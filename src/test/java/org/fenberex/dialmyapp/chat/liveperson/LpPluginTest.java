package org.fenberex.dialmyapp.chat.liveperson;

import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.fenberex.dialmyapp.AppUnderTest.serverFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import app.chat.LpChatSession;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A profile page chats through LpPlugin with the chat server its profile names (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LpPluginTest {

    @Test
    public void pageConnectsChecksRequestsAndPostsToTheProfilesChatServer() throws Exception {
        serverFile("chat-accounts.json", "{\"3141\":{\"appKey\":\"k1\",\"maxAge\":600,\"skills\":{"
                + "\"sales\":{\"agents\":[\"Ann\"],\"wait\":0},\"support\":{\"agents\":[\"Bob\"],\"wait\":120}}},"
                + "\"2718\":{\"appKey\":\"k2\",\"maxAge\":2,\"skills\":{}}}");
        BaseApplication dma = AppUnderTest.start();
        shadowOf(dma.getSystemService(TelephonyManager.class)).setSimOperatorName("AT&T");
        // a profile with a chat server, one without
        AppUnderTest.seedProfiles("{\"profile\":\"Acme\",\"version\":1,\"profile-view\":\"https://acme.service-host.example/chat.html\","
                + "\"chat\":{\"server\":\"127.0.0.1:" + server().getPort() + "\",\"account\":\"3141\",\"api-key\":\"k1\"}}",
                "{\"profile\":\"Plain\",\"version\":1}");
        Application app = RuntimeEnvironment.getApplication();
        ViewProfileActivity.openProfile(dma.get(CompanyProfileManager.class), "Acme");
        AppUnderTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Page page = Page.open(shadowOf(app).getNextStartedActivity());

        JSONObject visit = page.okJson(page.exec("LpPlugin", "pingVisit", "Acme", ""));
        assertEquals("connected", visit.getString("state"));
        String key = visit.getString("visitKey");
        // support has an agent but a 2 minute wait: not available now, so the page gets the wait
        assertEquals("n120", page.ok(page.exec("LpPlugin", "checkAvailability", new JSONObject().put("visitKey", key).put("skill", "support"))));
        assertEquals("n-1", page.ok(page.exec("LpPlugin", "checkAvailability", new JSONObject().put("visitKey", "none"))));
        assertEquals("chatting", page.okJson(page.exec("LpPlugin", "requestChat",
                new JSONObject().put("visitKey", key).put("skill", "sales"))).getString("state"));
        page.ok(page.exec("LpPlugin", "postChat", "Acme", "", "<b>Hello</b> there", key));
        AppUnderTest.await(() -> server().kept("chat").contains("Hello there"));
        assertTrue(server().kept("chat-visitor").get(0).contains("VisitorAndroid"));
        assertTrue(server().kept("chat-visitor").get(0).contains("AT&T"));
        // a poll reply with events and no state
        LpChatSession chat = dma.get(LpServerLinkManager.class).getChat(key);
        chat.handleChatResponse(new JSONObject("{\"chat\":{\"events\":{\"event\":{\"@id\":\"99\",\"@type\":\"url\"}}}}"));
        assertEquals(99, chat.lastEventId);

        // a profile without a chat server
        assertEquals("unknown server", page.okJson(page.exec("LpPlugin", "pingVisit", "Plain", "")).getString("state"));

        // a visit the server let expire is started anew, not restored from what was saved
        LpChatSession brief = dma.get(LpServerLinkManager.class).getOrCreateChat("Brief", "2718", "127.0.0.1:" + server().getPort(), "k2");
        assertTrue(brief.ensureActive());
        Thread.sleep(2100);
        assertFalse(brief.refresh());
        assertTrue(brief.ensureActive());
        assertTrue(brief.refresh());
    }
}
