package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** ProfilePlugin: the company profiles and their messages as a page reads and changes them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePluginTest {

    /** Subscribe answers the loaded profile and then each message event; profiles by name and phone; message actions. */
    @Test
    public void subscribeReadsProfilesAndForwardsMessageEvents() throws Exception {
        AppUnderTest.start();
        AppUnderTest.seedProfiles("{\"profile\":\"Acme\",\"phones\":[{\"phone\":\"+15550008\"}]}");
        Page page = Page.open();
        String events = page.exec("ProfilePlugin", "subscribe", "Acme");
        JSONObject subscribed = page.okJson(events);
        assertEquals("onsubscribed", subscribed.getString("event"));
        assertEquals("Acme", subscribed.getJSONObject("loaded").getString("profile"));
        assertEquals("Acme", subscribed.getJSONArray("profiles").getJSONObject(0).getString("profile"));

        page.ok(page.exec("ProfilePlugin", "postChat", "Acme", "Hello there", "Greeting"));
        page.ok(page.exec("ProfilePlugin", "readUnreadMessage", "Acme", 1, true));
        page.ok(page.exec("ProfilePlugin", "removeMessage", "Acme", 1));
        page.ok(page.exec("ProfilePlugin", "readAll", "Acme"));
        page.ok(page.exec("ProfilePlugin", "removeAllMessages", "Acme"));
        List<JSONObject> sent = new ArrayList<>();
        for (String[] reply : page.replies(events)) {
            sent.add(new JSONObject(reply[3]));
        }
        List<String> names = new ArrayList<>();
        sent.forEach(event -> names.add(event.optString("event")));
        assertEquals(Arrays.asList("onsubscribed", "onmessagereceived", "readunreadchanged", "onmessageremoved", "onreadall", "onremoveall"), names);
        JSONObject message = sent.get(1).getJSONObject("message");
        assertEquals("Greeting", message.getString("subject"));
        assertEquals("Hello there", message.getString("html"));

        assertEquals("Acme", page.okJson(page.exec("ProfilePlugin", "getByName", "Acme")).getString("profile"));
        assertEquals("{}", page.ok(page.exec("ProfilePlugin", "getByName", "Nobody")));
        assertEquals("Acme", page.okJson(page.exec("ProfilePlugin", "getByPhone", "+15550008")).getString("profile"));
    }

    /** Prefs kept in a file, the overlay, auto-start, Xiaomi and full-screen checks, call counters, the SMS retriever. */
    @Test
    public void keepsPrefsAndAnswersDeviceChecks() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        page.ok(page.exec("ProfilePlugin", "setPrefsInFile", "page_prefs", "volume", 7, "Int"));
        assertEquals("s7", page.ok(page.exec("ProfilePlugin", "getPrefsInFile", "page_prefs", "volume", "Int")));
        assertEquals(7, app.getSharedPreferences("page_prefs", 0).getInt("volume", 0));
        page.ok(page.exec("ProfilePlugin", "setPrefsInFile", "page_prefs", "since", 7, "Long"));
        assertEquals(7L, app.getSharedPreferences("page_prefs", 0).getLong("since", 0));
        page.ok(page.exec("ProfilePlugin", "setPrefsInFile", "page_prefs", "gain", 0.5, "Float"));
        assertEquals(0.5f, app.getSharedPreferences("page_prefs", 0).getFloat("gain", 0), 0f);

        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("strue", page.ok(page.exec("ProfilePlugin", "needToAskOverlayPermission")));
        String asked = page.exec("ProfilePlugin", "askOverlayPermission");
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(page.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("sok", page.ok(asked));
        assertEquals("strue", page.ok(page.exec("ProfilePlugin", "checkIfOverlayPermissionGranted")));
        assertEquals("sfalse", page.ok(page.exec("ProfilePlugin", "needToRequestAutoStart")));
        assertEquals("sfalse", page.ok(page.exec("ProfilePlugin", "needToRequestXiaomiPermission")));
        assertEquals("sfalse", page.ok(page.exec("ProfilePlugin", "checkCanUseFsi")));

        app.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 3);
        page.ok(page.exec("ProfilePlugin", "clearOutgoingCallCounters"));
        assertEquals(0, app.getPreferences().getInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", -1));

        // a device without telephony can't receive the SMS; the Play services retriever itself can't run here
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        String[] retriever = page.reply(page.exec("ProfilePlugin", "startSmsRetriever"));
        assertEquals("F", retriever[0]);
        assertEquals("n21", retriever[3]);
    }
}
