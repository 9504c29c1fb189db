package org.fenberex.dialmyapp.webview;

import static org.fenberex.dialmyapp.AppUnderTest.calls;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.ConsoleMessage;

import app.sdk.web.config.DmaChromeClient;

import org.apache.cordova.engine.SystemWebView;
import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DebugPlugin: the debug page's hold on profiles, logs and the device's settings. */
@RunWith(RobolectricTestRunner.class)
public class DebugPluginTest {

    /** Profile update and removal, forgetMe sent to /phone.debug, ISO override, profile versions, dialer prefs, the user's number, the back key. */
    @Test
    public void drivesProfilesForgetMeAndSettings() throws Exception {
        BaseApplication app = AppUnderTest.start();
        CompanyProfileManager profiles = InjectingRef.getManager(app).get(CompanyProfileManager.class);
        AppUnderTest.seedProfiles("{\"profile\":\"Acme\",\"version\":3}");
        Page page = Page.open();
        // the start's runs have sent each once
        int books = calls("/phone.address3").size(), assets = calls("/wellknown/update").size(), reports = calls("/phone.userdata").size();
        page.ok(page.exec("DebugPlugin", "updateProfiles"));
        AppUnderTest.await(() -> calls("/phone.address3").size() > books);
        page.ok(page.exec("DebugPlugin", "sendPhoneUpdate"));
        page.ok(page.exec("DebugPlugin", "sendWellknownUpdate"));
        AppUnderTest.await(() -> calls("/wellknown/update").size() > assets && calls("/phone.userdata").size() > reports);
        page.ok(page.exec("DebugPlugin", "removeProfile", "Acme"));
        assertNull(profiles.profileStore.getProfile("Acme"));

        page.ok(page.exec("DebugPlugin", "forgetMe"));
        AppUnderTest.await(() -> !server().kept("debug").isEmpty());
        JSONObject forget = new JSONObject(server().kept("debug").get(0));
        assertEquals("forgetMe", forget.getString("action"));
        assertEquals(app.getDmaDeviceId(), forget.getJSONObject("data").getString("imei"));

        page.ok(page.exec("DebugPlugin", "setISOCountryDebug", "mx"));
        assertEquals("sMX", page.ok(page.exec("DebugPlugin", "getISOCountryDebug")));
        page.ok(page.exec("DebugPlugin", "useDraftProfiles", true));
        assertEquals("strue", page.ok(page.exec("DebugPlugin", "getProfileVersionToUsePref")));
        page.ok(page.exec("DebugPlugin", "usePublishedProfiles", true));
        assertEquals("sfalse", page.ok(page.exec("DebugPlugin", "getProfileVersionToUsePref")));
        page.ok(page.exec("DebugPlugin", "setShowDialerPackagePrefShow"));
        assertEquals("strue", page.ok(page.exec("DebugPlugin", "getShowDialerPackagePref")));
        page.ok(page.exec("DebugPlugin", "setUserPhoneNumber", "+15550009"));
        assertEquals("+15550009", InjectingRef.getManager(app).get(PhoneManager.class).phoneNumberDetectionManager.customPhoneNumber);
        page.ok(page.exec("DebugPlugin", "onBackPressedTop"));
    }

    /** The log subscription leaves out the page's own console lines; collected logs are uploaded. */
    @Test
    public void forwardsLogsAndUploadsCollectedOnes() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        String logs = page.exec("DebugPlugin", "subscribeToLogs");
        ((DmaChromeClient) ((SystemWebView) page.view()).getWebChromeClient())
                .onConsoleMessage(new ConsoleMessage("from the page", "index.js", 1, ConsoleMessage.MessageLevel.LOG));
        BaseApplication.i("from the app");
        page.ok(page.exec("DebugPlugin", "unsubscribeFromLogs"));
        BaseApplication.i("after unsubscribing");
        String forwarded = String.join("\n", page.replies(logs).stream().map(reply -> reply[2] + reply[3]).toArray(String[]::new));
        assertTrue(forwarded.contains("1s" + BaseApplication.TAG + "from the app"));
        assertFalse(forwarded.contains("from the page"));
        assertFalse(forwarded.contains("after unsubscribing"));

        page.ok(page.exec("DebugPlugin", "startCollectingLogs"));
        BaseApplication.i("collected line");
        page.ok(page.exec("DebugPlugin", "endCollectingLogs"));
        AppUnderTest.await(() -> !server().kept("logs").isEmpty());
    }
}
