package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Reads the cell the device is registered on.
 */
public class MobileNetworkUtils {

    /**
     * Returns the id of the registered cell, or -1 when none is known or location access is not
     * granted.
     */
    public static int getCellId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cells = telephonyManager != null ? telephonyManager.getAllCellInfo() : null;
            if (cells != null) {
                for (CellInfo cell : cells) {
                    if (!cell.isRegistered()) {
                        continue;
                    }
                    if (cell instanceof CellInfoGsm) {
                        return ((CellInfoGsm) cell).getCellIdentity().getCid();
                    } else if (cell instanceof CellInfoLte) {
                        return ((CellInfoLte) cell).getCellIdentity().getCi();
                    } else if (cell instanceof CellInfoWcdma) {
                        return ((CellInfoWcdma) cell).getCellIdentity().getCid();
                    } else if (cell instanceof CellInfoCdma) {
                        return ((CellInfoCdma) cell).getCellIdentity().getBasestationId();
                    }
                }
            }
        } catch (SecurityException e) {
            BaseApplication.logInfo("getCellId: location permission is not granted");
        }
        return -1;
    }
}
