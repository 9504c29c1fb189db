package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Intercommunication between the apps that embed the library, and its works by tag. */
@RunWith(RobolectricTestRunner.class)
public class PhoneUpdateReceiverTest {
    private static final ComponentName OTHER = new ComponentName("com.other.dialer", "com.other.dialer.PhoneUpdateReceiver");

    /** Installs another app that has the intercommunication receiver. */
    private static void installOtherApp(BaseApplication app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER.getPackageName();
        packages.installPackage(info);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = OTHER.getPackageName();
        receiver.name = OTHER.getClassName();
        packages.addOrUpdateReceiver(receiver);
        packages.addIntentFilterForReceiver(OTHER, new IntentFilter(PhoneUpdateReceiver.intercommunicationAction));
    }

    @Test
    public void intercommunicationEventsAndTheWorkHelpersByTag() {
        BaseApplication app = AppUnderTest.start();
        installOtherApp(app);
        assertTrue(IntercommunicationHelper.isEnabled(app, app.getPreferences()));

        // another app intercepted a call: pushes are ignored for a while
        assertFalse(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(app));
        app.sendBroadcast(new Intent(PhoneUpdateReceiver.intercommunicationAction)
                .putExtra("event", "intercept").putExtra("sender", OTHER.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(app));

        // this app intercepted one: its work (1 s later) tells the other app, with the number
        WakeUpServiceJob.scheduleOneTimeWork("IntercommunicationWorkHelper_" + System.currentTimeMillis(), 1000,
                10_000, IntercommunicationHelper.getWorkExtras("+5511977776666"), app);
        AppUnderTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> OTHER.equals(intent.getComponent())
                        && "+5511977776666".equals(intent.getStringExtra("phone_number"))));
        // (PushSubscribeWorkHelper's work by tag: FcmHandlerTest)
    }
}
