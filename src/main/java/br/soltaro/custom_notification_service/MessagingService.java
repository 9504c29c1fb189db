/*
 * Handles Firebase Cloud Messaging pushes and sends each one down one of three paths. Pushes
 * without "dma_library_data" are dropped if their title, body and alert are all blank. Otherwise
 * they are first appended to a per-enrollment history in DeviceStorage, kept as JSON under
 * "@notification/" plus the "@matricula" value, and the history is rewritten whole on each push.
 * Then Marketing Cloud pushes go to that SDK, pushes with "dma_library_data" go to FcmHandler, and
 * the rest are shown as system notifications. Showing a notification, either directly or through
 * the SDK, depends on the stored "@silent-notification" switch. New tokens are forwarded to
 * FcmHandler.
 */
package br.soltaro.custom_notification_service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import br.soltaro.MainActivity;
import br.soltaro.device_storage.DeviceStorage;
import br.soltaro.notification_badge_count.NotificationBadgeCount;
import br.wyden.mobile.R;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;

import app.data.notification.RemoteNotificationParser;
import app.data.notification.model.NotificationItem;
import app.data.notification.model.NotificationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;

public class MessagingService extends FirebaseMessagingService {

    public final String appendNotificationJson(NotificationItem newNotification, DeviceStorage deviceStorage) {
        String notifications = deviceStorage.get("@notification/" + deviceStorage.get("@matricula"));
        if (notifications == null || notifications.isEmpty()) {
            return new NotificationList(deviceStorage.get("@matricula"), newNotification).toJson();
        }
        NotificationList notificationList = parseNotificationList(notifications);
        // A list parsed without items still gets a mutable list, so add never runs on null.
        List<NotificationItem> itemList = notificationList.getItems() == null ? new ArrayList<>() : notificationList.getItems();
        itemList.add(newNotification);
        notificationList.setEnrollmentCode(deviceStorage.get("@matricula"));
        notificationList.setItems(itemList);
        return notificationList.toJson();
    }

    /**
     * Returns true only when all three data fields are missing or whitespace. For example, title "
     * " with no body or alert is blank, but alert "x" alone is not. Message fields outside the
     * data map are not checked.
     */
    public final boolean isBlankMessage(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String alert = remoteMessage.getData().get("alert");

        if ((title == null || title.trim().isEmpty()) &&
                (body == null || body.trim().isEmpty()) &&
                (alert == null || alert.trim().isEmpty())
        ) {
            return true;
        }

        return false;
    }

    public final boolean isNotificationEnabled() {
        DeviceStorage store = new DeviceStorage(new ReactApplicationContext(getApplicationContext()));

        String silentNotification = store.get("@silent-notification");
        if (silentNotification == null) {
            store.set("@silent-notification", "true");
            return true;
        } else {
            return Boolean.parseBoolean(silentNotification);
        }
    }

    /**
     * Entries need isNew, date, title and message, because getBoolean and getString throw
     * JSONException when a key is missing. "link" is optional and decides which constructor is
     * used.
     */
    public final NotificationItem parseNotification(JSONObject notificationObject) throws JSONException {
        boolean isNew = notificationObject.getBoolean("isNew");
        String date = notificationObject.getString("date");
        String title = notificationObject.getString("title");
        String message = notificationObject.getString("message");

        if (notificationObject.has("link")) {
            String link = notificationObject.getString("link");

            return new NotificationItem(isNew, date, title, message, link);
        }

        return new NotificationItem(isNew, date, title, message);
    }

    /**
     * Expects {"enrollmentCode": …, "notificationList": […]}. Any JSONException, including one
     * raised by a single bad entry, discards everything read so far and returns an empty list with
     * an empty enrollment code.
     */
    public final NotificationList parseNotificationList(String notificationsJSON) {
        try {
            JSONObject notification = new JSONObject(notificationsJSON);
            String enrollmentCode = notification.getString("enrollmentCode");
            JSONArray items = notification.getJSONArray("notificationList");
            List<NotificationItem> itemList = new ArrayList<>();
            int i = 0;
            while (i < items.length()) {
                JSONObject itemObject = items.getJSONObject(i);
                itemList.add(parseNotification(itemObject));
                i += 1;
            }
            return new NotificationList(enrollmentCode, itemList);
        } catch (JSONException e) {
            e.printStackTrace();
            return new NotificationList("", new ArrayList<>());
        }
    }

    public final void storeNotification(NotificationItem notificationReceived) {
        DeviceStorage deviceStorage = new DeviceStorage(new ReactApplicationContext(getApplicationContext()));
        deviceStorage.set("@notification/" + deviceStorage.get("@matricula"), appendNotificationJson(notificationReceived, deviceStorage));
        deviceStorage.set("@notification/newNotificationWarn/" + deviceStorage.get("@matricula"), "true");
    }

    /**
     * The notification id is the current time cut to an int. Two pushes shown in the same
     * millisecond share an id, so the second replaces the first.
     */
    public final void showNotification(RemoteMessage remoteMessage) {
        int intNotificationId = (int) System.currentTimeMillis();

        // Make an intent to awake our app when the notification is clicked
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");
        String notificationLink = remoteMessage.getData().get("redirect");

        Intent intentNotification;

        // A "redirect" value opens as a URL in whatever app handles ACTION_VIEW. Without it,
        // tapping opens MainActivity.
        if (notificationLink != null) {
            intentNotification = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationLink));
        } else {
            intentNotification = new Intent(getApplicationContext(), MainActivity.class);
        }

        // SINGLE_TOP with REORDER_TO_FRONT brings an existing activity forward instead of stacking
        // a new copy.
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A random request code keeps each PendingIntent distinct. With equal codes and equal
        // intents, Android would hand back the earlier PendingIntent unchanged, since no update
        // flag is set.
        PendingIntent pendingIntentNotification = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intentNotification, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder;
        // From API 26 the "Notifications" channel's importance governs delivery, so the priority
        // here only matters on older devices; the channel is created before it is used (creating it
        // again changes nothing). The older branch also sets a badge number of 1 and the maximum
        // priority, 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("Notifications", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new NotificationCompat.Builder(getApplicationContext(), "Notifications")
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                    .setContentText(message)
                    .setContentIntent(pendingIntentNotification)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{300})
                    .setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext(), "Notifications")
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                    .setContentText(message)
                    .setNumber(1)
                    .setContentIntent(pendingIntentNotification)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{300})
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }

        notificationManager.notify(intNotificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("~#MessagingService", "onMessageReceived ~ message ~ " + message);
        RemoteNotificationParser remoteNotificationParser = new RemoteNotificationParser();
        // A fresh React context wraps the application context only so that the badge helpers have
        // a context to use.
        ReactContext context = new ReactApplicationContext(getApplicationContext());
        if (message.getData().isEmpty()) {
            Log.i("~#MessagingService", "onMessageReceived ~ message.getData().isEmpty() ~ " + message);
            return;
        }
        if (!message.getData().containsKey("dma_library_data")) {
            // Do nothing if notification is blank
            if (isBlankMessage(message)) {
                return;
            }
            NotificationItem notificationReceived = remoteNotificationParser.parse(message);
            storeNotification(notificationReceived);
        }
        // Marketing Cloud is checked first, so it takes precedence over the library key.
        if (PushMessageManager.isMarketingCloudPush(message)) {
            Log.i("~#MessagingService", "onMessageReceived ~ isMarketingCloudPush ~ message ~ " + message.getData());
            // The SDK is delivered asynchronously once ready, and the lambda captures the message
            // and context until then.
            MarketingCloudSdk.requestSdk((sdk) -> {
                handleMarketingCloudMessage(message, context, sdk);
            });
        } else if (message.getData().containsKey("dma_library_data")) {
            Log.i("~#MessagingService", "onMessageReceived ~ isDMAMessage ~ message ~ " + message.getData());
            // Passes the data map as a JSON object, its library section (JSON text in the push) as
            // the nested object that FcmHandler reads.
            JSONObject payload = new JSONObject(message.getData());
            try {
                // If the value isn't JSON object text, the constructor throws before put runs, so
                // the field stays the original string.
                payload.put("dma_library_data", new JSONObject(message.getData().get("dma_library_data")));
            } catch (JSONException e) {
                Log.i("~#MessagingService", "onMessageReceived ~ dma_library_data is not a JSON object");
            }
            FcmHandler.onNewMessageReceived(getApplicationContext(), payload.toString());
        } else {
            // When the switch is off, the push is kept only in the stored history, with no
            // notification and no badge change.
            if (isNotificationEnabled()) {
                showNotification(message);
                // The badge is set after notify, to one more than the native active count.
                NotificationBadgeCount.setNativeNotificationBadgeCount(NotificationBadgeCount.getNativeActiveNotifications(context) + 1, context);
            }
            Log.i("~#MessagingService", "MessagingService ~ onMessageReceived ~ Custom onMessageReceived " + message.getData());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i("~#MessagingService", "onNewToken");

        FcmHandler.onTokenReceived(getApplicationContext(), token, null, new FcmHandler.OnSubscribePushesListener() {
            @Override
            public void onError() {
                Log.i("~#MessagingService", "onTokenRefresh ~ onError");
            }

            @Override
            public void onSuccess() {
                Log.i("~#MessagingService", "onTokenRefresh ~ onSuccess");
            }
        });
    }

    /**
     * Runs from the requestSdk callback. It uses the same switch as the app's own pushes, so
     * turning notifications off also silences Marketing Cloud pushes, which the SDK builds itself.
     */
    private void handleMarketingCloudMessage(RemoteMessage message, ReactContext context, MarketingCloudSdk sdk) {
        if (isNotificationEnabled()) {
            sdk.getPushMessageManager().handleMessage(message);
            NotificationBadgeCount.setNativeNotificationBadgeCount(NotificationBadgeCount.getNativeActiveNotifications(context) + 1, context);
        }
    }
}
