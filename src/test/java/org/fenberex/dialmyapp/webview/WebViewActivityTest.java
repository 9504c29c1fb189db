package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.View;

import app.config.SharedProperties;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile page: WebViewActivity as ViewProfileActivity and NotificationActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** Loads an allowed URL with the app's user agent, exposes the shared props, shows the end-call button while a call rings, and refuses other hosts. */
    @Test
    public void profilePageLoadsItsUrlWithPropsAndShowsEndCallWhileRinging() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.openProfile("{\"id\":7}", "+15550001", "[{\"k\":\"lang\",\"v\":\"es\"}]");

        assertEquals(Page.URL, shadowOf(page.view()).getLastLoadedUrl());
        String agent = page.view().getSettings().getUserAgentString();
        assertTrue(agent, agent.contains("DMA/") && agent.endsWith(app.getDmaDeviceId() + "; dmaPackage br.wyden.mobile"));
        SharedProperties props = (SharedProperties) shadowOf(page.view()).getJavascriptInterface("__LucyConnector__");
        assertEquals("Acme", props.getSharedProp("profile"));
        assertEquals("+15550001", props.getSharedProp("originalPhoneNumber"));
        assertEquals("es", props.getSharedProp("lang"));
        assertEquals(7, new JSONObject(props.getConfig()).getJSONObject("push").getInt("id"));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550002");
        assertEquals(View.VISIBLE, page.activity.buttonPanel.getVisibility());
        assertEquals(View.VISIBLE, page.activity.endCallButton.getVisibility());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(View.GONE, page.activity.buttonPanel.getVisibility());
        app.getPreferences().putBoolean("DMA_show_reject_button", false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550002");
        assertEquals(View.GONE, page.activity.buttonPanel.getVisibility());

        for (String url : new String[]{"https://service-host.example.evil.test/", "https://pages.service-host.example:@elsewhere.test/", "file:///sdcard/x.service-host.example/"}) {
            assertNull(url, shadowOf(Page.open(url).view()).getLastLoadedUrl());
        }
    }
}
