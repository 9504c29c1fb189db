package app.notify;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * One inbox message shown as a notification or a popup: its type ("popup", "notification" or
 * "chat"), its texts, and whether it vibrates and sounds.
 */
public class NotificationConfig {
    public final MessageManager manager;
    public final JSONObject data;

    public NotificationConfig(MessageManager manager, JSONObject data) {
        this.manager = manager;
        this.data = data != null ? data : new JSONObject();
    }

    public String getType() {
        return data.optString("type", null);
    }

    public String getText() {
        return data.optString("text", null);
    }

    public String getTitle() {
        return data.optString("title", null);
    }

    public String getFooter() {
        return data.optString("footer", null);
    }

    public boolean hasVibrate() {
        return data.optBoolean("vibrate", false);
    }

    /**
     * Vibrates once with MessageManager.VIBRATE_PATTERN.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) manager.application.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(MessageManager.VIBRATE_PATTERN, -1));
        } else {
            vibrator.vibrate(MessageManager.VIBRATE_PATTERN, -1);
        }
    }

    public boolean hasSound() {
        return data.optBoolean("sound", false);
    }

    /**
     * Plays the device's default notification sound.
     */
    public void playSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(manager.application, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
