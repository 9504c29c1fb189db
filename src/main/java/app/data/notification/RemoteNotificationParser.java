package app.data.notification;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.data.notification.model.NotificationItem;

/**
 * Turns a received push into an unread history item: its title, its body (or alert, as Marketing
 * Cloud pushes carry it), its "redirect" link if any, dated now in ISO 8601 UTC.
 */
public class RemoteNotificationParser {

    public NotificationItem parse(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String body = data.get("body");
        String text = body == null || body.trim().isEmpty() ? data.get("alert") : body;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Title and message are written as "" when absent: the history reader needs both keys.
        return new NotificationItem(true, iso.format(new Date()), orEmpty(data.get("title")),
                orEmpty(text), data.get("redirect"));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
