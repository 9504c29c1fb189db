package org.fenberex.dialmyapp.messages;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.notify.MessageProfile;

/**
 * A company's messages pushed to the inbox, and what GCMManager reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String COMPANY = "Inbox Pharmacy";

    /** A push whose library data carries a message for the inbox, as MessagingService hands it on. */
    private static String push(String message) {
        return "{\"dma_library_data\":{\"oldPush\":" + message + "}}";
    }

    /** The company is only on the server, in the address book that the start fetched. */
    @Test
    public void keepsACompanysPushedMessagesAndTheirUnreadCount() throws Exception {
        AppUnderTest.serverFile("profiles/inbox.json", "{\"profile\":\"" + COMPANY + "\",\"version\":1,\"phones\":[{\"phone\":\"+15550100031\"}]}");
        BaseApplication app = AppUnderTest.start();
        MessageManager inbox = app.get(MessageManager.class);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        FcmHandler.onNewMessageReceived(app, push("{\"from\":\"" + COMPANY + "\",\"type\":\"notification\",\"text\":\"Your order is ready\"}"));
        await(() -> inbox.getChat(COMPANY) != null && notifications.getNotification(1) != null);
        MessageProfile chat = inbox.getChat(COMPANY);
        assertEquals(1, chat.getUnreadCount());
        assertEquals(1, inbox.storeState.getInt("unreadInStore"));
        Notification shown = notifications.getNotification(1);
        assertEquals("Your order is ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(InjectingRef.INFO_CHANNEL_ID, shown.getChannelId());

        int first = chat.getMessages().getJSONObject(0).getInt("idInProfile");
        inbox.setMessageRead(COMPANY, first, false);
        assertEquals(0, inbox.storeState.getInt("unreadInStore"));
        await(() -> notifications.getNotification(1) == null);

        FcmHandler.onNewMessageReceived(app, push("{\"from\":\"" + COMPANY + "\",\"type\":\"chat\",\"text\":\"Refill due\"}"));
        await(() -> inbox.getChat(COMPANY).getMessages().length() == 2);
        inbox.removeMessage(COMPANY, first);
        assertEquals(1, inbox.getChat(COMPANY).getMessages().length());

        // A restart reads the inbox and its counts back.
        MessageManager restarted = new MessageManager(app);
        restarted.loadStore(app);
        assertEquals(1, restarted.storeState.getInt("unreadInStore"));
        assertEquals(1, restarted.getChat(COMPANY).getUnreadCount());
        assertEquals("Refill due", restarted.getChat(COMPANY).getMessages().getJSONObject(0).getString("text"));

        // The company is withdrawn while its message is unread: the inbox is still saved.
        app.get(CompanyProfileManager.class).profileStore.removeProfile(COMPANY);
        inbox.saveStore();
    }

    @Test
    public void notifiesAMessageWhoseBannerCannotBeLoaded() throws Exception {
        AppUnderTest.serverFile("profiles/inbox.json", "{\"profile\":\"" + COMPANY + "\",\"version\":1,\"phones\":[{\"phone\":\"+15550100031\"}]}");
        BaseApplication app = AppUnderTest.start();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        FcmHandler.onNewMessageReceived(app, push("{\"from\":\"" + COMPANY + "\",\"type\":\"notification\",\"text\":\"Sale today\","
                + "\"banner_url\":\"https://127.0.0.1:" + server().getPort() + "/assets/no-banner.png\"}"));
        await(() -> notifications.getNotification(1) != null);
        assertEquals("Sale today", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void gcmManagerReportsARegistrationButOffersNothingToSend() throws Exception {
        BaseApplication app = AppUnderTest.start();
        GCMManager gcm = app.get(GCMManager.class);

        assertNull(gcm.wantToSend());
        assertTrue(gcm.doSend("registration-1"));
        assertTrue(server().kept("registration").contains("registration-1 " + app.getDmaDeviceId()));
        assertEquals("registration-1", app.getPreferences().getString("GCMManager_savedData"));
    }
}
