/*
 * Logs the results of a Wi-Fi scan when the matching broadcast arrives: onReceive asks the
 * WifiManager for its current results and logs one formatted line per access point.
 */
package org.fenberex.dialmyapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;

public class WifiScanReceiver extends BroadcastReceiver {
    public String formatScanResult(ScanResult scanResult){
        StringBuilder builder = new StringBuilder("");
        builder.append("SSID: ")
                .append(null == scanResult.SSID ? "<none>" : scanResult.SSID)
                .append(", BSSID: ")
                .append(null == scanResult.BSSID ? "<none>" : scanResult.BSSID)
                .append(", capabilities: ")
                .append(null == scanResult.capabilities ? "<none>" : scanResult.capabilities)
        .append(", level: ")
        .append(scanResult.level)
        .append(", frequency: ")
        .append(scanResult.frequency);

        return builder.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScanResult> scanResults = ContextWrapperEx.getWifiManager(context).getScanResults();

        for (ScanResult scanResult : scanResults) {
            BaseApplication.i(formatScanResult(scanResult));
        }
    }
}
