package org.fenberex.dialmyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import app.call.CallKit;
import app.config.ViewIds;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.ProfilePlugin;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** LoadProfileActivity and the pages the app opens around calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallKit.ShadowEndCall.class)
public class ProfilePagesTest {
    BaseApplication app;

    @Before
    public void setUp() throws Exception {
        app = CallKit.start();
        AppUnderTest.seedProfiles("{'profile':'Acme','incoming':'p/in.html','outgoing':'p/out.html',"
                + "'phones':[{'phone':'+14155550123'}]}", "{'profile':'Wyden','profile-view':'p/inbox.html','show-ad':true}");
    }

    String url(String path) {
        return ViewProfileActivity.getServerRoot(app) + path;
    }

    /** The URL that the page's web view loaded. */
    static String loaded(WebViewActivity page) {
        return shadowOf((WebView) page.webView.getView()).getLastLoadedUrl();
    }

    @Test
    public void loadProfileLooksUpTheNumberAndLaunchesItsPage() {
        LoadProfileActivity activity = Robolectric.buildActivity(LoadProfileActivity.class, new Intent(app, LoadProfileActivity.class)
                .putExtra("phoneNumber", "+14155550123").putExtra("state", TelephonyManager.CALL_STATE_RINGING)
                .putExtra("originalPhoneNumber", "4155550123")).setup().get();
        Intent page = CallKit.awaitStarted();
        assertEquals(OutgoingCallActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url("p/in.html"), page.getStringExtra("url"));
        assertEquals("4155550123", page.getStringExtra("originalPhoneNumber"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interceptedCallThatGoesOnHasTheSpeakerOnInCallAndOneThatNeverStartsStopsTheWait() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Intent call = new Intent(app, LoadProfileActivity.class).putExtra("phoneNumber", "+14155550123")
                .putExtra("state", TelephonyManager.CALL_STATE_RINGING);
        // the phone stays idle: the wait ends, and a later call's in-call mode leaves the speaker alone
        Robolectric.buildActivity(LoadProfileActivity.class, call).setup();
        CallKit.awaitStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(audio.isSpeakerphoneOn());

        // the call rings past the idle tries, is answered, and the speaker goes on
        audio.setMode(AudioManager.MODE_RINGTONE);
        LoadProfileActivity ringing = Robolectric.buildActivity(LoadProfileActivity.class, call).setup().get();
        shadowOf(ringing.telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        CallKit.awaitStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void loadProfileOpensTheProfileAndEndsTheIvrCall() {
        app.getPreferences().putString("callservice.name", "acme-ivr");
        app.getPreferences().putString("callservice.callId", "call-42");
        List<String> ended = AppUnderTest.server().kept("endCall");
        Robolectric.buildActivity(LoadProfileActivity.class, new Intent(app, LoadProfileActivity.class)
                .putExtra("profile", "Acme").putExtra("sendEndCall", true)).setup();
        Intent page = CallKit.awaitStarted();
        assertEquals(ViewProfileActivity.class.getName(), page.getComponent().getClassName());
        // Acme names no profile-view: the standard page on the API host, which the page check lets in
        String standard = "http://api.service-host.example/assets/lucy/standard.html?profile=Acme";
        assertEquals(standard, page.getStringExtra("url"));
        assertEquals("Acme", page.getStringExtra("profile"));
        assertEquals(standard, loaded(Robolectric.buildActivity(ViewProfileActivity.class, page).setup().get()));
        AppUnderTest.await(() -> AppUnderTest.server().kept("endCall").size() > ended.size());
        assertEquals("{\"serviceName\":\"acme-ivr\",\"callerId\":\"call-42\"}", AppUnderTest.server().kept("endCall").get(ended.size()));
        assertEquals(1, CallKit.ShadowEndCall.ended);
    }

    @Test
    public void incomingAndOutgoingPagesShowTheCall() {
        ActivityController<IncomingCallActivity> incoming = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(app, IncomingCallActivity.class).putExtra("contact_point", "+14155550123")
                        .putExtra("url", url("p/in.html")).putExtra("profile json", "Acme")).setup();
        assertEquals("+14155550123", incoming.get().sharedProps.getSharedProp("incomingNumber"));
        assertEquals("Acme", incoming.get().sharedProps.getSharedProp("profile"));
        incoming.pause().stop();
        assertFalse(incoming.get().wakeLock.isHeld());
        incoming.start();
        assertTrue(incoming.get().wakeLock.isHeld());

        OutgoingCallActivity outgoing = Robolectric.buildActivity(OutgoingCallActivity.class,
                new Intent(app, OutgoingCallActivity.class).putExtra("contact_point", "+14155550123")
                        .putExtra("originalPhoneNumber", "4155550123").putExtra("hangup_call", true)).setup().get();
        assertEquals("4155550123", outgoing.sharedProps.getSharedProp("originalPhoneNumber"));
        assertEquals(1, CallKit.ShadowEndCall.ended);
    }

    @Test
    public void inboxOpensItsProfileAndStoresResultCodes() throws Exception {
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, InboxActivity.newIntent(app)).setup().get();
        assertEquals(url("p/inbox.html"), loaded(inbox));
        assertEquals(View.VISIBLE, inbox.findViewById(ViewIds.button_close_advert).getVisibility());
        PreferencesHolder prefs = new PreferencesHolder(app);
        inbox.onActivityResult(1, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("lucy.me.PREF_KEY_FIRST_START", true));
        inbox.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("lucy.me.PREF_KEY_FIRST_START", false));
        inbox.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertTrue(ProfilePlugin.getProfilePrefs(app, "DMA Start").getBoolean("isDigitalAssistantActivated"));
    }

    @Test
    public void huaweiNotificationAndTransparentPages() {
        HuaweiIsraelActivity huawei = Robolectric.buildActivity(HuaweiIsraelActivity.class,
                new Intent(app, HuaweiIsraelActivity.class)).setup().get();
        assertEquals("http://api.service-host.example/assets/lucy/standard.html?profile=HUAWEI Israel", loaded(huawei));
        assertFalse(huawei.getSupportActionBar().isShowing());

        NotificationManager notifications = app.getNotificationManager();
        notifications.notify(1, new Notification.Builder(app, "org.fenberex.dialmyapp.app.ringer_channel").build());
        Robolectric.buildActivity(NotificationActivity.class, new Intent(app, NotificationActivity.class)).setup();
        assertNull(shadowOf(notifications).getNotification(1));

        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        new PreferencesHolder(app).putString(LaunchTransparentActivity.launchFromBackgroundFlag, "{\"attempts\":1}");
        LaunchTransparentActivity transparent = Robolectric.buildActivity(LaunchTransparentActivity.class).create().get();
        assertEquals("", new PreferencesHolder(app).getString(LaunchTransparentActivity.launchFromBackgroundFlag, ""));
        assertTrue(transparent.isFinishing());
    }
}
