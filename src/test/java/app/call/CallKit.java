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

import java.time.Duration;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The app started on a phone with a US SIM, the call permissions and overlays granted, and call
 * broadcasts sent through the manifest's AppReceiver.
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
     * moves on with real time, for the call receivers' delayed messages.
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
