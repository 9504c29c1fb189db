package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's web view client: what it serves from the device and which links it hands on. */
@RunWith(RobolectricTestRunner.class)
public class PlatformWebViewClientTest {

    /** The zip://, /assets and prefetched URLs come from the device with their MIME type; tel:, market:, outapp: and apps.service links leave the page (a tel: link's number as written, no other host's link taken for apps.service's). */
    @Test
    public void servesLocalUrlsAndHandsOnLinks() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        WebView view = page.view();
        PlatformWebViewClient client = (PlatformWebViewClient) shadowOf(view).getWebViewClient();

        WebResourceResponse asset = client.shouldInterceptRequest(view, "https://pages.service-host.example/assets/platform/wellknown.json?v=2");
        assertEquals("application/json", asset.getMimeType());
        assertEquals("{\"resources\": {}}\n", IOUtils.toString(asset.getData(), StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(client.zipCacheManager.getCacheFile("http://cdn.service-host.example/site.zip")))) {
            zip.putNextEntry(new ZipEntry("page/index.html"));
            zip.write("<p>zipped</p>".getBytes(StandardCharsets.UTF_8));
        }
        WebResourceResponse zipped = client.shouldInterceptRequest(view, "zip://cdn.service-host.example/site.zip/page/index.html#top");
        assertEquals("text/html", zipped.getMimeType());
        assertEquals("UTF-8", zipped.getEncoding());
        assertEquals("<p>zipped</p>", IOUtils.toString(zipped.getData(), StandardCharsets.UTF_8));
        Files.write(client.prefetchManager.getCacheFile("https://cdn.service-host.example/logo.png").toPath(), new byte[]{1, 2});
        WebResourceResponse prefetched = client.shouldInterceptRequest(view, "https://cdn.service-host.example/logo.png?s=1");
        assertEquals("image/png", prefetched.getMimeType());
        assertEquals(2, IOUtils.toByteArray(prefetched.getData()).length);

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15550001"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B15550001", dial.getDataString());
        assertEquals("+15550001", client.phoneManager.pendingNumber.get());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1%20555%200100"));
        assertEquals("+1 555 0100", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
        assertEquals("market://details?id=com.example", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "outapp:https://example.test/x"));
        assertEquals("https://example.test/x", shadowOf(app).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://apps.service.example/l?to=%2B15550003&ph=tok&callServiceName=cs&callId=42&profile=Acme"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Acme", open.getStringExtra("profile"));
        assertEquals("+15550003", app.getPreferences().getString(PhoneManager.VERIFIED_URL_PHONE_NUMBER));
        assertEquals("42", new PreferencesHolder(app).getString("callservice.callId"));
        assertTrue(page.activity.isFinishing());
        client.shouldOverrideUrlLoading(view, "https://apps.service.example.other.test/l?to=%2B15550004&callServiceName=cs&callId=43&profile=Acme");
        assertEquals("+15550003", app.getPreferences().getString(PhoneManager.VERIFIED_URL_PHONE_NUMBER));
        assertEquals("42", new PreferencesHolder(app).getString("callservice.callId"));
    }
}
