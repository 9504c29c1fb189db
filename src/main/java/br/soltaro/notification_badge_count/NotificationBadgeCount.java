package br.soltaro.notification_badge_count;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

/**
 * Reads how many of the app's notifications are showing, and sets the launcher's badge count with
 * the launchers' badge broadcast (count, package and launcher activity).
 */
public final class NotificationBadgeCount {

    private NotificationBadgeCount() {
    }

    public static int getNativeActiveNotifications(ReactContext context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getActiveNotifications().length;
    }

    public static void setNativeNotificationBadgeCount(int count, ReactContext context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launch == null ? null : launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
