package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.company.profiles.ProfileContact;
import app.config.Flags;

import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * Shows IncomingCallActivity for a ringing call whose profile has an incoming URL and no
 * outgoing-after-finish URL.
 */
public class IncomingCallReceiver extends AbstractCallReceiver {

	public IncomingCallReceiver(PhoneManager phoneManager) {
		super(phoneManager, "IncomingCallReceiver");
	}

	@Override
	public boolean isStateProcessable(ProfileContact pc) {
		if (TextUtils.isEmpty(pc.getIncoming())) return false;
		return !pc.hasOutgoingAfterFinish();
	}

	public void startIncomingActivity(final Bundle extras, final Context context) {
		logInfo("starting IncomingCallActivity");

		Intent dialog = new Intent(context, IncomingCallActivity.class);
		dialog.putExtra("contact_point",extras.getString("contact_point"));
		dialog.putExtra("url", extras.getString("url"));
		dialog.putExtra("profile json", extras.getString("profile json"));
		dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(dialog);
	}

	@Override
	public void onInterceptMessage(final Message msg, Handler handler) {
		// msg.obj carries the Context. what 0 polls the call state, and what 1 shows the screen.
		final Context ctx = (Context) msg.obj;
		switch (msg.what) {
			case 0: {
				boolean idle = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

				logInfo("Idle: " + idle);

				// Both delays come from preferences. The defaults are 50 ms between re-checks and
				// 700 ms before showing the screen.
				if (!idle && !ContextWrapperEx.getPowerManager(ctx).isScreenOn()) {
					// call is ringing with the screen off: analyze again later
					Message message = handler.obtainMessage(0, 0, 0, ctx);
					message.setData(msg.getData());
					handler.sendMessageDelayed(message,
							application.getPreferences().getInt("DMA_HANDLER_ANALYZE_DELAY_ICR", 50));
				} else {
					Message message = handler.obtainMessage(1, 0, 0, ctx);
					message.setData(msg.getData());
					handler.sendMessageDelayed(message,
							application.getPreferences().getInt("DMA_HANDLER_DELAY_IDLE_DELAY_ICR", 700));
				}
				break;
			}
			case 1: {
				final Bundle extras = msg.getData();
				String contactPoint = extras.getString("contact_point");
				// && binds tighter than ||, so either a contact point starting with ** or
				// hangup_call ends the call. The screen is shown either way.
				if (contactPoint != null && contactPoint.startsWith("**") || extras.getBoolean("hangup_call")) {

					application.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							phoneManager.endCall();
						}
					});
				}
				startIncomingActivity(extras, ctx);
				break;
			}
		}
	}

	@Override
	public String extractPhoneNumber(Intent intent) {
		return intent.getStringExtra("incoming_number");
	}

	@Override
	public void onReceive(final ReceivingManager manager, final AppReceiver receiver, final Intent intent) {
		final String state = intent.getStringExtra("state");

		logInfo("onReceive, state=" + state + " phoneNumber="
				+ intent.getStringExtra("incoming_number") + " phoneNUmber1=" + intent.getStringExtra("android.intent.extra.PHONE_NUMBER") );

        // A failure reading this preference is ignored, and handling continues.
        try {
			if (application.getPreferences().getBoolean("dma_do_not_use_incoming_receiver", Flags.doNotUseIncomingReceiver)) {
                logInfo("DO_NOT_USE_INCOMING_RECEIVER == true; stop INCOMING_RECEIVER");
                return;
            }
        }catch (Throwable e) {
            //skip
        }

		// Only RINGING is handled; other states are dropped.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// Above API 28, overlay permission is required. On API 28 only Xiaomi devices are
			// checked. Without the permission, the call is ignored.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				if (!Settings.canDrawOverlays(application)) {
					logInfo("android version is 10 or greater. Draw overlay permissions is not granted, quiting");
					return;
				}
			}
			else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
				if (!Settings.canDrawOverlays(application)) {
					logInfo("android version is 9, xiaomi is manufacturer. Draw overlay permissions is not granted, quiting");
					return;
				}
			}

			super.onReceive(manager, receiver, intent);
		}
	}

	@Override
	public String getProfileUrl(ProfileContact pc) {
		return pc.getIncoming();
	}

	@Override
	public boolean handleProfileFound() {
		return false;
	}

	@Override
	public int getCallState() {
		return TelephonyManager.CALL_STATE_RINGING;
	}
}
