package org.fenberex.dialmyapp.util;

import static org.fenberex.dialmyapp.AppUnderTest.serverFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.LaunchTransparentActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device helpers: vendor settings screens and the flags that remember them, emergency numbers,
 * vibration and reverse geocoding.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Application android = RuntimeEnvironment.getApplication();

    @Test
    public void opensVendorScreensOnceAndChecksBackgroundStarts() throws Exception {
        BaseApplication app = AppUnderTest.start();
        ComponentName battery = new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        AutoStartHelper.clearHasEverRequested(app);
        assertFalse(AutoStartHelper.isAutoStartDetected(app));
        shadowOf(android.getPackageManager()).addActivityIfNotPresent(battery);
        assertTrue(AutoStartHelper.isAutoStartDetected(app));
        assertTrue(AutoStartHelper.simpleRequestAutoStart(app, true, true));
        assertEquals(battery, shadowOf(android).getNextStartedActivity().getComponent());
        assertTrue(AutoStartHelper.hasEverRequested(app));
        assertFalse(AutoStartHelper.simpleRequestAutoStart(app, true, true));

        ShadowBuild.setManufacturer("Xiaomi");
        assertNull(XiaomiUtils.newInstance(app));
        shadowOf(android.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        XiaomiUtils xiaomi = XiaomiUtils.newInstance(app);
        List<Boolean> blocked = new ArrayList<>();
        xiaomi.startChecking(app, blocked::add);
        assertEquals(LaunchTransparentActivity.class.getName(), shadowOf(android).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[true]", blocked.toString()); // the activity never ran, so its flag stayed (it clears it: ProfilePagesTest)

        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.miui.securitycenter";
        editor.activityInfo.name = "PermissionEditor";
        shadowOf(android.getPackageManager()).addResolveInfoForIntent(new Intent("miui.intent.action.APP_PERM_EDITOR"), editor);
        xiaomi.queryXiaomiOtherPermissions(app, false);
        assertTrue(XiaomiUtils.hasEverRequestedManually(app));
    }

    @Test
    public void showsTheProtectedAppsPromptUntilTheUserOptsOut() {
        AppUnderTest.start();
        shadowOf(android.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23); // the prompt is for API 23 and lower
        try {
            UtilsHuawei.handleProtectedAppsAlert(activity, "Protected apps", "Keep calls working", "Open", "Don't show again");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            ((CheckBox) shadowOf(prompt).getView()).setChecked(true);
            prompt.dismiss();
            ShadowAlertDialog.reset();
            UtilsHuawei.handleProtectedAppsAlert(activity, "Protected apps", "Keep calls working", "Open", "Don't show again");
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static EmergencyNumber emergency(String number) {
        return new EmergencyNumber(number, "us", "", 0, Collections.emptyList(), 0, 0);
    }

    @Test
    public void recognisesTheDevicesEmergencyNumbers() {
        BaseApplication app = AppUnderTest.start();
        shadowOf(android).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager.setEmergencyNumberList(Map.of(0, List.of(emergency("112"), emergency("911"))));
        // A look with no SIM saves nothing, so the first look with one still asks the device.
        shadowOf(android.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(Set.of("112", "911"), EmergencyNumbersUtils.getEmergencyNumbers(app, true));
        shadowOf(android.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(Set.of("112", "911"), EmergencyNumbersUtils.getEmergencyNumbers(app, false));

        // Once collected with a SIM, the saved set is served; without a SIM the device is asked.
        ShadowTelephonyManager.setEmergencyNumberList(Map.of(0, List.of(emergency("999"))));
        assertEquals(Set.of("112", "911"), EmergencyNumbersUtils.getEmergencyNumbers(app, false));
        assertEquals(Set.of("999"), EmergencyNumbersUtils.getEmergencyNumbers(app, true));
    }

    @Test
    public void vibratesInShortPulses() {
        BaseApplication app = AppUnderTest.start();
        VibroUtils.turnOnVibro(2000, app);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVibrator vibrator = shadowOf(android.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void turnsAPositionIntoAnAddressThroughTheMapsHost() throws Exception {
        serverFile("places.json", "[{\"lat\":10.5,\"lng\":20.25,\"street_number\":\"12\",\"route\":\"Harbor Road\",\"locality\":\"Port Example\"}]");
        BaseApplication app = AppUnderTest.start();
        // The code fixes the maps host: it reaches the stand-in server as the JVM's https proxy. A
        // device whose numbers take a decimal comma still sends the position with dots.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Address address = GoogleAddressResolver.getFromLocationHttp(10.5001, 20.2501, Locale.US, app).get(0);
            assertEquals("12", address.getSubThoroughfare());
            assertEquals("Harbor Road", address.getThoroughfare());
            assertEquals("Port Example", address.getLocality());
        } finally {
            Locale.setDefault(device);
        }
        assertNull(GoogleAddressResolver.getFromLocationHttp(-10, -20, Locale.US, app)); // nothing near
        assertEquals("maps.googleapis.com", AppUnderTest.calls("/maps/api/geocode/json").get(0).header("Host"));
    }
}
