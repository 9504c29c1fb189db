/*
 * Detects whether the system blocks the app from opening screens from the background, and sends
 * the user to the vendor permission editor. A check writes a JSON flag with a timestamp and
 * attempt count under LaunchTransparentActivity.launchFromBackgroundFlag, starts that activity,
 * and reads the flag after a fixed delay. The plain checks report whether the flag is still
 * present; the attempts check fires once the count reaches three. clearLaunchFromBackgroundFlag
 * removes the flag and resets the count. Other methods keep preference flags for a manual request
 * and for notification permission, open the editor, or post a notification that opens it.
 */
package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import app.config.res.values.DrawableResources;
import app.config.StringResources;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.LaunchTransparentActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class XiaomiUtils {
    /**
     * Set by queryXiaomiOtherPermissions after it opens the editor, read by
     * hasEverRequestedManually and removed by clearHasEverRequestedManually.
     */
    private final static String XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY = "XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY";


    /**
     * Compared in isLimitationDetected: a third stored attempt without a reset counts as a
     * detected limitation.
     */
    private static final long ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION = 3;

    private String TAG = "XiaomiUtils";

    /**
     * Delays in milliseconds before startChecking (2 s), startCheckingWithAttempts (3 s) and
     * startCheckingLong (4 s) read the flag back.
     */
    private static long CHECKING_TIME = 2 * 1000;
    private static long CHECKING_TIME_WITH_ATTEMPTS = 3 * 1000;
    private static long CHECKING_TIME_LONG = 4 * 1000;

    /**
     * Private so that callers go through newInstance and its device checks.
     */
    private XiaomiUtils() {
    }

    public static void clearHasEverRequestedManually(Context context) {

        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            preferencesHolder.remove(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY);
        } catch (Exception e) {
            BaseApplication.i("clearHasEverRequested: " + e.getLocalizedMessage());
        }
    }

    /**
     * Expects a non-null string; callers pass the stored value with an empty default. Empty input,
     * malformed JSON or a missing "attempts" field all give 0, while a body with attempts 2 gives
     * 2.
     */
    private int getCurrentAttemptsCount(String flagBody) {

        if (flagBody.isEmpty()) {
            return 0;
        }

        int oldCount = 0;

        try {
            JSONObject checkFlagBodyJsonObj = new JSONObject(flagBody);
            oldCount = checkFlagBodyJsonObj.optInt("attempts", 0);
        } catch (JSONException e) {
            log_i("getCurrentAttemptsCount " + e.getLocalizedMessage());
        }

        return oldCount;
    }

    public static boolean hasEverRequestedManually(Context context) {
        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            return preferencesHolder.getBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, false);
        } catch (Exception e) {
            BaseApplication.i("hasEverRequested: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Needs the manufacturer match and a resolvable autostart management activity in the security
     * center package; any exception during the lookup counts as not detected.
     */
    private static boolean isMiuiDetected(Context context) {
        try {
            if (isXiaomi()) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    BaseApplication.i("isMiuiDetected");
                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.i("isMiuiDetected: " + e.getLocalizedMessage());
        }
        BaseApplication.i("isMiui NOT Detected");
        return false;
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    private void log_i(String message) {
        BaseApplication.i(TAG + ": " + message);
    }

    /**
     * Returns null unless the manufacturer matches, the security center activity resolves and the
     * SDK is at least API 26, so callers must null-check before using any instance method.
     */
    public static XiaomiUtils newInstance(Context context) {
        if (isXiaomi() && isMiuiDetected(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new XiaomiUtils();
        } else {
            return null;
        }
    }

    /**
     * Builds the next flag value: current epoch milliseconds as a string under "time", and
     * currentCount plus one under "attempts". With currentCount 2 the body holds attempts 3.
     */
    private String prepareCheckFlagBody(int currentCount) {
        JSONObject body = new JSONObject();

        try {
            body.put("time", String.valueOf(new Date().getTime()));
            body.put("attempts", currentCount + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body.toString();
    }

    /**
     * Permission-editor action carrying this app's package as "extra_pkgname"; both callers
     * resolve it with PackageManager before use.
     */
    private Intent prepareLaunchIntent(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());

        return intent;
    }

    private static void saveEverRequestedFlag(Context context) {
        try {
            PreferencesHolder preferencesHolder = new PreferencesHolder(context);
            preferencesHolder.putBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, true);
        } catch (Exception e) {
            BaseApplication.i("saveEverRequestedFlag: " + e.getLocalizedMessage());
        }
    }

    /**
     * Read, increment and write all happen before the activity starts, so the flag is already
     * stored when LaunchTransparentActivity runs. FLAG_ACTIVITY_NEW_TASK lets the start work from
     * a non-Activity context. Each call adds one attempt, so repeated checks without
     * clearLaunchFromBackgroundFlag keep accumulating.
     */
    private void setPreLaunchPageFlag(Context context) {

        final PreferencesHolder preferencesHolder = new PreferencesHolder(context);

        final String allFlagsBody = preferencesHolder.getString(LaunchTransparentActivity.launchFromBackgroundFlag, "");
        final int currentCount = getCurrentAttemptsCount(allFlagsBody);
        String updatedBodyStr = prepareCheckFlagBody(currentCount);
        preferencesHolder.putString(LaunchTransparentActivity.launchFromBackgroundFlag, updatedBodyStr);

        log_i(LaunchTransparentActivity.launchFromBackgroundFlag + " was stored");

        final Intent intent = new Intent(context, LaunchTransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private final String KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION = "KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION";

    /**
     * Read by isAllowedDisplayRestrictionDetectedNotification with a false default, so the
     * notification stays disallowed until this has been called.
     */
    public void allowDisplayRestrictionDetectedNotification(Context context) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, true);
        log_i("allowDisplayRestrictionDetectedNotification");
    }

    public void clearLaunchFromBackgroundFlag(Context context) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.remove(LaunchTransparentActivity.launchFromBackgroundFlag);
        log_i(LaunchTransparentActivity.launchFromBackgroundFlag + " was cleared");
    }

    public void forbidDisplayRestrictionDetectedNotification(Context context) {
        log_i("forbidDisplayRestrictionDetectedNotification()");
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        preferencesHolder.putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);
    }

    /**
     * Any non-empty stored value counts as present, whatever its attempt count.
     */
    public boolean hasLaunchFromBackgroundFlag(Context context) {
        boolean hasOne;
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        hasOne = !preferencesHolder.getString(LaunchTransparentActivity.launchFromBackgroundFlag, "").isEmpty();
        log_i("hasLaunchFromBackgroundFlag -> " + hasOne);
        return hasOne;
    }

    public boolean isAllowedDisplayRestrictionDetectedNotification(Context context) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        boolean allowed = preferencesHolder.getBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);
        log_i("isAllowedDisplayRestrictionDetectedNotification == " + allowed + ", flavour == exampleClient");
        return allowed;
    }

    /**
     * Example: three setPreLaunchPageFlag calls with no clear in between leave attempts 3, which
     * meets the threshold and returns true. An absent or unreadable flag gives 0 and false.
     */
    public boolean isLimitationDetected(Context context) {
        final PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        final String allFlagsBody = preferencesHolder.getString(LaunchTransparentActivity.launchFromBackgroundFlag, "");
        final int attempts = getCurrentAttemptsCount(allFlagsBody);

        log_i("checkRunFromBgFlag -> attempts to run from bg == " + attempts);

        return attempts >= ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION;
    }

    /**
     * Opens the editor only if some activity resolves the intent. The manual-request flag is saved
     * only after startActivity returns; any exception is logged and leaves it unset.
     */
    public void queryXiaomiOtherPermissions(Context context, boolean shouldShowToast) {
        log_i("start queryXiaomiOtherPermissions");
        try {
            Intent intent = prepareLaunchIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int size = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
            if (size > 0) {
                if (shouldShowToast) {
                    Toast.makeText(context, StringResources.xiaomi_other_perms_toast, Toast.LENGTH_LONG).show();
                }
                context.startActivity(intent);
                saveEverRequestedFlag(context);
            }
        } catch (Exception e) {
            log_i("QueryXiaomiOtherPermissions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Fixed ID, so each new post replaces the previous restriction notification instead of
     * stacking.
     */
    public static int ID_XIAOMI_RESTRICTIONS_NOTIFICATION = 62;

    /**
     * Returns without posting in two cases: POST_NOTIFICATIONS is missing on API 33+, or the
     * permission-editor intent does not resolve. The tap target is that intent with NEW_TASK and
     * CLEAR_TASK.
     */
    public void showNotificationXiaomiRestriction(Context context, boolean addFullScreenIntent) {
        try {
            int currentApiVersion  = android.os.Build.VERSION.SDK_INT;
            if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
                final boolean isPermissionGranted = PermissionUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
                if (!isPermissionGranted) {
                    BaseApplication.i("showNotificationXiaomiRestriction error: POST_NOTIFICATION is not granted");
                    return;
                }
            }
            log_i(TAG + ": showNotificationXiaomiRestriction");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "org.fenberex.dialmyapp.app.start_page_from_background_channel");
            builder.setSmallIcon(DrawableResources.xiaomi_restriction_notification_small_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableResources.xiaomi_restriction_notification_large_icon));
            builder.setContentTitle(context.getString(StringResources.notification_backround_restriction_rationale_title));
            builder.setContentText(context.getString(StringResources.notification_backround_restriction_rationale));
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            builder.setVibrate(new long[0]);

            Intent intent = prepareLaunchIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int sizeQuery = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
            if (sizeQuery == 0) {
                log_i(TAG + ": NOT FOUND: miui.intent.action.APP_PERM_EDITOR");
                return;
            }

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, Utils.getPendingIntentFlag());

           // якщо є дозвіл - показуємо повноекранне сповіщення
            boolean canUseFullScreenIntent = true;
            // Below API 34 the full-screen path is allowed by default; from API 34
            // canUseFullScreenIntent decides, and a refusal falls back to a plain content intent.
            if (currentApiVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                canUseFullScreenIntent = notificationManager.canUseFullScreenIntent();
                log_i("canUseFullScreenIntent: " + canUseFullScreenIntent);
            }
            if (addFullScreenIntent && canUseFullScreenIntent) {                                                            // with full screen
                builder.setFullScreenIntent(resultPendingIntent, true);
            } else {                                                                                                        // else - simple notification on statusbar
                builder.setContentIntent(resultPendingIntent);
            }
            notificationManager.notify(ID_XIAOMI_RESTRICTIONS_NOTIFICATION, builder.build());
        } catch (Exception e) {
            log_i(TAG + ": showNotificationXiaomiRestriction: " + e.getLocalizedMessage());
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a Looper
     * thread such as the main thread. After 2 s the listener gets true if the flag is still
     * stored, which its parameter treats as a detected limitation.
     */
    public void startChecking(final Context context, final OnCheckPreLaunchFlagListener listener) {
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME);
    }

    /**
     * Same sequence as startChecking with a 4 s wait.
     */
    public void startCheckingLong(final Context context, final OnCheckPreLaunchFlagListener listener) {
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME_LONG);
    }

    /**
     * Only a positive result reaches the listener: with fewer than three stored attempts nothing
     * is called.
     */
    public void startCheckingWithAttempts(final Context context, final OnCheckRunFromBgListener listener) {
        log_i("Xiaomi restriction, with attempts: Start checking");
        setPreLaunchPageFlag(context);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    boolean limitationDetected = isLimitationDetected(context);
                    if (limitationDetected) {
                        listener.onLimitationDetected();
                    }
                }
            }
        }, CHECKING_TIME_WITH_ATTEMPTS);
    }

    public interface OnCheckPreLaunchFlagListener {
        void onResult(boolean isLimitationDetected);
    }

    public interface OnCheckRunFromBgListener {
        void onLimitationDetected();
    }
}
