package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Checks and asks for the permissions that the app's manifest requests. Only permissions granted at
 * run time (dangerous ones, or ones the platform does not describe) are asked for; the others are
 * granted at install or through a settings screen.
 */
public class PermissionUtils {

    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions the package requests in its manifest; empty when they can't be read.
     */
    public static List<String> permissionsFromManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return new ArrayList<>(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            BaseApplication.logInfo("cannot read requested permissions: " + e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Asks the activity for every missing run-time permission of the manifest; the answer comes to
     * its onRequestPermissionsResult with requestCode. True when nothing was missing.
     */
    public static boolean checkAllPermissions(Activity activity, int requestCode) {
        String[] missing = missingPermissions(activity);
        if (missing.length == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    /**
     * As for an activity, through the plugin's Cordova host. When nothing is missing the plugin is
     * answered at once with empty results, so it is answered in every case.
     */
    public static boolean checkAllPermissions(CordovaPlugin plugin, int requestCode) {
        String[] missing = missingPermissions(plugin.cordova.getActivity());
        if (missing.length > 0) {
            plugin.cordova.requestPermissions(plugin, requestCode, missing);
            return false;
        }
        try {
            plugin.onRequestPermissionResult(requestCode, new String[0], new int[0]);
        } catch (JSONException e) {
            BaseApplication.logInfo("permission result failed: " + e.getMessage());
        }
        return true;
    }

    private static String[] missingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String permission : permissionsFromManifest(context)) {
            if (isRuntimePermission(pm, permission) && !checkPermissionGranted(context, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private static boolean isRuntimePermission(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
