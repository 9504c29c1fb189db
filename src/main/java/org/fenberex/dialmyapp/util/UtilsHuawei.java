/*
 * Offers a prompt that sends the user to the device vendor's protected-apps screen, and remembers
 * when to stop offering it. handleProtectedAppsAlert runs the gates: needToShowProtectedAppsAlert
 * checks the preinstall test, the SDK level and a stored flag, then isCallable confirms the
 * vendor's ProtectActivity resolves. Only then does showProtectedAppsAlert build the dialog.
 * Accepting launches that screen with a shell "am start" command; accepting or ticking the
 * checkbox sets the flag to false in the private "ProtectedApps" preferences file these methods
 * share.
 */
package org.fenberex.dialmyapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneUtils;

public class UtilsHuawei {

    private static final String[] huaweiModelsWithPreinstall = new String[]{
            "ALE-L02",
            "EVA-L09",
            "HUAWEI CRR-L09",
            "HUAWEI GRA-L09",
            "HUAWEI NXT-L09",
            "HUAWEI RIO-L02",
            "HUAWEI VNS-L22",
            "VIE-L09"
    };

    private static final List huaweiIsraelModelsList = Arrays.asList(huaweiModelsWithPreinstall);

    private static final String SHARED_PREFERENCE_PROTECTED_APPS = "ProtectedApps";
    private static final String SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE = "showProtectedAppsMessage";

    private static SharedPreferences getProtectedAppsSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_PROTECTED_APPS, Context.MODE_PRIVATE);
    }

    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection and returns
     * the serial as a decimal string, for example "0" for serial 0. A missing user service, a
     * reflection failure or a null serial leaves the empty string.
     */
    private static String getUserSerial(Context context) {
        //noinspection ResourceType
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "" ;

        String userSerial = "" ;
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[] {});
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);

            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerialNumber = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerialNumber != null) {
                userSerial = String.valueOf(userSerialNumber);
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {

        }
        return userSerial;

    }

    /**
     * The intent is only a probe: the dialog appears only when some activity resolves it, while
     * the actual launch goes through huaweiProtectedApps.
     */
    public static void handleProtectedAppsAlert(Context context, String title, String message, String positiveButtonText, String checkboxText){
        if (needToShowProtectedAppsAlert(context)) {

            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(context, intent)) {
                showProtectedAppsAlert(context, title, message, positiveButtonText, checkboxText);
            }
        }
    }

    /**
     * From API 17 the command gets "--user" plus the serial from getUserSerial, which may be empty
     * if that lookup failed. An IOException from exec is ignored, so the caller gets no signal
     * that the launch failed.
     */
    private static void huaweiProtectedApps(Context context) {
        String cmd = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user "
                        + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY; an empty list means the
     * target is absent.
     */
    private static boolean isCallable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * True only when the package name, the manufacturer and the country ISO from PhoneUtils all
     * match the fixed strings, each compared case-insensitively. Any Throwable, including a failed
     * PhoneUtils lookup, is logged and gives false.
     */
    public static boolean isHuaweiIsraelPreinstalled(Context context) {
        try {
            String packageName = context.getPackageName();
            PhoneUtils phoneUtils = InjectingRef.getManager(context).get(PhoneUtils.class);
            String manufacturer = Build.MANUFACTURER;

            if ("lucy.me".equalsIgnoreCase(packageName) && "HUAWEI".equalsIgnoreCase(manufacturer)
                    && "IL".equalsIgnoreCase(phoneUtils.getCountryIso())) {
                return true;
            }
        } catch (Throwable ex){
            BaseApplication.i("exception in figuring whether huawei preinstalled" + ex);
        }
        return false;
    }

    /**
     * Offered only when the preinstall test is false and the SDK is at most API 23; the flag
     * defaults to true, so a fresh install shows the alert until a skip is written.
     */
    private static boolean needToShowProtectedAppsAlert(Context context) {
        if (!isHuaweiIsraelPreinstalled(context) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            SharedPreferences sharedPreferences = getProtectedAppsSharedPreferences(context);
            return sharedPreferences.getBoolean(SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE, true);
        }
        return false;
    }

    /**
     * Ticking the checkbox stores the skip at once, even if the user then cancels, and unticking
     * does not restore it. Cancel alone stores nothing, so the alert returns on the next call.
     */
    private static void showProtectedAppsAlert(final Context context, String title, String message, String positiveButtonText, String checkboxText) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkboxText);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    skipProtectedAppsAlertFromNowOn(context);
                }
            }
        });

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(checkBox)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        huaweiProtectedApps(context);
                        skipProtectedAppsAlertFromNowOn(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so the
     * next needToShowProtectedAppsAlert already reads false.
     */
    private static void skipProtectedAppsAlertFromNowOn(Context context) {
        SharedPreferences.Editor editor = getProtectedAppsSharedPreferences(context).edit();
        editor.putBoolean(SHARED_PREFERENCE_SHOW_PROTECTED_APPS_MESSAGE, false);
        editor.apply();
    }
}
