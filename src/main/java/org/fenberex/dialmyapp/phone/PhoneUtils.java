package org.fenberex.dialmyapp.phone;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;

import androidx.core.content.ContextCompat;

import com.google.common.collect.ImmutableSet;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.company.profiles.CompanyProfile;
import app.userdata.DeviceIdentity;
import sdk.core.common.res.IconResources;
import app.config.SoundResources;
import app.config.StringResources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.VibroUtils;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public final class PhoneUtils extends Subsystem {

    public volatile static long lastCheckTime = 0l;
    public final PhoneNumberUtil helper = PhoneNumberUtil.getInstance();
    public static final Set<String> dialerPackages =
            ImmutableSet.of("com.android.phone", "com.android.incallui", "com.google.android.googlequicksearchbox");
    public final Set<String> dialerAppNames = new HashSet<>();

    public Object cachedTelephonyManager = null;

    public static String[] toStringArray(JSONArray ja) {
        if (ja == null) {
            return null;
        }
        final int length = ja.length();
        String[] ret = new String[length];
        for (int i = 0; i < length; i++) {
            ret[i] = ja.optString(i);
        }
        return ret;
    }


    public PhoneUtils(Context app) {
        super(app, "PhoneUtils");
        initDialerPackages();
    }

    public static boolean requestNotificationAccess(PhoneManager phoneManager, final Context context, final boolean showDialog, String title, String message, String okbutton) {
        try {

            if (phoneManager.isCallInProgress()) {
                return false;
            }

            final String notificationListenerString = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");

            if (!notificationListenerString.contains(context.getPackageName())) {
                if (showDialog) {
                    if (title == null) {
                        title = context.getResources().getString(StringResources.dma_notif_permission_title);
                    }
                    if (message == null) {
                        message = context.getResources().getString(StringResources.dma_notif_permission_message);
                    }
                    if (okbutton == null) {
                        okbutton = context.getResources().getString(StringResources.dma_notif_permission_button);
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, okbutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openNotificationListenerSettings(context);
                        }
                    });
                    alertDialog.show();

                } else {
                    openNotificationListenerSettings(context);
                }
                return true;
            }
        } catch (Throwable e) {
            BaseApplication.logError("Exception:" + e);
            return true;
        }
        return false;
    }

    public static void openNotificationListenerSettings(final Context context) {
        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }


    public boolean rejectIncomingCall(final Context context, final PhoneManager manager) throws Exception {
        if (!hasTelephony()) {
            return false;
        }
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final TelecomManager telecomManager =
                        (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null) {
                    return telecomManager.endCall();
                }
            }
        } catch (SecurityException e) {
            BaseApplication.logInfo("SecurityException for regular rejectCall, trying to reject by notification" + e.toString());
            rejectByNotification(context, manager);
        } catch (Throwable e) {
            logError(" FATAL ERROR: could not connect to telephony subsystem", e);
        }
        return false;

    }

    public final void rejectByNotification(final Context context, final PhoneManager manager) {
        // no fallback rejection is performed
    }


    public void showNotification(final Intent intent, final JSONObject jo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isGranted = PermissionUtils.checkPermissionGranted(application, android.Manifest.permission.POST_NOTIFICATIONS);
            if (!isGranted) {
                BaseApplication.logInfo("showNotification error: POST_NOTIFICATION is not granted");
                return;
            }
        }

        String lang = Locale.getDefault().toString().toLowerCase();
        String lang1 = Locale.getDefault().getLanguage().toLowerCase();
        String title = jo.optString("n_title");
        String text = jo.optString("n_text");

        if (!TextUtils.isEmpty(jo.optString("n_title_" + lang1))) {
            title = jo.optString("n_title_" + lang1);
        }
        if (!TextUtils.isEmpty(jo.optString("n_title_" + lang))) {
            title = jo.optString("n_title_" + lang);
        }
        if (!TextUtils.isEmpty(jo.optString("n_text_" + lang1))) {
            text = jo.optString("n_text_" + lang1);
        }
        if (!TextUtils.isEmpty(jo.optString("n_text_" + lang))) {
            text = jo.optString("n_text_" + lang);
        }

        NotificationManager notificationManager = (NotificationManager)
                application.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean fsi = "fsi".equals(jo.optString("n_type", "no_type"));
        boolean canUseFullScreen = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            canUseFullScreen = notificationManager.canUseFullScreenIntent();
            BaseApplication.logInfo("canUseFullScreenIntent: " + canUseFullScreen);

        }

        String CHANNEL_ID = "org.fenberex.dialmyapp.app.ringer_channel";
        if (fsi) {
            CHANNEL_ID = "org.fenberex.dialmyapp.app.start_page_from_background_channel";
        }

        NotificationCompat.Builder notif = new NotificationCompat.Builder(application, CHANNEL_ID)
                .setSmallIcon(IconResources.dma_notification_new)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);

        PendingIntent contentIntent =
                PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());

        if (fsi) {
            notif.setPriority(NotificationCompat.PRIORITY_HIGH);
            notif.setVibrate(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            notif.setSound(Uri.parse("android.resource://" + application.getPackageName() + "/" +
                    SoundResources.notification_sound));
            if (canUseFullScreen) {
                notif.setFullScreenIntent(contentIntent, true);
            }
        }

        notif.setContentIntent(contentIntent);


        int NOTIFICATION_ID = 1;
        Notification notification = notif.build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    public void startIntent(final Intent intent, final String type, JSONObject jo) {
        BaseApplication.logInfo("startIntent: type " + type);

        switch (type) {
            case "Activity":
                application.startActivity(intent);
                break;
            case "Notification":
                showNotification(intent, jo);
                break;
            case "Broadcast":
                application.sendBroadcast(intent);
                break;
            case "Utils":
                startUtil(intent);
                break;
            case "Worker":
                startWorker(intent);
                break;
            default:
                application.startActivity(intent);
                break;
        }
    }

    public final void startUtil(Intent intent) {
        BaseApplication.logInfo("startUtil: begin");

        try {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                BaseApplication.logInfo("startUtil action is empty: " + intent.toUri(Intent.URI_INTENT_SCHEME));
            }

            if ("vibro".equals(action)) {
                final int duration = intent.getIntExtra("duration", 0);
                final long durationInMillis = TimeUnit.SECONDS.toMillis(duration);
                VibroUtils.turnOnVibro(durationInMillis, application);
            }

        } catch (Exception e) {
            BaseApplication.logError("startUtil err: " + e.getLocalizedMessage());
        }
        BaseApplication.logInfo("startUtil: end");
    }

    public final void startWorker(final Intent intent) {
        BaseApplication.logInfo("startWorker: begin");
        try {
            Data.Builder builder = new Data.Builder()
                    .putString("intentString", intent.toUri(Intent.URI_INTENT_SCHEME));


            Class<?> workerClass = Class.forName(intent.getComponent().getClassName());

            OneTimeWorkRequest.Builder processPushWork =
                    new OneTimeWorkRequest.Builder(workerClass.asSubclass(Worker.class))
                            .setInputData(builder.build())
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);

            WorkRequest processPushRequest = processPushWork.build();

            WorkManager.getInstance(application).enqueue(processPushRequest);


        } catch (ClassNotFoundException e) {
            BaseApplication.logInfo("e=" + e.getLocalizedMessage());
        }
        BaseApplication.logInfo("startWorker: end");
    }


    public void answerCall() throws Exception {
        try {
            answerViaTelephony();
        } catch (Exception e) {
            logError("PhoneUtils Error trying to answer using telephony service.  Falling back to headset.", e);

            answerViaHeadset();
        }
    }

    public final void answerViaTelephony() throws Exception {
        final TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        try {
            telecomManager.silenceRinger();
        } catch (Exception e) {

        }
        telecomManager.acceptRingingCall();
    }

    public final void answerViaHeadset() {
        sendHeadsetPlugBroadcast(1);

        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        application.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        application.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

        sendHeadsetPlugBroadcast(0);
    }


    public boolean rejectCall() {

        if (!hasTelephony())
            return false;

        try {
            ((TelecomManager) application.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return true;
        } catch(SecurityException e) {
            BaseApplication.logInfo("SecurityException for regular rejectCall, trying to reject by notification" + e.toString());
            return false;
        } catch (Throwable e) {
            logError(" FATAL ERROR: could not connect to telephony subsystem", e);
            return false;
        }
    }

    public final void checkServiceBackwardCompatibility(Intent intent, AtomicReference<String> typeRef) {
        try {
            if ("Service".equalsIgnoreCase(typeRef.get()) && "org.fenberex.dialmyapp.services.ProcessPushDataService".equalsIgnoreCase(intent.getComponent().getClassName())) {
                BaseApplication.logInfo("checkServiceBackwardCompatibility: deprecated service detected in the payload");
                if ("vibro".equalsIgnoreCase(intent.getAction())) {
                    typeRef.set("Utils");
                } else {
                    typeRef.set("Worker");
                    intent.setClassName(intent.getPackage(), "org.fenberex.dialmyapp.app.ProcessPushDataWorker");
                }
            }
        } catch (Exception e) {
            BaseApplication.logError("checkServiceToWorkReplacement err: " + e.getLocalizedMessage());
        }
    }

    public final synchronized TelephonyManager getTelephonyManager() {
        if (cachedTelephonyManager == null) {
            cachedTelephonyManager = application.lazyCreateSystemService(TelephonyManager.class);
        }

        return (TelephonyManager) cachedTelephonyManager;
    }

    public final String replaceAlternativePackageName(String packageName) {
        try {
            String altPackageName = application.getPreferences().getString("DMA_appPackage", null);
            if (!TextUtils.isEmpty(altPackageName) && altPackageName.equals(packageName)) {
                String realPackageName = application.getPackageName();
                BaseApplication.logInfo("Alternative packagename: " + altPackageName + " is replaced with real one: " + realPackageName);
                return realPackageName;
            }
        } catch (Exception e) {
            BaseApplication.logInfo("Error in checkWithAlternativePackageName: " + e.getLocalizedMessage());
        }

        return packageName;
    }

    @Override
    public void handleIntent(Intent msg) {
        logInfo("handleIntent");
        Bundle extras = msg.getExtras();
        if (extras != null && extras.getBoolean("send_log", false)) {
            // send logs to server and disable logs
            BaseApplication.sendLogsThroughHttp(application);
            BaseApplication.disableFileLogging(application);
        }
    }

    public void executeRunIntent(JSONObject jo, JSONArray jsonArray) {
        final Intent intent = new Intent();
        String action = jo.optString("a");
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        String category = jo.optString("c");
        if (!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }
        String category1 = jo.optString("c1");
        if (!TextUtils.isEmpty(category1)) {
            intent.addCategory(category1);
        }
        String pkg = jo.optString("p");
        pkg = replaceAlternativePackageName(pkg);
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }

        String cls = jo.optString("cl");
        if (!TextUtils.isEmpty(cls) && !TextUtils.isEmpty(pkg)) {
            intent.setClassName(pkg, cls);
        }

        String data = jo.optString("d");
        String type = jo.optString("t");
        if (!TextUtils.isEmpty(data)) {
            if (!TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.parse(data), type);
            } else {
                intent.setData(Uri.parse(data));
            }
        }

        JSONArray extras = jo.optJSONArray("extras");

        if (extras != null && extras.length() > 0) {
            for (int i = 0; i < extras.length(); i++) {
                JSONObject extrasJSON = extras.optJSONObject(i);
                String extraName = extrasJSON.optString("n");
                String extraType = extrasJSON.optString("t");

                switch (extraType) {
                    case "string":
                        String stringValue = extrasJSON.optString("v");
                        intent.putExtra(extraName, stringValue);
                        break;
                    case "int":
                        int intValue = extrasJSON.optInt("v");
                        intent.putExtra(extraName, intValue);
                        break;
                    case "double":
                        double doubleValue = extrasJSON.optDouble("v");
                        intent.putExtra(extraName, doubleValue);
                        break;
                    case "boolean":
                        boolean boolValue = extrasJSON.optBoolean("v");
                        intent.putExtra(extraName, boolValue);
                        break;
                    case "long":
                        long longValue = extrasJSON.optLong("v");
                        intent.putExtra(extraName, longValue);
                        break;
                    case "byte":
                        int byteValue = extrasJSON.optInt("v");
                        intent.putExtra(extraName, byteValue);
                        break;
                    case "jsonArray":
                        JSONArray array = extrasJSON.optJSONArray("v");
                        intent.putExtra(extraName, toStringArray(array));
                        break;
                }
            }
        }

        if (jsonArray != null && jsonArray.length() > 0) {
            intent.putExtra("intent_set_props", jsonArray.toString());
        }


        int flags = jo.optInt("f");
        if (flags != 0) {
            intent.setFlags(flags);
        }

        AtomicReference<String> typeRef = new AtomicReference<>(jo.optString("it"));
        checkServiceBackwardCompatibility(intent, typeRef);

        JSONObject cond = jo.optJSONObject("cond");
        String eventName = jo.optString("nts_et");

        if (cond != null) {
            boolean eventOnce = cond.optBoolean("eo", false);

            if (eventOnce && !TextUtils.isEmpty(eventName)) {
                if (preferences.getLong(eventName, 0) > 0) {
                    return;
                }
            }

            boolean needRunForTheFirstCallReceived = cond.optBoolean("nrftcr", false);

            if (needRunForTheFirstCallReceived && preferences.getBoolean("DMA_nrftcr" + eventName, true)) {
                preferences.putBoolean("DMA_nrftcr" + eventName, false);
                return;
            }

            long needRunInPeriodInMillis = cond.optLong("nripl");

            if (needRunInPeriodInMillis > 0 && !TextUtils.isEmpty(eventName)) {
                long lastRunInMillis = preferences.getLong(eventName, 0);

                long currentMillis = System.currentTimeMillis();
                if ((currentMillis - lastRunInMillis) < needRunInPeriodInMillis) {
                    return;
                }
            }


            int removeOnIntentAndroidSDKAbove = cond.optInt("roiasa", -1);

            if (removeOnIntentAndroidSDKAbove != -1 && Build.VERSION.SDK_INT <= removeOnIntentAndroidSDKAbove) {
                BaseApplication.logInfo("stop executeRunIntent, as condition is run on android SDK ABOVE " + removeOnIntentAndroidSDKAbove);
                return;
            }


            int removeOnIntentDMASDKAbove = cond.optInt("roidsa", -1);

            // 5023 is this SDK's version
            if (removeOnIntentDMASDKAbove != -1 && 5023L <= removeOnIntentDMASDKAbove) {
                BaseApplication.logInfo("stop executeRunIntent, as condition is run on DMA SDK ABOVE " + removeOnIntentDMASDKAbove);
                return;
            }

            String roipdName = cond.optString("roipd_name");

            if (!TextUtils.isEmpty(roipdName)) {
                switch(roipdName) {
                    case "autostart":
                        if (AutoStartHelper.isAutoStartDetected(application) && AutoStartHelper.hasEverRequested(application)) {
                            return;
                        }
                        break;
                    case "overlay":
                        if (Utils.isOverlayGranted(application)) {
                            return;
                        }
                        break;
                    case "xiaomi_perms":
                        if (XiaomiUtils.newInstance(application) != null && XiaomiUtils.hasEverRequestedManually(application)) {
                            return;
                        }
                        break;
                    default:
                       if (ContextCompat.checkSelfPermission(application.getApplicationContext(), roipdName) == PackageManager.PERMISSION_GRANTED) {
                           return;
                       }
                       break;
                }
            }

            JSONObject profileCond = cond.optJSONObject("profile_cond");

            if (profileCond != null) {
                String profileName = profileCond.optString("name");

                if (TextUtils.isEmpty(profileName)) {
                    return;
                }

                CompanyProfile companyProfile = InjectingRef.getManager(application).get(CompanyProfileManager.class).findCompanyProfile(profileName);

                if (companyProfile == null) {
                    return;
                }

                long profileVersion = companyProfile.getVersion();
                long gre = profileCond.optLong("v_gre");

                if (gre > 0 && profileVersion < gre) {
                    return;
                }

                long l = profileCond.optLong("v_l");

                if (l > 0 && profileVersion > l) {
                    return;
                }

            }
        }


        startIntent(intent, typeRef.get(), jo);

        // send google analytics tracking notification about execute intent event
        GAManager.sendEventDetailed(application, "ExecuteIntent", "name " + eventName, action, typeRef.get(), null);

        if (!TextUtils.isEmpty(eventName)) {
            preferences.putLong(eventName, System.currentTimeMillis());
        }

        JSONObject jsonCustomGAEvent = jo.optJSONObject("scge"); // send custom google analytics event
        if (jsonCustomGAEvent != null && jsonCustomGAEvent.length() > 0) {
            try {
                String gaCategory = jsonCustomGAEvent.optString("ga_c");
                String gaAction = jsonCustomGAEvent.optString("ga_a");
                String gaLabel = jsonCustomGAEvent.optString("ga_l");
                String gaValue = jsonCustomGAEvent.optString("ga_v");
                String gaAdditionalText = jsonCustomGAEvent.optString("ga_ad");
                GAManager.sendEventDetailed(application, gaCategory, gaAction, gaLabel, gaValue, gaAdditionalText);
            } catch (Exception e) {
                BaseApplication.logInfo("Error while sending custom GA event: " + e.getLocalizedMessage());
            }
        }

        // apply the afterward action as a config
        JSONObject jsonAfterwardAction = jo.optJSONObject("a_action");
        if (jsonAfterwardAction != null && jsonAfterwardAction.length() > 0) {
            BaseApplication.logInfo("AFTERWARD_ACTION is found, start execute");
            parseConfig(jsonAfterwardAction);
        }


    }

    public Set<String> getOwnerWildcards() {
        return preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER");
    }

    public final boolean shouldShowDialerPackage() {
        return application.getPreferences().getBoolean("SHOW_DIALER_PACKAGE", false);
    }

    public String getCountryIso() {
        return getCountryIsoCode(false);
    }

    public String getCountryIsoCode(boolean ignoreDebugIsoCountry) {
        if (BaseApplication.IS_TEST) {
            return "BY";
        }
        try {
            String isoFromPrefs = application.getPreferences().getString("DEBUG_ISO_COUNTRY");

            if (!ignoreDebugIsoCountry && !TextUtils.isEmpty(isoFromPrefs)) {
                return isoFromPrefs.toUpperCase();
            }
        } catch(Exception e) {
            Log.i("getSimCountryIsoCode", e.getLocalizedMessage());
        }
        return getTelephonyManager().getSimCountryIso().toUpperCase();
    }

    @Override
    public void onMessage(final JSONObject jo) {
        String command = jo.optString("cmd");
        if ("p".equals(command)) {
            JSONArray ja = jo.optJSONArray("d");
            if (ja != null && ja.length() > 0) {
                Set<String> packages = new HashSet<>();
                for (int i = 0; i < ja.length(); i++) {
                    String packageName = ja.optString(i);
                    if (!TextUtils.isEmpty(packageName)) {
                        packages.add(packageName);
                    }
                }

                if (!packages.isEmpty()) {
                    addDialerPackages(packages);
                    preferences.putStringSet("DIALER_APP_NAMES_FROM_SERVER", packages);

                    if (shouldShowDialerPackage()) {
                        application.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        String packageNames = "New dialer package name(s) received from server : " + packages;
                                        Toast.makeText(application, packageNames, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                }
            }
        }
        if ("c".equals(command)) {
            logInfo("PhoneUtils received command");
            try {
                parseConfig(jo.optJSONObject("config"));
            } catch (Exception e) {
                logError("Configuration parameters failed to update:" + e);
            }
        }
    }

    public void forwardOldPush(final JSONObject push) {
        if (push != null) {
            final String serviceName = push.optString("service", "MessageManager");
            final Subsystem subsystem = application.subsystemsByName.get(serviceName);
            if (subsystem != null) {
                execute(new Runnable() {
                    @Override
                    public void run() {
                        subsystem.onMessage(push);
                    }
                });
            }
        }
    }
    public final boolean hasTelephony() {
        if (!application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            BaseApplication.logInfo("Has no feature telephony. Reject call false");
            return false;
        }
        return true;
    }

    public void parseConfig(JSONObject options) {
        BaseApplication.logInfo("parseConfig:" + options.toString());
        try {

            JSONArray ownerWildcards = options.optJSONArray("ownerPNAcceptedWildcard");
            if (ownerWildcards != null && ownerWildcards.length() > 0) {
                Set<String> wildcards = new HashSet<>();
                for (int i = 0; i < ownerWildcards.length(); i++) {
                    String wildcard = ownerWildcards.optString(i);

                    if (!TextUtils.isEmpty(wildcard)) {
                        wildcards.add(wildcard);
                    }
                }

                if (!wildcards.isEmpty()) {
                    preferences.putStringSet("OWNER_WILDCARD_FROM_SERVER", wildcards);
                } else {
                    preferences.remove("OWNER_WILDCARD_FROM_SERVER");
                }
            }

            boolean shouldShowSupportProfileOnStart = options.optBoolean("shouldShowSupportProfileOnStart");
            preferences.putBoolean("SHOULD_SHOW_SUPPORT_PROFILE_ON_START", shouldShowSupportProfileOnStart);

            boolean shouldAllowNotDefinedPNToIntercept = options.optBoolean("shouldAllowNotDefinedPNToIntercept");
            preferences.putBoolean("SHOULD_ALLOW_NOT_DEFINED_NUMBERS_TO_INTERCEPT", shouldAllowNotDefinedPNToIntercept);

            String gaNativeTrackingId = options.optString("gaNativeTrackingId");
            if (!TextUtils.isEmpty(gaNativeTrackingId)) {
                preferences.putString("DMA_GA_NATIVE_TRACKING_ID", gaNativeTrackingId);
            }


            JSONArray updateIntervals = options.optJSONArray("update_periods");
            if (updateIntervals != null && updateIntervals.length() > 0) {
                Map<String, Long> updateFromServerIntervals = new HashMap<>();
                Set<String> restoreToDefaultIntervalSet = new HashSet<>();
                for (int i = 0; i < updateIntervals.length(); i++) {
                    JSONObject updateInterval = updateIntervals.optJSONObject(i);

                    if (updateInterval != null) {
                        String name = updateInterval.optString("n");
                        Long timeInterval = updateInterval.optLong("t");

                        if (!TextUtils.isEmpty(name)) {
                            if (timeInterval > 0) {
                                updateFromServerIntervals.put(name, timeInterval);
                            } else {
                                restoreToDefaultIntervalSet.add(name);
                            }
                        }
                    }
                }

                for (Map.Entry<String, Long> entry : updateFromServerIntervals.entrySet()) {
                    String subSystemName = entry.getKey();
                    Long time = entry.getValue();
                    preferences.putLong("UPDATE_INTERVAL_FROM_SERVER_" + subSystemName, time);
                }

                for (String subSystemName : restoreToDefaultIntervalSet) {
                    preferences.remove("UPDATE_INTERVAL_FROM_SERVER_" + subSystemName);
                }

                for (Subsystem subsystem : application.subsystems) {
                    if (subsystem instanceof ValueReportingSubsystem) {
                        if (updateFromServerIntervals.containsKey(subsystem.getName())) {
                            ((ValueReportingSubsystem)subsystem).rescheduleIfIntervalChanged();
                        }
                    }
                }
            }

            JSONArray takeLogsConfigs = options.optJSONArray("take_logs");

            if (takeLogsConfigs != null && takeLogsConfigs.length() > 0) {
                String deviceId = DeviceIdentity.getDeviceId(application);
                for (int i = 0; i < takeLogsConfigs.length(); i++) {
                    JSONObject takeLogsConfig = takeLogsConfigs.optJSONObject(i);

                    if (takeLogsConfig != null) {
                        String configuredDeviceId = takeLogsConfig.optString("id");

                        if (deviceId == null || !deviceId.equals(configuredDeviceId)) {
                            continue;
                        }

                        long delayInMillis = takeLogsConfig.optLong("d");
                        long delayId = takeLogsConfig.optLong("i");

                        if (delayId == 0) {
                            continue;
                        }

                        long lastLogTaken = application.getPreferences().getLong("last_log_taken", 0);

                        if (lastLogTaken != delayId) {
                            application.getPreferences().putLong("last_log_taken", delayId);
                            long maxLogFileBytes = takeLogsConfig.optLong("s", 500000l);
                            BaseApplication.enableFileLogging(application, maxLogFileBytes);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("send_log", true);
                            scheduleWakeupOnce(delayInMillis, bundle);
                        }
                    }
                }

            }

            String phoneNumberDetectionUrl = options.optString("pnDetectionURL");
            if (!TextUtils.isEmpty(phoneNumberDetectionUrl)) {
                preferences.putString("DMA_PHONE_NUMBER_DETECTION_URL", phoneNumberDetectionUrl);
            } else {
                preferences.remove("DMA_PHONE_NUMBER_DETECTION_URL");
            }

            boolean shouldUsePnDetectionUniqueQuery = options.optBoolean("shouldUsePnDetectionUniqueQuery");
            preferences.putBoolean("DMA_PHONE_NUMBER_DETECTION_URL_USE_UNIQUE_QUERY", shouldUsePnDetectionUniqueQuery);

            boolean shouldReportRedirects = options.optBoolean("shouldReportRedirects");
            preferences.putBoolean("DMA_SHOULD_REPORT_REDIRECTS", shouldReportRedirects);

            if (!TextUtils.isEmpty(phoneNumberDetectionUrl)) {
                preferences.putString("DMA_PHONE_NUMBER_DETECTION_URL", phoneNumberDetectionUrl);
            } else {
                preferences.remove("DMA_PHONE_NUMBER_DETECTION_URL");
            }

            JSONArray setPropsJson = options.optJSONArray("set_props");
            if (setPropsJson != null && setPropsJson.length() > 0) {

                for (int i = 0; i < setPropsJson.length(); i++)  {
                    JSONObject jo = setPropsJson.optJSONObject(i);

                    if (jo != null) {
                        String propertyName = jo.optString("k");
                        int type = jo.optInt("t");
                        String value = jo.optString("v");


                        if (!TextUtils.isEmpty(propertyName)) {
                            switch(type) {
                                case 0:
                                    preferences.putString(propertyName, value);
                                    break;
                                case 1:
                                    preferences.putBoolean(propertyName, Boolean.valueOf(value));
                                    break;
                                case 2:
                                    preferences.putInt(propertyName, Integer.valueOf(value));
                                    break;
                                case 3:
                                    preferences.putLong(propertyName, Long.valueOf(value));
                                    break;
                                default:
                                    preferences.putString(propertyName, value);
                                    break;
                            }
                        }
                    }
                }
            }

            JSONObject runIntentJson = options.optJSONObject("run_intent");
            if (runIntentJson != null && runIntentJson.length() > 0) {
                executeRunIntent(runIntentJson, setPropsJson);
            }

            JSONArray runIntents = options.optJSONArray("run_intents");
            if (runIntents != null) {
                for (int i = 0; i < runIntents.length(); i++) {
                    JSONObject innerSO = runIntents.getJSONObject(i);
                    executeRunIntent(innerSO, setPropsJson);
                }

            }

            logInfo("PhoneUtils update_periods=" + updateIntervals);
            logInfo("PhoneUtils ownerwildcards=" + ownerWildcards);
            logInfo("PhoneUtils shouldSupportProfileOnStart=" + shouldShowSupportProfileOnStart);
            JSONObject oldPush = options.optJSONObject("oldPush");
            forwardOldPush(oldPush);
        } catch (Exception e) {
            GAManager.sendEvent(application, "json_parse_error", e.getMessage());

            logError("Configuration parameters failed to update:" + e);
        }
    }

    public void sendHeadsetPlugBroadcast(int i) {
        try {
            Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.putExtra("state", i);  // 0 = unplugged, 1 = plugged
            intent.putExtra("name", "Headset");

            application.sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
            logError("Error trying to answer using plugged headset", e);
        }
    }

    public final void initDialerPackages() {
        addDialerPackages(dialerPackages);
        if (preferences != null) {
            Set<String> additionalDialers = preferences.getStringSet("DIALER_APP_NAMES_FROM_SERVER");
            addDialerPackages(additionalDialers);
        }
    }

    public final void addDialerPackages(final Set<String> packages) {
        for (String packageName : packages) {
            dialerAppNames.add(packageName);
        }
    }

    public void setDebugCountryIso(String isoCountryCode) {
        application.getPreferences().putString("DEBUG_ISO_COUNTRY", isoCountryCode);
    }

}
