package br.soltaro.dial_my_app;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import br.soltaro.AppStart;
import br.soltaro.MainActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** The React Native host calling each method of DialMyAppModule as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class DialMyAppModuleTest {
    private final List<Object> replies = new ArrayList<>();
    private final Callback callback = args -> replies.add(args[0]);

    private Object reply() {
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    @Test
    public void answersJavaScriptCalls() {
        BaseApplication library = AppUnderTest.start();
        Application app = (Application) library.getApplicationContext();
        ShadowApplication shadowApp = shadowOf(app);
        DialMyAppModule module = (DialMyAppModule) AppStart.modules(new MainActivity(), app).get("DialMyAppModule");

        // A Xiaomi device with its autostart and permission editor screens.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, filter);

        module.clearRequestAutoStart();
        module.hasAutoStartEverRequested(callback);
        assertEquals(false, reply());
        module.tryRequestAutoStart();
        assertEquals(autoStart, shadowApp.getNextStartedActivity().getComponent());
        module.hasAutoStartEverRequested(callback);
        assertEquals(true, reply());
        module.clearRequestAutoStart();
        module.hasAutoStartEverRequested(callback);
        assertEquals(false, reply());

        module.hasXiaomiPermsEverRequestedManually(callback);
        assertEquals(false, reply());
        module.requestXiaomiPermissions();
        Intent perms = shadowApp.getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", perms.getAction());
        assertEquals(app.getPackageName(), perms.getStringExtra("extra_pkgname"));
        module.hasXiaomiPermsEverRequestedManually(callback);
        assertEquals(true, reply());
        module.clearRequestXiaomiPermissions();
        module.hasXiaomiPermsEverRequestedManually(callback);
        assertEquals(false, reply());

        ShadowSettings.setCanDrawOverlays(false);
        module.isOverlayGranted(callback);
        assertEquals(false, reply());
        module.requestOverlay();
        Intent overlay = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        module.isProminentAccepted(callback);
        assertEquals(false, reply());
        module.setIsProminentAccepted(true);
        module.isProminentAccepted(callback);
        assertEquals(true, reply());

        module.openProfile("acme");
        Intent profile = shadowApp.getNextStartedActivity();
        assertEquals("org.fenberex.dialmyapp.activities.LoadProfileActivity", profile.getComponent().getClassName());
        assertEquals("acme", profile.getStringExtra("profile"));

        PromiseImpl promise = new PromiseImpl(callback, callback);
        module.verifyDMARegister(promise);
        assertEquals("", reply());
        DmaVerificationBySmsProvider.setVerifiedNumber(app, "+5511912345678");
        module.verifyDMARegister(promise);
        assertEquals("+5511912345678", reply());

        // A push as JavaScript hands it on, its library section as embedded JSON text, beside a
        // value with quotes of its own.
        module.onMessageReceived("{\"dma_library_data\":\"{\\\"gaNativeTrackingId\\\":\\\"UA-8\\\"}\",\"note\":\"a \\\"quoted\\\" value\"}");
        assertEquals("UA-8", library.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID"));
        // a title that begins with a brace stays text, and the library section is still read
        module.onMessageReceived("{\"title\":\"{Sale} today\",\"dma_library_data\":\"{\\\"gaNativeTrackingId\\\":\\\"UA-9\\\"}\"}");
        assertEquals("UA-9", library.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID"));

        // the API host subscribes the token; once it has, the app no longer keeps it as unsent
        module.onTokenRefresh("token-from-js");
        await(() -> AppUnderTest.server().kept("push-subscription").stream().anyMatch(sent -> sent.contains("token-from-js"))
                && FcmHandler.getToken(library) == null);
    }
}
