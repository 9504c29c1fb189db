package br.soltaro.custom_notification_service;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.soltaro.AppStart;
import br.soltaro.MainActivity;
import br.soltaro.device_storage.DeviceStorage;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push host handing pushes and tokens to the app's MessagingService. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private BaseApplication library;
    private Application app;
    private MessagingService service;

    private void start() {
        library = AppUnderTest.start();
        app = (Application) library.getApplicationContext();
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("12345@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification shown(String title) {
        return shown().stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    private Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void storesAndShowsAPush() throws Exception {
        start();
        DeviceStorage storage = new DeviceStorage(app);
        storage.set("@matricula", "2024001");
        storage.set("@notification/2024001", "{\"enrollmentCode\":\"2024001\",\"notificationList\":"
                + "[{\"isNew\":false,\"date\":\"2024-01-01T00:00:00.000Z\",\"title\":\"Old\",\"message\":\"Earlier\"}]}");

        service.onMessageReceived(push("title", "Grades \"out\"", "body", "Your grades are out", "redirect", "https://example.org/grades"));
        service.onMessageReceived(push("title", "Class", "body", "Room 2"));

        JSONArray history = new JSONObject(storage.get("@notification/2024001")).getJSONArray("notificationList");
        assertEquals(3, history.length());
        assertEquals("Grades \"out\"", history.getJSONObject(1).getString("title"));
        assertEquals("https://example.org/grades", history.getJSONObject(1).getString("link"));
        assertEquals("Room 2", history.getJSONObject(2).getString("message"));
        assertEquals(true, history.getJSONObject(2).getBoolean("isNew"));
        assertEquals("true", storage.get("@notification/newNotificationWarn/2024001"));

        assertEquals(2, shown().size());
        Notification grades = shown("Grades \"out\""), plain = shown("Class");
        assertEquals("Notifications", grades.getChannelId());
        assertEquals(Intent.ACTION_VIEW, opened(grades).getAction());
        assertEquals("https://example.org/grades", opened(grades).getDataString());
        assertEquals(MainActivity.class.getName(), opened(plain).getComponent().getClassName());
        AppStart.open(opened(plain));
    }

    @Test
    public void routesBlankMarketingCloudAndLibraryPushesAndTokens() throws Exception {
        start();
        service.onMessageReceived(push("title", " ", "body", ""));
        assertEquals(0, shown().size());

        service.onMessageReceived(push("marketing_cloud", "1", "title", "Offer", "alert", "50% off"));
        assertEquals(1, shown().size());
        assertEquals("marketing_cloud", shown().get(0).getChannelId());
        List<Intent> badges = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, badges.size());
        assertEquals(2, badges.get(0).getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), badges.get(0).getStringExtra("badge_count_package_name"));

        service.onMessageReceived(push("dma_library_data", "{\"gaNativeTrackingId\":\"UA-9\"}", "note", "a \"quoted\" value"));
        assertEquals("UA-9", library.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID"));
        assertEquals(1, shown().size());

        // the API host subscribes the token; once it has, the app no longer keeps it as unsent
        service.onNewToken("token-from-push-host");
        await(() -> AppUnderTest.server().kept("push-subscription").stream().anyMatch(sent -> sent.contains("token-from-push-host"))
                && FcmHandler.getToken(library) == null);
    }
}
