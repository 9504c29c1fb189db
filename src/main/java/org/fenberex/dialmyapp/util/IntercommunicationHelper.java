package org.fenberex.dialmyapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.PhoneUpdateReceiver;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Lets the apps on one device that embed this library tell each other about calls, so that a call
 * one app handles is not handled, or pushed about, again by another. Each app sends the broadcast
 * ACTION_INTERCOMMUNICATION to the PhoneUpdateReceiver of the others with an "event": "intercept"
 * when it intercepted a call, "cc" when its user chose to continue a call. A receiving app keeps the
 * time of the last event of each kind and then, for a while (seconds in the preferences below),
 * ignores pushes, and after "cc" also interceptions.
 */
public class IntercommunicationHelper {
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_PHONE_NUMBER = "phone_number";
    private static final String EXTRA_SENDER = "sender";
    private static final String EVENT_INTERCEPT = "intercept";
    private static final String EVENT_CONTINUE_CALL = "cc";

    private static final String ENABLED = "DMA_INTERCOMMUNICATION_ENABLED";
    private static final String LAST_EVENT_TIME = "DMA_INTERCOMMUNICATION_LAST_EVENT_TIME_";
    private static final String IGNORE_PUSH_AFTER_INTERCEPT = "DMA_IGNORE_PUSH_PERIOD_AFTER_INTERCEPT_EVENT";
    private static final String IGNORE_PUSH_AFTER_CC = "DMA_IGNORE_PUSH_PERIOD_AFTER_CC_EVENT";
    private static final String IGNORE_INTERCEPTION_AFTER_CC = "DMA_IGNORE_INTERCEPTION_PERIOD_AFTER_CC_EVENT";

    /**
     * Records an event that another app sent; the app's own events are ignored.
     */
    public static void processIntent(Context context, Intent intent) {
        String event = intent.getStringExtra(EXTRA_EVENT);
        String sender = intent.getStringExtra(EXTRA_SENDER);
        BaseApplication.logInfo("intercommunication event " + event + " from " + sender + " phone " + intent.getStringExtra(EXTRA_PHONE_NUMBER));
        if (context.getPackageName().equals(sender)
                || !(EVENT_INTERCEPT.equals(event) || EVENT_CONTINUE_CALL.equals(event))) {
            return;
        }
        new PreferencesHolder(context).putLong(LAST_EVENT_TIME + event, System.currentTimeMillis());
    }

    /**
     * Tells every other app that has the receiver that this app intercepted a call to phone.
     */
    public static void sendCallInterceptionEvent(BaseApplication application, String phone) {
        for (ComponentName receiver : otherReceivers(application)) {
            Intent intent = new Intent(PhoneUpdateReceiver.intercommunicationAction)
                    .setComponent(receiver)
                    .putExtra(EXTRA_EVENT, EVENT_INTERCEPT)
                    .putExtra(EXTRA_PHONE_NUMBER, phone)
                    .putExtra(EXTRA_SENDER, application.getPackageName());
            application.sendBroadcast(intent);
            BaseApplication.logInfo("intercept event sent to " + receiver.getPackageName());
        }
    }

    public static boolean isInIgnorePushPeriodAfterInterceptEvent(Context context) {
        return isWithin(new PreferencesHolder(context), EVENT_INTERCEPT, IGNORE_PUSH_AFTER_INTERCEPT, 60);
    }

    public static boolean isInIgnorePushPeriodAfterCcEvent(Context context) {
        return isWithin(new PreferencesHolder(context), EVENT_CONTINUE_CALL, IGNORE_PUSH_AFTER_CC, 60);
    }

    public static boolean isInIgnoreInterceptionPeriodAfterCcEvent(BaseApplication application) {
        return isWithin(application.getPreferences(), EVENT_CONTINUE_CALL, IGNORE_INTERCEPTION_AFTER_CC, 10);
    }

    /**
     * On unless switched off by preference, and only when another app can hear the events.
     */
    public static boolean isEnabled(BaseApplication application, PreferencesHolder preferences) {
        return preferences.getBoolean(ENABLED, true) && !otherReceivers(application).isEmpty();
    }

    public static Bundle getWorkExtras(String phone) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PHONE_NUMBER, phone);
        return bundle;
    }

    private static boolean isWithin(PreferencesHolder preferences, String event, String periodKey, long defaultSeconds) {
        long last = preferences.getLong(LAST_EVENT_TIME + event, 0);
        long period = preferences.getLong(periodKey, defaultSeconds) * 1000;
        long since = System.currentTimeMillis() - last;
        return last > 0 && since >= 0 && since < period;
    }

    /**
     * Receivers of the action in other packages. Broadcasts to manifest receivers of other apps
     * must name them (Android 8 and later).
     */
    private static List<ComponentName> otherReceivers(Context context) {
        List<ComponentName> receivers = new ArrayList<>();
        List<ResolveInfo> found = context.getPackageManager()
                .queryBroadcastReceivers(new Intent(PhoneUpdateReceiver.intercommunicationAction), 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                receivers.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        return receivers;
    }
}
