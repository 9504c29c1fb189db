package app.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The app started on a phone with a US SIM, the call permissions and overlays granted, and call
 * broadcasts sent through the manifest's AppReceiver; company profiles are seeded through the
 * app's own ProfileStore and BloomerManager.
 */
public final class CallKit {
    private CallKit() {
    }

    /** Counts the calls the app ends; Robolectric's TelecomManager records none. */
    @Implements(TelecomManager.class)
    public static class ShadowEndCall extends ShadowTelecomManager {
        public static int ended;

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    public static BaseApplication start() {
        BaseApplication app = AppUnderTest.start();
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(telephony()).setSimCountryIso("us");
        shadowOf(telephony()).setSimOperatorName("Acme Mobile");
        OutgoingCallReceiver.callHandled = false;
        ShadowEndCall.ended = 0;
        return app;
    }

    public static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Stores the profiles as an address-book update does and loads a bloom filter that holds their
     * phones.
     */
    public static void seedProfiles(BaseApplication app, String... profilesJson) throws Exception {
        JSONArray profiles = new JSONArray();
        BloomFilter<String> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 100);
        for (String json : profilesJson) {
            JSONObject profile = new JSONObject(json);
            profiles.put(profile);
            JSONArray phones = profile.optJSONArray("phones");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                filter.put(phones.getJSONObject(i).getString("phone"));
            }
        }
        CompanyProfileManager manager = app.get(CompanyProfileManager.class);
        manager.profileStore.loadFromString(new JSONObject().put("profiles", profiles).toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(filter);
            out.writeLong(Long.MAX_VALUE);
            out.writeInt(0);
        }
        manager.bloomerManager.loadFilter(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** A PHONE_STATE broadcast, the telephony shadow in the same state. */
    public static void phoneState(int callState, String state, String number) {
        shadowOf(telephony()).setCallState(callState, number);
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** A NEW_OUTGOING_CALL broadcast while the phone is off hook. */
    public static void dial(String number) {
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The next activity the app starts, awaited (workers start some) while the main looper's clock
     * moves on with real time, as WorkManager's delays follow both.
     */
    public static Intent awaitStarted() {
        AppUnderTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        return nextStarted();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
