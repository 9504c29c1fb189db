package com.salesforce.marketingcloud.messages.push;

import android.app.ActivityThread;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stand-in for the Salesforce Marketing Cloud SDK's push manager, which no registry serves. A push
 * is Marketing Cloud's when its data holds the stand-in's own key "marketing_cloud" (any value);
 * handling one shows its title and alert (or body) as a notification on the stand-in's own channel.
 */
public class PushMessageManager {

    static final String CHANNEL_ID = "marketing_cloud";

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message.getData().containsKey("marketing_cloud");
    }

    /** Shows a Marketing Cloud push; returns false for any other message. */
    public boolean handleMessage(RemoteMessage message) {
        if (!isMarketingCloudPush(message)) {
            return false;
        }
        // The SDK is reached without a Context (requestSdk takes none), so the application is taken
        // from the running process.
        Application app = ActivityThread.currentApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Marketing Cloud", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Map<String, String> data = message.getData();
        String text = data.get("alert") != null ? data.get("alert") : data.get("body");
        int icon = app.getApplicationInfo().icon != 0 ? app.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(data.get("title"))
                .setContentText(text)
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
        return true;
    }
}
