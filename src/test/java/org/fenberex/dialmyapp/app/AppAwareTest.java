package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import app.config.ViewIds;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.services.WakeupService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app-aware activity and on-air state, and the app-aware services. */
@RunWith(RobolectricTestRunner.class)
public class AppAwareTest {
    @Test
    public void aboutDialogShowsTheVersionAndOnAirTellsItsListeners() {
        BaseApplication app = AppUnderTest.start();
        AppAwareActivity activity = Robolectric.buildActivity(AppAwareActivity.class).setup().get();
        OnAirManager onAir = app.get(OnAirManager.class);
        // an activity that attaches marks the app on air
        assertTrue(onAir.isOnAir());

        DiscoveryManager discovery = app.get(DiscoveryManager.class);
        AppUnderTest.await(() -> discovery.packageInfo != null);
        activity.showAlert(null, null);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String version = ((TextView) about.findViewById(ViewIds.version)).getText().toString();
        assertTrue(version, version.contains("1.0 (build: 1)"));

        AtomicInteger told = new AtomicInteger();
        onAir.onAirListeners.add(told::incrementAndGet);
        onAir.setOnAir(true);
        assertEquals(0, told.get());
        onAir.setOnAir(false);
        assertEquals(1, told.get());
        assertFalse(app.getPreferences().getBoolean("onAir", true));
        onAir.setOnAir(true);
        assertEquals(1, told.get());
    }

    @Test
    public void wakeupServiceHandlesTheAlarmsCommandOnItsActor() {
        BaseApplication app = AppUnderTest.start();
        int reports = AppUnderTest.calls("/phone.userdata").size();
        Bundle extras = new Bundle();
        extras.putBoolean("force", true);
        app.scheduleWakeup("UserDataManager", System.currentTimeMillis() + 60_000, extras);
        Intent command = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();

        ServiceController<WakeupService> service = Robolectric.buildService(WakeupService.class, command).create()
                .startCommand(0, 1);
        AppUnderTest.await(() -> AppUnderTest.calls("/phone.userdata").size() == reports + 1);
        AppUnderTest.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
