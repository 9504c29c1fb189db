package org.fenberex.dialmyapp.chat.liveperson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * A profile page chats through LpPlugin with the chat server its profile names (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LpPluginTest {

    @Test
    public void pageConnectsChecksRequestsAndPostsToTheProfilesChatServer() throws Exception {
        StandInServer server = AppUnderTest.server();
        write(new File(server.getDataDir(), "chat-accounts.json"), "{\"3141\":{\"appKey\":\"k1\",\"maxAge\":600,\"skills\":{"
                + "\"sales\":{\"agents\":[\"Ann\"],\"wait\":0},\"support\":{\"agents\":[\"Bob\"],\"wait\":120}}}}");
        Application app = RuntimeEnvironment.getApplication();
        // the address book the app keeps from its last sync: a profile with a chat server, one without
        write(new File(app.getFilesDir(), "ClientData/address_book.json"), "{\"profiles\":[{\"profile\":\"Acme\",\"version\":1,"
                + "\"profile-view\":\"https://acme.service-host.example/chat.html\",\"chat\":{\"server\":\"127.0.0.1:"
                + server.getPort() + "\",\"account\":\"3141\",\"api-key\":\"k1\"}},{\"profile\":\"Plain\",\"version\":1}]}");
        BaseApplication dma = AppUnderTest.start();
        ViewProfileActivity.openProfile(dma.get(CompanyProfileManager.class), "Acme");
        AppUnderTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        AppUnderTest.Page page = new AppUnderTest.Page(opened, "https://acme.service-host.example/chat.html");

        JSONObject visit = new JSONObject(page.result(page.exec("LpPlugin", "pingVisit", "[\"Acme\",\"\"]"), 1));
        assertEquals("connected", visit.getString("state"));
        String key = visit.getString("visitKey");
        // support has an agent but a 2 minute wait: not available now, so the page gets the wait
        assertEquals("120", page.result(page.exec("LpPlugin", "checkAvailability",
                "[{\"visitKey\":\"" + key + "\",\"skill\":\"support\"}]"), 1));
        assertEquals("-1", page.result(page.exec("LpPlugin", "checkAvailability", "[{\"visitKey\":\"none\"}]"), 1));
        assertEquals("chatting", new JSONObject(page.result(page.exec("LpPlugin", "requestChat",
                "[{\"visitKey\":\"" + key + "\",\"skill\":\"sales\"}]"), 1)).getString("state"));
        page.result(page.exec("LpPlugin", "postChat", "[\"Acme\",\"\",\"<b>Hello</b> there\",\"" + key + "\"]"), 1);
        AppUnderTest.await(() -> server.kept("chat").contains("Hello there"));
        assertTrue(server.kept("chat-visitor").get(0).contains("VisitorAndroid"));

        // a profile without a chat server
        assertEquals("unknown server", new JSONObject(page.result(page.exec("LpPlugin", "pingVisit", "[\"Plain\",\"\"]"), 1))
                .getString("state"));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
