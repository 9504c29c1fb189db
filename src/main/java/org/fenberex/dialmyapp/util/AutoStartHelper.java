/*
 * Opens vendor-specific system settings activities for the app, and does so at most once until a
 * stored flag is cleared. getPowerManagerIntents builds candidate component intents, partly chosen
 * by Build.MANUFACTURER and SDK level, and getAvailableIntents keeps those the package manager can
 * resolve. The request methods then launch either all of them or only the first one for a result.
 * A PROTECTED boolean in a lazily opened, statically shared preferences file records that a
 * request was made; each request method checks it through hasEverRequested before launching and
 * sets it afterwards. hasEverRequested may also run a reflective app-op check and report the
 * outcome to analytics.
 */
package org.fenberex.dialmyapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.config.StringResources;

import org.apache.cordova.CordovaPlugin;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;

public class AutoStartHelper {
    private static final String TAG = "AutoStartHelper";
    private static final String PROTECTED = "PROTECTED";
    private static final String MANUFACTURER = "MANUFACTURER";
    private static final String CHECK_AUTOSTART_ENABLED = "DMA_CHECK_AUTOSTART_ENABLED";
    private static final String CHECKING_ENABLED_COUNT = "CHECKING_ENABLED_COUNT";
    /**
     * Opened lazily by whichever public method runs first and reused afterwards; all reads and
     * writes of PROTECTED and CHECKING_ENABLED_COUNT go through this one file named MANUFACTURER.
     */
    private static SharedPreferences sharedPreferences;

    public static void clearHasEverRequested(final Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }

            // Removing the flag lets the next request method launch a settings screen again, since
            // they all stop while hasEverRequested returns true.
            sharedPreferences.edit().remove(PROTECTED).apply();
        } catch (Exception e) {

            Log.i(TAG, "clearHasEverRequested: " + e.getLocalizedMessage());
        }
    }

    private static ArrayList<Intent> getAvailableIntents(final Context context) {
        final ArrayList<Intent> availableIntents = new ArrayList<>();
        List<Intent> powerManagerIntents = getPowerManagerIntents(context);

        // Candidate order is kept, so the get(0) in requestAutoStartWithOnResult picks the
        // earliest resolvable entry; intents no installed activity handles are dropped, leaving an
        // empty list on devices without any of these screens.
        for (final Intent intent : powerManagerIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                availableIntents.add(intent);

                BaseApplication.logInfo("AutoStartHelper: found resolved intent -> " + intent.toString());
            }
        }

        return availableIntents;
    }

    private static List<Intent> getPowerManagerIntents(Context context) {
        // Five candidates are added for every device, then at most one manufacturer branch adds
        // more; names are compared case-insensitively with Build.MANUFACTURER.
        final List<Intent> intents = new ArrayList<>();

        intents.add(new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));

        intents.add(new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));

        intents.add(new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")));

        //samsung
        intents.add(new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));


        Intent htc = new Intent().setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"));
        intents.add(htc);

        String manufacturer = Build.MANUFACTURER;
        if ("Honor".equalsIgnoreCase(manufacturer)) {
            intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
        } else if ("Huawei".equalsIgnoreCase(manufacturer)) {
            // Below N this adds the process-protect screen and above N the startup list screen; on
            // exactly N neither condition holds, so this branch adds nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            }
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {


            intents.add(new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            intents.add(new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity")));

        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            // Vivo
            intents.add(new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
        } else if ("asus".equalsIgnoreCase(manufacturer)) {
            // asus
            intents.add(new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")).setData(Uri.parse("mobilemanager://function/entry/AutoStart")));
        }

        return intents;
    }

    /**
     * On some devices, we can not be sure is auto start request has been
     * made - we can not get auto start status from system settings.
     *
     * @return true, if auto start request has been made at least once,
     * false - otherwise.
     */
    public static boolean hasEverRequested(final Context context) {
        boolean isProtected = false;

        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }

            // False when the key was never written or after clearHasEverRequested.
            isProtected = sharedPreferences.getBoolean(PROTECTED, false);
        } catch (final Exception e) {
            Log.i(TAG, "hasEverRequested: " + e.getLocalizedMessage());
        }

        // on MIUI, when enabled in preferences, report the autostart permission state
        try {
            final BaseApplication application = InjectingRef.getApplicationInstance(context);

            if (application == null) {
                BaseApplication.logInfo("hasEverRequested: application == null");
                return isProtected;
            }

            // Read from the application's own preferences, not from the MANUFACTURER file.
            final boolean isSetEnabledFromAdmin = application.getPreferences().getBoolean(CHECK_AUTOSTART_ENABLED, false);
            final boolean isOnMiui = isOnMiui();
            final int checkingCount = sharedPreferences.getInt(CHECKING_ENABLED_COUNT, 0);

            // Runs the check at most twice per preferences file: with count 0 the first call
            // checks and sets count to 1; after that only a call where PROTECTED is already true
            // checks again, setting count to 2, and no later call qualifies. Both cases also need
            // the vendor property and the admin flag.
            if ((isOnMiui && isSetEnabledFromAdmin && checkingCount == 0)
                    || (isOnMiui && isSetEnabledFromAdmin && checkingCount == 1 && isProtected)) {
                // Copied into a final local so the anonymous callback can capture it.
                final boolean finalIsProtected = isProtected;

                // The callback runs synchronously inside isAutoStartEnabled, so both analytics
                // events are sent before the counter below is incremented.
                isAutoStartEnabled(context, new AutoStartCallback() {
                    @Override
                    public void onError(Exception e) {
                        sendAnalytics(context, "error", "isAutoStartEnabled", "result%3A" + e.getClass().getName());
                        sendAnalytics(context, "result", "hasEverRequested", "result%3A" + finalIsProtected);
                    }

                    @Override
                    public void onSuccess(boolean enabled) {
                        sendAnalytics(context, "success", "isAutoStartEnabled", "result%3A" + enabled);
                        sendAnalytics(context, "result", "hasEverRequested", "result%3A" + finalIsProtected);
                    }
                });

                sharedPreferences.edit().putInt(CHECKING_ENABLED_COUNT, checkingCount + 1).apply();
            }
        } catch (final Exception e) {
            BaseApplication.logInfo("hasEverRequested: " + e.getLocalizedMessage());
        }

        // The analytics path never changes the returned value; an exception there is only logged.
        return isProtected;
    }

    /**
     * Tries to detect auto start permission set on device.
     * This gives no guarantees on all devices, as no common way
     * exists.
     *
     * @return true, if list of possible Intents to start called
     * and it's size > 0, false - otherwise.
     */
    public static boolean isAutoStartDetected(final Context context) {
        // Builds and resolves the candidates afresh on every call; nothing is cached.
        return getAvailableIntents(context).size() > 0;
    }

    /**
     * Calls the hidden checkOpNoThrow through reflection with a fixed op code plus the app's own
     * uid and package; any failure, from a missing method to an unexpected return type, reaches
     * onError.
     */
    private static void isAutoStartEnabled(final Context context, final AutoStartCallback autoStartCallback) {
        try {
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final Method method = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            method.setAccessible(true);
            final int invokeResult = (int) method.invoke(appOps, 10008, android.os.Process.myUid(), context.getPackageName());

            // Any mode other than MODE_ALLOWED, such as ignored or default, is reported as false.
            autoStartCallback.onSuccess(invokeResult == AppOpsManager.MODE_ALLOWED);
        } catch (final Exception e) {
            BaseApplication.logInfo("isAutoStartEnabled: " + e.getLocalizedMessage());
            autoStartCallback.onError(e);
        }
    }

    /**
     * Same manufacturer and SDK test that adds the startup list candidate in
     * getPowerManagerIntents, so it is true whenever that candidate is added.
     */
    public static boolean isHuaweiAboveN() {
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
    }

    @SuppressLint("PrivateApi")
    private static boolean isOnMiui() {
        boolean result = false;

        try {
            // SystemProperties is hidden, so it is loaded reflectively; get is static, so the
            // receiver passed to invoke is ignored. Any reflection failure leaves result false.
            final Class<?> propertyClazz = Class.forName("android.os.SystemProperties");
            final Method method = propertyClazz.getMethod("get", String.class);
            // TextUtils.isEmpty treats null and an empty string alike, so an unset property gives
            // false.
            result = !TextUtils.isEmpty((String) method.invoke(propertyClazz, "ro.miui.ui.version.code"));
        } catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            BaseApplication.logInfo("isOnMiui: " + e.getLocalizedMessage());
        }

        return result;
    }

    public static boolean requestAutoStartWithOnResult(Activity activity, final int request_code_auto_start) {
        // Shows the guidance toast by default.
        return requestAutoStartWithOnResult(activity, request_code_auto_start, true);
    }

    public static void saveEverRequestedFlag(final Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
            }

            // apply writes to disk in the background, but the in-memory value is visible to
            // hasEverRequested at once.
            sharedPreferences.edit().putBoolean(PROTECTED, true).apply();
        } catch (final Exception e) {
            BaseApplication.logInfo("saveEverRequestedFlag: " + e.getLocalizedMessage());
        }
    }

    private static void checkForToasts(Context context, Intent intent) {
        try {

            // Lowercasing both sides finds the startup list component anywhere in the intent's
            // string form. The second case depends only on the manufacturer, so its toast shows
            // for every intent launched on that device.
            if (intent.toString().toLowerCase().contains("StartupNormalAppListActivity".toLowerCase())) {
                Toast.makeText(context, StringResources.huawei_switch_off_manage_auto, Toast.LENGTH_LONG).show();
            } else if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                Toast.makeText(context, StringResources.oppo_switch_on_autolaunch_manually, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            // Toast failures are logged and swallowed so the launch that follows still happens.
            BaseApplication.logInfo("AutoStartHelper: "+e.getLocalizedMessage());
        }
    }

    private static void sendAnalytics(Context context, String eventAction, String methodName, String param) {
        // The param is wrapped as &cd101=<param>&, and TAG is passed as the first string argument
        // after the application.
        GAManager.sendEventDetailed(InjectingRef.getApplicationInstance(context),
                TAG, eventAction, methodName, null, "&cd101=" + param + "&");
    }

    public static boolean simpleRequestAutoStart(final Context context) {
        // Shows toasts but adds no FLAG_ACTIVITY_NEW_TASK, so the context must be an Activity;
        // Android rejects startActivity from other contexts without that flag.
        return simpleRequestAutoStart(context, true, false);
    }

    public static boolean requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode) {
        // Shows the guidance toast by default.
        return requestAutoStartWithOnResult(plugin, requestCode, true);
    }

    //starts every resolved intent, optionally as a new task
    public static boolean simpleRequestAutoStart(final Context context, final boolean detectAndToast, boolean flagNewTask) {
        try {
            // The candidate list is built here and again in the loop; the second build yields
            // fresh Intent objects, so flags set below don't carry over to later calls.
            if (getAvailableIntents(context).size() > 0) {

                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(MANUFACTURER, Context.MODE_PRIVATE);
                }

                // hasEverRequested may also trigger the app-op check and analytics as a side
                // effect.
                if (!hasEverRequested(context)) {
                    for (Intent intent : getAvailableIntents(context)) {
                        if (detectAndToast) {
                            checkForToasts(context,intent);
                        }
                        if (flagNewTask) {
                            // setFlags replaces any existing flags, and the candidates are built
                            // without flags.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // If one launch throws, the earlier screens are already open, the flag is
                        // not saved and false is returned, so the next call tries again.
                        context.startActivity(intent);
                    }
                    saveEverRequestedFlag(context);

                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
            Log.d(TAG, e.getLocalizedMessage());
        }

        return false;
    }

    //starts the first resolved intent for result
    public static boolean requestAutoStartWithOnResult(Activity context, int requestCode, boolean toastOnResolved) {

        // Only the first resolvable candidate is started; the result arrives in the activity's
        // onActivityResult with requestCode.
        try {
            if (getAvailableIntents(context).size() > 0) {
                if (!hasEverRequested(context)) {
                    Intent intent = getAvailableIntents(context).get(0);

                    if (intent != null) {
                        if (toastOnResolved) {
                            checkForToasts(context,intent);

                        }
                        context.startActivityForResult(intent, requestCode);
                        // Saved only after startActivityForResult returns, so a throwing launch
                        // leaves requests enabled.
                        saveEverRequestedFlag(context);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
        }
        return  false;

    }
    //starts the first resolved intent for result through the plugin
    public static boolean requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode, boolean toastOnResolved) {

        try {
            if (getAvailableIntents(plugin.cordova.getActivity()).size() > 0) {
                if (!hasEverRequested(plugin.cordova.getActivity())) {
                    Intent intent = getAvailableIntents(plugin.cordova.getActivity()).get(0);

                    if (intent != null) {
                        if (toastOnResolved) {
                            checkForToasts(plugin.cordova.getActivity(),intent);

                        }
                        // Going through cordova rather than the activity routes the result back to
                        // this plugin's onActivityResult.
                        plugin.cordova.startActivityForResult(plugin,intent, requestCode);
                        saveEverRequestedFlag(plugin.cordova.getActivity());
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            BaseApplication.logInfo("simpleRequestAutoStart: " + e.getLocalizedMessage());
        }
        return  false;

    }

    /**
     * Result of the autostart permission check.
     */
    public interface AutoStartCallback {
        /**
         * Called from isAutoStartEnabled when the reflective lookup or invocation throws.
         */
        void onError(Exception e);

        /**
         * enabled is true only for MODE_ALLOWED.
         */
        void onSuccess(boolean enabled);
    }
}
