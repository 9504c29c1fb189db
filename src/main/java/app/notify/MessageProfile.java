package app.notify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * The inbox of one company: its messages in arrival order and how many are unread, kept as plain
 * JSON ({"profile", "logo", "messages", "unreadInProfile"}) in MessageManager.getMessageCacheFile.
 * Each message gets an "idInProfile" from the manager's store-wide counter and an "unread" flag;
 * every change of unread messages is added to the manager's store count.
 */
public class MessageProfile {
    public final MessageManager manager;
    public final String company;
    public final JSONObject json;

    public MessageProfile(MessageManager manager, String company, JSONObject json) {
        this.manager = manager;
        this.company = company;
        this.json = json != null ? json : new JSONObject();
        try {
            this.json.put("profile", company);
            if (this.json.optJSONArray("messages") == null) {
                this.json.put("messages", new JSONArray());
            }
            this.json.put("unreadInProfile", this.json.optInt("unreadInProfile", 0));
        } catch (JSONException ignore) {
        }
    }

    public int getSerializedLength() {
        return json.toString().length();
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONArray getMessages() {
        return json.optJSONArray("messages");
    }

    public int getUnreadCount() {
        return json.optInt("unreadInProfile", 0);
    }

    public void setLogo(String logo) {
        try {
            json.put("logo", logo);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Appends the message. The caller saves the profile and the store.
     */
    public void addMessage(JSONObject message, boolean unread) throws JSONException {
        message.put("idInProfile", manager.nextMessageId());
        message.put("unread", unread);
        getMessages().put(message);
        if (unread) {
            addUnread(1);
        }
    }

    public void addReadMessage(JSONObject message) throws JSONException {
        addMessage(message, false);
        saveAll();
    }

    public void removeMessage(int idInProfile) {
        int index = indexOf(idInProfile);
        if (index < 0) {
            return;
        }
        try {
            if (getMessages().getJSONObject(index).optBoolean("unread")) {
                addUnread(-1);
            }
            getMessages().remove(index);
        } catch (JSONException e) {
            BaseApplication.logError("removeMessage: " + e);
        }
        saveAll();
    }

    public void setUnread(int idInProfile, boolean unread) {
        int index = indexOf(idInProfile);
        if (index < 0) {
            return;
        }
        try {
            JSONObject message = getMessages().getJSONObject(index);
            if (message.optBoolean("unread") != unread) {
                message.put("unread", unread);
                addUnread(unread ? 1 : -1);
            }
        } catch (JSONException e) {
            BaseApplication.logError("setUnread: " + e);
        }
        saveAll();
    }

    public void markAllRead() {
        try {
            JSONArray messages = getMessages();
            int read = 0;
            for (int i = 0; i != messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optBoolean("unread")) {
                    message.put("unread", false);
                    read++;
                }
            }
            addUnread(-read);
        } catch (JSONException e) {
            BaseApplication.logError("markAllRead: " + e);
        }
        saveAll();
    }

    public void clearMessages() {
        try {
            addUnread(-getUnreadCount());
            json.put("messages", new JSONArray());
        } catch (JSONException e) {
            BaseApplication.logError("clearMessages: " + e);
        }
        saveAll();
    }

    public void save() {
        File file = MessageManager.getMessageCacheFile(company, manager.application);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        } catch (IOException e) {
            BaseApplication.logError("cannot save messages of " + company + ": " + e);
        }
    }

    private void saveAll() {
        save();
        manager.saveStore();
    }

    private void addUnread(int delta) throws JSONException {
        json.put("unreadInProfile", Math.max(0, getUnreadCount() + delta));
        manager.addUnreadCount(delta);
    }

    private int indexOf(int idInProfile) {
        JSONArray messages = getMessages();
        for (int i = 0; i != messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && message.optInt("idInProfile", -1) == idInProfile) {
                return i;
            }
        }
        return -1;
    }
}
