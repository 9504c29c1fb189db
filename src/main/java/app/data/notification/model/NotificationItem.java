package app.data.notification.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an enrollment's notification history: whether it is unread, when it came, its title,
 * its message and, when it has one, the link it opens.
 */
public class NotificationItem {
    private final boolean isNew;
    private final String date;
    private final String title;
    private final String message;
    private final String link;

    public NotificationItem(boolean isNew, String date, String title, String message) {
        this(isNew, date, title, message, null);
    }

    public NotificationItem(boolean isNew, String date, String title, String message, String link) {
        this.isNew = isNew;
        this.date = date;
        this.title = title;
        this.message = message;
        this.link = link;
    }

    /** The item as MessagingService.parseNotification reads it back; "link" only when there is one. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("isNew", isNew)
                .put("date", date)
                .put("title", title)
                .put("message", message);
        return link == null ? json : json.put("link", link);
    }
}
