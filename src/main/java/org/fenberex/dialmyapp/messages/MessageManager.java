/*
 * Stores per-company message conversations and a small store state (the unread total and the next
 * message id), and turns incoming messages into stored chat entries and Android notifications.
 * Incoming JSON enters through onMessage, which resolves the sender's company profile and then
 * either shows a web notification or saves the message through storeMessage; popup, notification
 * and chat types then go to handleNotification. Conversations sit in an LRU cache that loads each
 * company's JSON file on a miss. cacheLock guards the cache and store changes, and the listeners
 * list uses its own monitor. storeState must be loaded (onStartup calls loadStore) before
 * updateNotification reads it.
 */
package org.fenberex.dialmyapp.messages;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.company.profiles.CompanyProfile;
import app.notify.MessageProfile;
import app.notify.NotificationConfig;
import lib.core.sdk.res.Drawables;
import lib.core.sdk.res.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.PowerUtils;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;

public class MessageManager extends DiscoverableSubsystem {
    /**
     * Android vibration pattern in milliseconds: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s,
     * pause 1 s.
     */
    public static final long[] VIBRATE_PATTERN = new long[] {1000, 1000, 1000, 1000, 1000};

    /**
     * Every notify method walks this list while holding its monitor and calls listeners on the
     * caller's thread, so a callback must not add or remove listeners during that walk.
     */
    public final List<MessageManager.Listener> listeners = new ArrayList<MessageManager.Listener>();

    /**
     * Holds "unreadInStore" and "nextIdInStore". It is null until loadStore or initStore runs, and
     * saveStore writes it to messages.json.
     */
    public JSONObject storeState;
    /**
     * Keyed by company name; entries are weighed by serialized length rather than counted.
     */
    public LruCache<String, MessageProfile> conversationCache;

    /**
     * Shared monitor for cache lookups in the mutating methods and for storeState updates. Java
     * monitors are reentrant, so saveStore can call updateNotification while storeMessage already
     * holds it.
     */
    public final Object cacheLock = new Object();
    /**
     * Dereferenced without a null check by onMessage, storeMessage and the notification builders,
     * so it must be set before messages arrive.
     */
    public CompanyProfileManager profileManager;

    /**
     * Fetches bitmaps asynchronously. The notifications that use a logo or banner are posted only
     * from its success callbacks.
     */
    public IconManager iconManager;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public class ConversationCache extends LruCache<String, MessageProfile> {
        public ConversationCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public MessageProfile create(String key) {
            // A missing file or unparseable JSON both give null, so callers treat that company as
            // having no conversation.
            File file = getMessageCacheFile(key, application);
            if (file.exists()) {
                String stream = StreamUtils.getStreamContents(file);

                try {
                    return new MessageProfile(MessageManager.this, key, new JSONObject(stream));
                } catch (JSONException e) {
                    return null;
                }
            }

            return null;
        }

        @Override
        public int sizeOf(String s, MessageProfile profile) {
            return profile.getSerializedLength();
        }
    }

    public MessageManager(Context context) {
        super(context, "MessageManager");

        // The preference is counted in 1024-unit blocks. For example, 128 becomes a maxSize of
        // 131072 serialized-length units.
        final int lruMaxBlocks = application.getPreferences().getInt("DMA_DEFAULT_LRU_MAX_BLOCKS_MM", 128);
        conversationCache = new ConversationCache(lruMaxBlocks * 1024);
    }

    /**
     * Turns URLEncoder's form encoding into path-style encoding. Spaces become %20, and ! ' ( ) ~
     * are restored. For example, "A&B Co (NY)" is form-encoded as "A%26B+Co+%28NY%29" and returned
     * as "A%26B%20Co%20(NY)". If UTF-8 encoding fails, the raw value is returned.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Callbacks arrive synchronously from the notify methods on whatever thread changed the data.
     * The int given to onUnreadCountChanged is the idInProfile passed to removeMessage.
     */
    public static abstract class Listener {
        public abstract void onMessageReceived(JSONObject message);

        public abstract void onUnreadCountChanged(String company, int messageId);

        public abstract void onChatUnreadChanged(String company, int idInProfile, boolean unread);

        public abstract void onChatCleared(String company);

        public abstract void onChatMarkedRead(String company);
    }

    /**
     * Builds the file name from the company's UTF-8 bytes in URL-safe Base64 without padding or
     * wrapping, so any company string gives a valid file name. For example, "Acme" maps to
     * "QWNtZQ". The mkdirs call on each lookup makes sure the directory exists before the file is
     * read or written.
     */
    public static File getMessageCacheFile(String company, BaseApplication application) {
        File dir = new File(application.getConfiguration().getFilesDir(application), "messages.dir");

        dir.mkdirs();

        String name = null;

        try {
            name = Base64.encodeToString(company.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
        }

        return new File(dir, name);
    }

    public static File getStoreFile(BaseApplication application) {
        return new File(application.getConfiguration().getFilesDir(application), "messages.json");
    }

    /**
     * The channel inbox notifications are posted to; on API 26+ it is created before use.
     */
    public final String notificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.getNotificationManager().createNotificationChannel(new NotificationChannel(
                    InjectingRef.INFO_CHANNEL_ID, InjectingRef.INFO_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return InjectingRef.INFO_CHANNEL_ID;
    }

    /**
     * Posts with ID 1, so each new inbox summary replaces the previous one and never collides with
     * web notifications, which use ID 0.
     */
    public final void showNotification(NotificationCompat.Builder builder, List<JSONObject> unreadMessages) {
        Notification n;

        if(unreadMessages != null) {
            // With a list of unread messages, their count becomes the notification's badge number.
            builder.setNumber(unreadMessages.size());
        }

        n = builder.build();
        n.defaults |= Notification.DEFAULT_LIGHTS;
        // This assignment replaces every flag the builder set with just lights and auto-cancel.
        n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        application.getNotificationManager().notify(1, n);
    }

    public void notifyMessageReceived(JSONObject message) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onMessageReceived(message);
            }
        }
    }

    public void notifyChatUnreadChanged(String company, int messageId, boolean unread) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onChatUnreadChanged(company, messageId, unread);
            }
        }
    }

    public void notifyUnreadCountChanged(String company, int id) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onUnreadCountChanged(company, id);
            }
        }
    }

    public final void notifyChatMarkedRead(String company) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onChatMarkedRead(company);
            }
        }
    }


    public void notifyChatCleared(String company) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onChatCleared(company);
            }
        }
    }

    /**
     * The web message is stored as already read, and only when a conversation for the company is
     * already cached or on disk. Listeners are notified in either case, and also when building the
     * JSON fails.
     */
    public void addWebMessage(String company, String subject, String html) {
        JSONObject message = new JSONObject();
        try {
            message.put("from", company);
            message.put("to", company);
            message.put("subject", subject);
            message.put("html", html);
            message.put("unread", false);

            synchronized (cacheLock) {
                MessageProfile profile = conversationCache.get(company);
                if (profile!= null) {
                    profile.addReadMessage(message);
                }
            }
        } catch (JSONException ignore) {
        }
        notifyMessageReceived(message);
    }

    /**
     * Marks every message in the conversation read, then fires onChatCleared. Nothing is created
     * if the company has no conversation.
     */
    public void clearChat(String company) {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile != null) {
                profile.markAllRead();
            }
        }
        notifyChatCleared(company);
    }

    /**
     * A corrupt messages.json is deleted. When nothing could be parsed and no state is held yet,
     * initStore creates and saves a fresh store. A missing file leaves an already loaded
     * storeState in place.
     */
    public final void loadStore(BaseApplication application) {
        String s = StreamUtils.getStreamContents(getStoreFile(application));
        if (s != null) {
            try {
                storeState = new JSONObject(s);
            } catch (JSONException e) {
                getStoreFile(application).delete();
            }
        }

        if (storeState == null) {
            initStore();
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Writes the store as JSON indented by two spaces. I/O and JSON errors are dropped silently,
     * and the inbox notification is refreshed afterwards in every case.
     */
    public void saveStore() {
        try {
            String data = storeState.toString(2);
            File storeFile = getStoreFile(application);
            try {
                FileOutputStream out = new FileOutputStream(storeFile);
                PrintWriter writer = new PrintWriter(out);
                writer.print(data);
                writer.flush();
                writer.close();
                out.flush();
                out.close();
            } catch (IOException e2) {
            }
        } catch (JSONException e1) {
        }
        updateNotification(null);
    }

    /**
     * Popup messages are handled on the UI thread: the screen is woken, vibration and sound are
     * played if the message asks for them, the popup is launched and the summary is refreshed.
     * Notification and chat types only take a dim wake lock and refresh the summary. Any other
     * type does nothing.
     */
    public void handleNotification(final NotificationConfig notification) {
        final String type = notification.getType();

        if ("popup".equals(type)) {
            application.runOnUiThread(new Runnable() {
                public void run() {
                    PowerManager.WakeLock wl = application.getPowerManager().newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app.example popup screen lock");
                    try {
                        int lockTimeout = application.getPreferences().getInt("DMA_WAKE_LOCK_TIMEOUT_MM", 5 * 1000);
                        // The timeout comes from preferences in milliseconds. The default of 5000
                        // holds the screen on for 5 s, and a negative value skips acquiring the
                        // lock.
                        if (lockTimeout >= 0)
                            wl.acquire(lockTimeout);
                    } catch (Throwable ignore) {
                    }

                    if (notification.hasVibrate()) {
                        notification.vibrate();
                    }

                    if (notification.hasSound()) {
                        notification.playSound();
                    }

                    PopupActivity.launchPopupWithWakeUp(profileManager, notification, true);
                    updateNotification(notification);
                }
            });
        } else if ("notification".equals(type) || "chat".equals(type)) {
            PowerUtils.getInstance().acquireWakeLock(application, PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, notification.getText(), SystemClock.uptimeMillis(), false);
            updateNotification(notification);
        }
    }

    /**
     * Requires a "text" key. Without it, the JSONException is logged and nothing is posted. Web
     * notifications use ID 0, so each one replaces the last.
     */
    public final void showWebNotification(JSONObject message, CompanyProfile companyProfile) {
        try {
            String subject = message.getString("text");
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(application, notificationChannel());
            String prefix = ViewProfileActivity.getProfileBaseUrl(profileManager.application.getApplicationContext());
            String url = prefix + urlEncode(companyProfile.getProfileName());

            Intent intent = ViewProfileActivity.createProfileIntent(profileManager, companyProfile, url, message.toString());

            PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());

            final String logo = companyProfile.getLogo();

            builder.setContentTitle(companyProfile.getProfileName())
                  .setContentText(subject)
                  .setSmallIcon(Drawables.dma_ic_stat_notify_lucy)
                  .setAutoCancel(true)
                  .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                  .setVibrate(VIBRATE_PATTERN)
                  .setContentIntent(pendingIntent);

            // Without a logo the launcher icon is used and the notification is posted at once.
            // Otherwise it is posted only when the logo fetch succeeds.
            if (logo == null) {
                builder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), Drawables.dma_ic_launcher_lucy));
                application.getNotificationManager().notify(0, builder.build());
            } else {
                iconManager.getData(logo, new ITypedCallback<Bitmap>() {
                    @Override
                    public void onSucceed(Bitmap value) {
                        builder.setLargeIcon(value);
                        application.getNotificationManager().notify(0, builder.build());
                    }
                });
            }
        } catch (JSONException e) {
            BaseApplication.logError(e.getMessage());
        }
    }

    /**
     * A non-null argument is returned unchanged. With null, the method scans companies in
     * profile-manager order, skips conversations whose unreadInProfile is 0, and wraps the first
     * message flagged unread. It returns null when none is found.
     */
    public final NotificationConfig findUnreadMessage(NotificationConfig unreadMessage) {
        if (unreadMessage == null) {
            for (CompanyProfile profile : profileManager.getCompanyProfiles()) {
                MessageProfile chat = getChat(profile.getProfileName());
                if (chat==null)
                    continue;

                JSONObject json = chat.getJson();
                if (json == null || json.optInt("unreadInProfile")==0)
                    continue;

                JSONArray messages = json.optJSONArray("messages");
                if (messages != null) {
                    for (int i = 0; i != messages.length(); i++) {
                        JSONObject message = messages.optJSONObject(i);

                        if (message.optBoolean("unread")) {
                            unreadMessage = new NotificationConfig(this, message);
                            break;
                        }
                    }
                }

                if (unreadMessage != null) {
                    break;
                }
            }
        }

        return unreadMessage;
    }

    /**
     * Uses the same filter as findUnreadMessage but collects every unread message across all
     * companies. Calling getChat can load conversations from disk into the cache.
     */
    public List<JSONObject> getUnreadMessages() {
        List<JSONObject> result = new ArrayList<JSONObject>();

        for (CompanyProfile profile : profileManager.getCompanyProfiles()) {
            MessageProfile chat = getChat(profile.getProfileName());
            if (chat==null) {
                continue;
            }

            JSONObject json = chat.getJson();
            if (json == null || json.optInt("unreadInProfile")==0) {
                continue;
            }

            JSONArray messages = json.optJSONArray("messages");
            if (messages != null) {
                for (int i = 0; i != messages.length(); i++) {
                    JSONObject message = messages.optJSONObject(i);
                    if (message.optBoolean("unread")) {
                        result.add(message);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds the inbox summary notification (ID 1) from the store's unread total. Without a
     * banner, the path runs to notifyWithIcon. With a banner, IconCallback runs first, and the
     * post can then happen after this lock has been released.
     */
    public final void updateNotification(final NotificationConfig notification) {
        synchronized (cacheLock) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(application, notificationChannel());

            boolean doNotMakeNoise;

            NotificationConfig unreadMessage;
            String logoUrl;
            List<JSONObject> unreadMessages = null;
            String bannerUrl = null;

            try {
                // A missing key throws and falls through to the catch branch. A null storeState is
                // not handled, so the store must be loaded first.
                int unread = storeState.getInt("unreadInStore");

                // Zero unread removes the summary notification entirely.
                if (unread == 0) {
                    application.getNotificationManager().cancel(1);
                    return;
                }

                switch (unread) {
                case 1:
                    unreadMessage = notification;

                    // The counter can say 1 while no message is flagged unread. In that case the
                    // summary is cancelled rather than shown empty.
                    if (unreadMessage == null) {
                        unreadMessage = findUnreadMessage(null);
                        if (unreadMessage == null) {
                            application.getNotificationManager().cancel(1);
                            return;
                        }
                    } 

                    logoUrl = unreadMessage.data.optString("logo", null);
                    bannerUrl =  unreadMessage.data.optString("banner_url", null);
                    // The refresh stays silent only when no new message triggered it and there is
                    // no banner. For example, a startup refresh of a banner-less message makes no
                    // sound, but the same refresh with a banner may.
                    doNotMakeNoise = notification == null && bannerUrl == null;

                    // The message text fills the title slot and its title fills the content slot,
                    // and tapping opens the popup for that message.
                    builder.setContentTitle(unreadMessage.getText())
                           .setContentText(unreadMessage.getTitle())
                           .setSubText(unreadMessage.getFooter())
                           .setContentIntent(createPendingIntent(PopupActivity.createPopupIntent(profileManager, unreadMessage)));
                   
                    if (!doNotMakeNoise) {
                        builder.setTicker(unreadMessage.getText());
                    }
                    break;
                // More than one unread: a count summary that opens either one chat or the whole
                // inbox.
                default:
                    unreadMessages = getUnreadMessages();
                    unreadMessage = notification;
                    doNotMakeNoise = notification == null;
                    logoUrl = null;

                    // The chat, logo and banner are kept only when every unread message has the same sender
                    String chat = null;
                    // optString returns an empty string for missing keys, and the later isEmpty
                    // check treats an empty banner as absent. For example, senders A, A, B reset
                    // chat to null at B, so the inbox opens. Senders A, A keep A's chat with the
                    // first message's logo and banner.
                    for (JSONObject message : unreadMessages) {
                        String logo = message.optString("logo");
                        String banner = message.optString("banner_url");
                        String from = message.optString("from");
                        if (chat==null) {
                            chat = from;
                            logoUrl = logo;
                            bannerUrl = banner;
                        } else if (!chat.equals(from)) {
                            chat = null;
                            bannerUrl = null;
                            logoUrl = null;
                            break;
                        }
                    }

                    // The unread count is formatted into the title string resource.
                    builder.setContentTitle(application.getString(Strings.notification_text_unread_messages, unreadMessages.size()))
                           .setContentText(application.getString(Strings.notification_text_content));

                    // The ticker is set only when a new message triggered the update, not on a
                    // plain refresh.
                    if (notification != null) {
                        builder.setTicker(application.getString(Strings.notification_text_unread_messages, unreadMessages.size()));
                    }

                    Intent intent;
                    // The intent is chosen by the sender check above: a single sender opens that
                    // company's chat, and mixed senders open the inbox.
                    if (chat==null) {
                        intent = InboxActivity.newIntent(application);
                    } else {
                        intent = ViewChatActivity.createChatIntent(profileManager, profileManager.findCompanyProfile(chat));
                    }

                    builder.setContentIntent(createPendingIntent(intent));
                    break;
                }

            }
            catch (JSONException e){
                // Fallback when the store is malformed: the triggering config is used and noise is
                // allowed.
                unreadMessage = notification;
                logoUrl = null;
                doNotMakeNoise = false;
            }

            builder.setSmallIcon(Drawables.dma_ic_stat_notify_lucy);

            // In the multi-message case a plain refresh has no config, so sound and vibration are
            // set only when a specific message asks for them.
            if (!doNotMakeNoise && unreadMessage!=null) {
                if (unreadMessage.hasSound()) {
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                if (unreadMessage.hasVibrate()) {
                    builder.setVibrate(VIBRATE_PATTERN);
                }
            }

            // A non-empty banner is fetched first as the big picture. IconCallback then continues
            // to the logo and the post.
            if (!TextUtils.isEmpty(bannerUrl)) {
                iconManager.getData(bannerUrl, new IconCallback(builder, unreadMessages, logoUrl));
            } else {
                notifyWithIcon(builder, logoUrl, unreadMessages);
            }
        }
    }

    /**
     * Every summary PendingIntent uses request code 0, with flags taken from Utils.
     */
    public final PendingIntent createPendingIntent(Intent intent) {
        return PendingIntent.getActivity(application, 0, intent, Utils.getPendingIntentFlag());
    }

    /**
     * After removing the message, listeners receive onUnreadCountChanged with the removed
     * idInProfile.
     */
    public void removeMessage(String company, int idInProfile) {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile!= null) {
                profile.removeMessage(idInProfile);
            }
        }
        notifyUnreadCountChanged(company, idInProfile);
    }


    /**
     * Changes the store-wide unread total by a signed amount and clamps it at zero. For example, 2
     * plus -5 gives 0. The new value is only in memory until the next saveStore.
     */
    public void addUnreadCount(int howMuch) throws JSONException {
        synchronized (cacheLock) {
            if (storeState == null) {
                loadStore(application);
            }

            int unreadInStore = storeState.optInt("unreadInStore", 0) + howMuch;
            if (unreadInStore < 0) {
                unreadInStore = 0;
            }
            storeState.put("unreadInStore", unreadInStore);
        }
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void storeMessage(final JSONObject messageWithLogo, boolean unread) {
        // A message without "from" falls back to "SUNY". A sender with no known company profile is
        // dropped without notifying listeners.
        String from = messageWithLogo.optString("from", "SUNY");
        CompanyProfile companyProfile = profileManager.findCompanyProfile(from);
        if (companyProfile == null) {
            return;
        }

        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(from);
            // On a cache miss with no file on disk, a new conversation is started for the sender.
            if (profile == null) {
                profile = new MessageProfile(this, from, null);
                profile.setLogo(companyProfile.getLogo());
            }

            try {
                profile.setLogo(companyProfile.getLogo());
                // The message is added, the conversation file is saved, and then the store is
                // saved. saveStore also refreshes the summary notification. JSON errors here are
                // swallowed, but listeners are still told the message arrived.
                profile.addMessage(messageWithLogo, unread);
                profile.save();
                saveStore();
            } catch (JSONException ignore) {
            }
        }
        
        notifyMessageReceived(messageWithLogo);
    }

    /**
     * Second stage after a banner fetch: it places the banner as a big picture, then hands the
     * same builder, list and logo to notifyWithIcon.
     */
    public class IconCallback extends ITypedCallback<Bitmap> {
        public final NotificationCompat.Builder builder;
        public final List<JSONObject> messages;
        public final String logoUrl;

        public IconCallback(NotificationCompat.Builder builder, List<JSONObject> messages, String logoUrl) {
            this.builder = builder;
            this.messages = messages;
            this.logoUrl = logoUrl;
        }

        @Override
        public void onSucceed(Bitmap value) {
            // A failed banner fetch can deliver null. The notification then proceeds without a big
            // picture.
            if (value != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(value));
            }
            notifyWithIcon(builder, logoUrl, messages);
        }
    }

    /**
     * Final stage before posting. A null logo uses the launcher icon synchronously, while any
     * other value waits for the fetch callback before showNotification runs.
     */
    public final void notifyWithIcon(final NotificationCompat.Builder builder, String logoUrl, final List<JSONObject> messages) {
        if (logoUrl == null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(), Drawables.dma_ic_launcher_lucy));
            showNotification(builder, messages);
        } else {
            iconManager.getData(logoUrl, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(Bitmap value) {
                    builder.setLargeIcon(value);
                    showNotification(builder, messages);
                }
            });
        }
    }


    /**
     * Sets the message's unread flag to the given value, then fires onChatUnreadChanged with the
     * same arguments.
     */
    public void setMessageRead(String company, int idInProfile, boolean unread) {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile!= null) {
                profile.setUnread(idInProfile, unread);
            }
        }
        notifyChatUnreadChanged(company, idInProfile, unread);
    }


    @Override
    public void onMessage(final JSONObject message) {
        String from = message.optString("from", "SUNY");

        profileManager.requestCompanyProfile(from, new ITypedCallback<CompanyProfile>(){
            @Override
            public void onSucceed(CompanyProfile companyProfile) {
                final String type = message.optString("type", null);

                if ("web".equals(type) && companyProfile != null) {
                    showWebNotification(message, companyProfile);
                } else {
                    if (companyProfile != null) {
                        try {
                            // The company's logo is copied into the message so the notification
                            // builders can find it under "logo".
                            message.put("logo", companyProfile.getLogo());
                        } catch (JSONException e) {
                        }
                    }

                    // Popup messages are stored as read; every other type is stored as unread.
                    storeMessage(message, !"popup".equals(type));

                    if ("popup".equals(type) || "notification".equals(type) || "chat".equals(type)) {
                        final NotificationConfig notificationConfig = new NotificationConfig(MessageManager.this, message);
                        handleNotification(notificationConfig);
                    }
                }
            }
        });
    }

    @Override
    public void onStartup() {
        super.onStartup();
        loadStore(application);

        this.execute(new Runnable() {
            @Override
            public void run() {
                updateNotification(null);
            }
        });
    }

    /**
     * Clears the conversation's messages through clearMessages, then fires onChatMarkedRead.
     */
    public void markChatRead(String company) {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile != null) {
                profile.clearMessages();
            }
        }
        notifyChatMarkedRead(company);
    }


    /**
     * A fresh store starts with zero unread and ids from 1. Saving it also refreshes the
     * notification, which is cancelled because the unread total is zero.
     */
    public final void initStore() {
        storeState = new JSONObject();

        try {
            storeState.put("unreadInStore", 0);
            storeState.put("nextIdInStore", 1);
        } catch (JSONException e) {
        }
        saveStore();
    }

    /**
     * Reads the cache without cacheLock. A miss loads the company's file from disk.
     */
    public MessageProfile getChat(String company) {
        return conversationCache.get(company);
    }

    /**
     * Fills a caller's JSON with the conversation's messages and unread count. A company with no
     * conversation gets an empty array and 0, so the keys are always present.
     */
    public JSONObject putChatMessages(JSONObject json, String company) throws JSONException {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile != null) {
                json.put("messages", profile.getMessages());
                json.put("unreadInProfile", profile.getUnreadCount());
            } else {
                json.put("messages", new JSONArray());
                json.put("unreadInProfile", 0);
            }

            return json;
        }
    }

    /**
     * Hands out store-wide ids in increasing order. For example, if nextIdInStore is 7, this
     * returns 7 and stores 8. The counter is persisted only by the next saveStore, and a store
     * without the key throws.
     */
    public int nextMessageId() throws JSONException {
        synchronized (cacheLock) {
            if (storeState == null) {
                loadStore(application);
            }
            int id = storeState.getInt("nextIdInStore");

            storeState.put("nextIdInStore", id + 1);

            return id;
        }
    }

    /**
     * Like putChatMessages but writes only the count, with 0 for a company that has no
     * conversation.
     */
    public JSONObject putUnreadCount(JSONObject json, String company) throws JSONException {
        synchronized (cacheLock) {
            MessageProfile profile = conversationCache.get(company);
            if (profile != null) {
                json.put("unreadInProfile", profile.getUnreadCount());
            } else {
                json.put("unreadInProfile", 0);
            }
            return json;
        }
    }
}
