package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.nio.file.Files;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** PhonePlugin: the device's phone as a page sees and drives it. */
@RunWith(RobolectricTestRunner.class)
public class PhonePluginTest {

    /** Subscribe gives the state and the phone's info, then each change; getPhoneInfo answers device, network, SIM and me. */
    @Test
    public void subscribeSendsStateInfoAndChanges() throws Exception {
        BaseApplication app = AppUnderTest.start();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("mx");
        shadowOf(telephony).setNetworkOperatorName("Telcel");
        shadowOf(telephony).setSimOperator("334020");
        Page page = Page.open();
        String subscription = page.exec("PhonePlugin", "subscribe");
        JSONObject first = page.okJson(subscription);
        assertEquals("mx", first.getJSONObject("info").getJSONObject("network").getString("countryISO"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550005");
        AppUnderTest.await(() -> page.replies(subscription).size() == 2);
        String[] change = page.replies(subscription).get(1);
        assertEquals("1", change[2]);
        assertEquals(TelephonyManager.CALL_STATE_RINGING, new JSONObject(change[3]).getInt("callState"));

        JSONObject info = page.okJson(page.exec("PhonePlugin", "getPhoneInfo"));
        assertEquals(app.getDmaDeviceId(), info.getJSONObject("device").getString("id"));
        assertEquals("Telcel", info.getJSONObject("network").getString("operatorName"));
        assertEquals("334020", info.getJSONObject("sim").getString("operator"));
        assertTrue(info.has("me"));
    }

    /** Calls, permissions (answered after other actions), sounds (after one that failed, one in place of another, on the earpiece until stopped), interceptors, tokens and SIMs. */
    @Test
    public void drivesCallsPermissionsSoundsTokensAndSims() throws Exception {
        BaseApplication app = AppUnderTest.start();
        Page page = Page.open();
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        telecom.addNewIncomingCall(new PhoneAccountHandle(new ComponentName(app, "Sim"), "1"), new Bundle());
        page.ok(page.exec("PhonePlugin", "answerCall"));
        assertFalse(shadowOf(telecom).isRinging());
        page.ok(page.exec("PhonePlugin", "callNumber", "+15550006"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B15550006", dial.getDataString());

        String asked = page.exec("PhonePlugin", "getPermissions", new JSONArray().put(Manifest.permission.CAMERA));
        assertEquals("sfalse", page.ok(page.exec("PhonePlugin", "hasPermission", Manifest.permission.CAMERA)));
        page.activity.onRequestPermissionsResult(1121, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("sNOK", page.reply(asked)[3]);

        PhonePlugin plugin = (PhonePlugin) page.activity.webView.getPluginManager().getPlugin("PhonePlugin");
        String sound = "https://cdn.service-host.example/ring.mp3";
        Files.write(plugin.prefetchManager.getCacheFile(sound).toPath(), new byte[]{1});
        page.ok(page.exec("PhonePlugin", "playSound", sound, false)); // a sound the player can't read
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.ok(page.exec("PhonePlugin", "playSound", sound, false));
        assertTrue(plugin.mediaPlayer.isPlaying());
        MediaPlayer first = plugin.mediaPlayer;
        AudioManager audio = app.getSystemService(AudioManager.class);
        page.ok(page.exec("PhonePlugin", "playSound", sound, true, true));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        page.ok(page.exec("PhonePlugin", "stopSound"));
        assertFalse(plugin.mediaPlayer.isPlaying());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        page.ok(page.exec("PhonePlugin", "setCustomInterceptors", new JSONArray().put(new JSONObject().put("phoneNumber", "*111")
                .put("intent", new Intent("com.example.CALL").toUri(1) + ":+15550007"))));
        assertTrue(app.getSharedPreferences("AbstractCallReceiverPreferences", 0).getString("INTERCEPTORS_MAP", "").contains("*111"));

        long validity = System.currentTimeMillis() + 60_000;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DMA_authToken", "tok").putLong("DMA_authTokenValidity", validity).commit();
        assertEquals("stok", page.ok(page.exec("PhonePlugin", "getAuthToken")));
        assertEquals("sfalse", page.ok(page.exec("PhonePlugin", "isAuthTokenExpired")));

        for (String id : new String[]{"1", "2"}) {
            telecom.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(new ComponentName(app, "Sim"), id), "SIM " + id)
                    .setIsEnabled(true).build());
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Telcel").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("AT&T").buildSubscriptionInfo());
        assertEquals("strue", page.ok(page.exec("PhonePlugin", "isMultipleSIMActive")));
        JSONObject sims = page.okJson(page.exec("PhonePlugin", "getMultipleSIMActive"));
        assertEquals(2, sims.getJSONArray("SIMs").getJSONObject(1).getInt("simSlotIndex"));
    }
}
