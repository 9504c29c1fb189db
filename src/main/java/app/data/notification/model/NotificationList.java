package app.data.notification.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An enrollment's notification history, stored as JSON:
 * {"enrollmentCode": ..., "notificationList": [item, ...]}.
 */
public class NotificationList {
    private String enrollmentCode;
    private List<NotificationItem> items;

    public NotificationList(String enrollmentCode, NotificationItem item) {
        this(enrollmentCode, new ArrayList<>());
        items.add(item);
    }

    public NotificationList(String enrollmentCode, List<NotificationItem> items) {
        this.enrollmentCode = enrollmentCode;
        this.items = items;
    }

    public List<NotificationItem> getItems() {
        return items;
    }

    public void setItems(List<NotificationItem> items) {
        this.items = items;
    }

    public void setEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
    }

    /** The JSON that MessagingService.parseNotificationList reads back. */
    public String toJson() {
        try {
            JSONArray list = new JSONArray();
            for (NotificationItem item : items) {
                list.put(item.toJson());
            }
            // A missing enrollment code is written as "", since a null one would drop the key.
            return new JSONObject()
                    .put("enrollmentCode", enrollmentCode == null ? "" : enrollmentCode)
                    .put("notificationList", list)
                    .toString();
        } catch (JSONException e) {
            // Not thrown: every name is given and no value is a number.
            throw new IllegalStateException(e);
        }
    }
}
