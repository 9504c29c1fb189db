package org.fenberex.dialmyapp.receivers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Collections;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** WifiScanReceiver logs the scan results. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanReceiverTest {
    @Test
    public void scanResultsAreLogged() {
        BaseApplication app = AppUnderTest.start();
        ScanResult result = new ScanResult();
        result.SSID = "CafeNet";
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = "[WPA2-PSK-CCMP]";
        result.level = -40;
        result.frequency = 2412;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(
                "SSID: CafeNet, BSSID: 00:11:22:33:44:55, capabilities: [WPA2-PSK-CCMP], level: -40, frequency: 2412")));
    }
}
