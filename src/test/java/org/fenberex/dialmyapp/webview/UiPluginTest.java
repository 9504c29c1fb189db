package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.telephony.SmsManager;
import android.view.View;

import app.config.ViewIds;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** UiPlugin: what a page asks of the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class UiPluginTest {

    /** On the page: toast, title, deviceReady, openProfile answered by its ProfileEvent, package queries. */
    @Test
    public void pageActionsAnswerThePage() throws Exception {
        AppUnderTest.serverFile("profiles/acme.json", "{\"profile\":\"Acme\",\"version\":1,\"profile-view\":\"" + Page.URL + "\"}");
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        page.ok(page.exec("UiPlugin", "makeToast", "Hello", false));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        page.ok(page.exec("UiPlugin", "setWindowTitle", "Acme"));
        assertEquals("Acme", page.activity.getTitle());
        page.activity.findViewById(ViewIds.progress1).setVisibility(View.VISIBLE);
        page.ok(page.exec("UiPlugin", "deviceReady"));
        assertEquals(View.GONE, page.activity.findViewById(ViewIds.progress1).getVisibility());

        assertEquals("n1", page.ok(page.exec("UiPlugin", "openProfile", "{\"profile\":\"Acme\"}", false, false, 1, "")));
        assertEquals(ViewProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String[] unknown = page.reply(page.exec("UiPlugin", "openProfile", "{\"profile\":\"Nobody\"}", false, false, 1, ""));
        assertEquals("F", unknown[0]);
        assertEquals("n2", unknown[3]);

        assertEquals("br.wyden.mobile", page.okJson(page.exec("UiPlugin", "getPackageName")).getString("packageName"));
        assertEquals("strue", page.ok(page.exec("UiPlugin", "checkPackageInstalled", new JSONObject().put("package", "br.wyden.mobile"))));
        assertEquals("sfalse", page.ok(page.exec("UiPlugin", "checkPackageInstalled", new JSONObject().put("package", "com.example.none"))));
    }

    /**
     * Out of the page: links and SMS after its permission, failed when it is refused (the position
     * picker answering with its coordinates: MapsActivityTest; the plain web view:
     * SimpleWebViewActivityTest).
     */
    @Test
    public void opensLinksAndSendsSmsOnceAllowed() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        page.ok(page.exec("UiPlugin", "openLink", "https://example.test/a", true));
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.test/a", external.getDataString());
        page.ok(page.exec("UiPlugin", "openLink", "https://pages.service-host.example/b", false, "Acme", true));
        Intent window = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("Acme", window.getStringExtra("title"));

        Page refusing = Page.open();
        String refused = refusing.exec("UiPlugin", "sendSms", new JSONObject().put("body", "hi").put("to", "+15550004").put("locale", "en"));
        refusing.activity.onRequestPermissionsResult(127, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("F", refusing.reply(refused)[0]);
        String sms = page.exec("UiPlugin", "sendSms", new JSONObject().put("body", "hi").put("to", "+15550004").put("locale", "en"));
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // the device's SMS service, which Robolectric lacks: its default subscription is 1
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        page.activity.onRequestPermissionsResult(127, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("+15550004", shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams().getDestinationAddress());
        page.ok(sms);
    }
}
