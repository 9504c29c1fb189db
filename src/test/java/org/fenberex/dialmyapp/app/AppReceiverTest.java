package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Set;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.api.DMAController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * AppReceiver hands PHONE_STATE to the call receivers, inline or through its worker, and
 * the discovery broadcasts to DiscoveryManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReceiverTest {
    private static Intent offHook() {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+5511999990000");
    }

    @Test
    public void phoneStateReachesCallReceiversInlineAndThroughWorkUnlessStopped() throws Exception {
        BaseApplication app = AppUnderTest.start();
        // FinishCallReceiver keeps the time a call went off hook
        SharedPreferences calls = app.getSharedPreferences("AbstractCallReceiverPreferences", 0);

        DMAController.stopDMA(app);
        app.sendBroadcast(offHook());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, calls.getLong("dma_lastOffHookKey", 0L));

        DMAController.resumeDMA(app);
        app.sendBroadcast(offHook());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.getLong("dma_lastOffHookKey", 0L) > 0);

        calls.edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dma_use_job_for_receiver", true).commit();
        app.sendBroadcast(offHook());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, calls.getLong("dma_lastOffHookKey", 0L));
        AppUnderTest.await(() -> calls.getLong("dma_lastOffHookKey", 0L) > 0);
        // the broadcast without extras is handed on too
        WorkManager work = WorkManager.getInstance(app);
        AppUnderTest.await(() -> {
            try {
                List<WorkInfo> done = work.getWorkInfosByTag(DialMyAppIntentWorker.class.getName()).get();
                return done.size() == 2 && done.stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static long configureRuns() {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("@" + DiscoveryManager.class.getName() + " configure")).count();
    }

    @Test
    public void discoveryAnswersOtherPackagesAndHandsOnReplacementAndReInit() {
        BaseApplication app = AppUnderTest.start();
        // the start introduces the app to the other packages
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent ->
                "org.fenberex.dialmyapp.DISCOVERY".equals(sent.getAction())
                        && app.getPackageName().equals(sent.getBundleExtra("package").getString("package"))));
        Bundle other = new Bundle();
        other.putString("package", "com.other.dialer");
        other.putInt("auto-version", 3);
        Bundle[] answer = new Bundle[1];
        app.sendOrderedBroadcast(new Intent("org.fenberex.dialmyapp.DISCOVERY").putExtra("package", other), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultExtras(true).getBundle(app.getPackageName());
                    }
                }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), answer[0].getString("package"));
        // the capabilities that the discoverable subsystems fill in
        assertTrue(answer[0].containsKey("onAir"));

        AppUnderTest.Finished finished = new AppUnderTest.Finished();
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            AppUnderTest.await(() -> finished.names.containsAll(Set.of("GAManager", "BloomerManager")));
        } finally {
            finished.unregister();
        }

        long configured = configureRuns();
        app.sendBroadcast(new Intent("org.fenberex.dialmyapp.VERSION_RE_INIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(configured + 1, configureRuns());

        // a removed package's name reaches it through the receiver's work too
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dma_use_job_for_receiver", true).commit();
        new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.dialer")));
        AppUnderTest.await(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("@DiscoveryManager packageNameRemoved: com.other.dialer")));
    }
}
