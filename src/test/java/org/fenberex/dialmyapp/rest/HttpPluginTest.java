package org.fenberex.dialmyapp.rest;

import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.webview.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Call;

/** HttpPlugin: the page's requests through the app's own network layer. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginTest {

    /** Post answers the API host's JSON, get reads a bundled asset, encryption round-trips, ga hits come back to the page. */
    @Test
    public void postsGetsEncryptsAndReportsHits() throws Exception {
        AppUnderTest.start();
        Page page = Page.open();
        JSONObject opted = page.okJson(page.exec("HttpPlugin", "post", "/phone.optout",
                new JSONObject().put("phone", "+15550011"), new JSONObject().put("X-Page", "profile")));
        assertEquals("+15550011", opted.getString("phone"));
        assertFalse(opted.getBoolean("optStatus"));
        Call posted = AppUnderTest.calls("/phone.optout").get(0);
        assertEquals("profile", posted.header("X-Page"));

        assertEquals("s{\"resources\": {}}\n", page.ok(page.exec("HttpPlugin", "get", "http://anyhost/assets/platform/wellknown.json")));

        String sealed = page.ok(page.exec("HttpPlugin", "encryption", "page key", "hello")).substring(1);
        assertFalse(sealed.contains("hello"));
        assertEquals("shello", page.ok(page.exec("HttpPlugin", "encryption2", "page key", sealed)));

        page.ok(page.exec("HttpPlugin", "ga", "set", "tracking-id", "UA-7"));
        JSONObject sent = page.okJson(page.exec("HttpPlugin", "ga", "send", "pageview", "/profile/Acme"));
        assertTrue(sent.toString(), sent.getString("url").matches("https?://127.0.0.1:\\d+/(collect|batch)") && sent.has("response"));
        AppUnderTest.await(() -> server().kept("analytics").stream().anyMatch(hit -> hit.contains("tid=UA-7") && hit.contains("dp=%2Fprofile%2FAcme")));
    }
}
