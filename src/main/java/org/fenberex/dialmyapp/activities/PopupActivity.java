package org.fenberex.dialmyapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import app.notify.NotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;

/**
 * Shows one inbox message (title, text and footer) in a dialog. Closing the dialog ends the
 * activity and marks the message read when it was unread.
 */
public class PopupActivity extends AppAwareActivity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_WAKE_UP = "wake_up";

    public MessageManager messageManager;

    public static Intent createPopupIntent(CompanyProfileManager profileManager, NotificationConfig notification) {
        Intent intent = new Intent(profileManager.application, PopupActivity.class);
        intent.putExtra(EXTRA_MESSAGE, notification.data.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void launchPopup(CompanyProfileManager profileManager, NotificationConfig notification) {
        launchPopupWithWakeUp(profileManager, notification, false);
    }

    /**
     * With wakeUp the popup turns the screen on and shows over the lock screen.
     */
    public static void launchPopupWithWakeUp(CompanyProfileManager profileManager, NotificationConfig notification, boolean wakeUp) {
        Intent intent = createPopupIntent(profileManager, notification);
        intent.putExtra(EXTRA_WAKE_UP, wakeUp);
        profileManager.application.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_WAKE_UP, false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }

        final NotificationConfig notification;
        try {
            notification = new NotificationConfig(messageManager, new JSONObject(String.valueOf(getIntent().getStringExtra(EXTRA_MESSAGE))));
        } catch (JSONException e) {
            BaseApplication.logError("PopupActivity: no message to show: " + e);
            finish();
            return;
        }

        String text = notification.getText();
        String footer = notification.getFooter();
        if (!TextUtils.isEmpty(footer)) {
            text = TextUtils.isEmpty(text) ? footer : text + "\n\n" + footer;
        }

        new AlertDialog.Builder(this)
                .setTitle(notification.getTitle())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        markRead(notification);
                        finish();
                    }
                })
                .show();
    }

    public final void markRead(NotificationConfig notification) {
        JSONObject message = notification.data;
        if (messageManager != null && message.optBoolean("unread") && message.has("idInProfile")) {
            messageManager.setMessageRead(message.optString("from", "SUNY"), message.optInt("idInProfile"), false);
        }
    }
}
