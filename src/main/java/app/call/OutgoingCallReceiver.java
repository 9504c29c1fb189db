package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import app.company.profiles.ProfileContact;
import app.config.Flags;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.phone.PhoneManager;

/**
 * Detects outgoing calls through NEW_OUTGOING_CALL or, when the flag allows, through an OFFHOOK
 * that did not follow RINGING. Subclasses reuse it with other URLs and call states.
 */
public class OutgoingCallReceiver extends AbstractCallReceiver {
	/**
	 * Static and volatile, so it is shared by all instances. Once set by NEW_OUTGOING_CALL it
	 * disables the phone-state fallback, and nothing in this class clears it.
	 */
	public static volatile boolean callHandled;
	/**
	 * The previous broadcast's state. It tells an outgoing OFFHOOK apart from an answered incoming
	 * call.
	 */
	public String lastState = null;

	public OutgoingCallReceiver(PhoneManager phoneManager) {
		super(phoneManager, "OutgoingCallReceiver");
	}

	public OutgoingCallReceiver(PhoneManager phoneManager, String name) {
		super(phoneManager, name);
	}

	@Override
	public boolean isStateProcessable(ProfileContact pc) {
		return !pc.hasOutgoingAfterFinish();
	}

	@Override
	public void prepareProfile(ProfileContact pc, Context ctx) {
		/*just override this method*/
	}

	/**
	 * Reaches the base onReceive, bypassing this class's override.
	 */
	public final void forwardOnReceive(final ReceivingManager manager, final AppReceiver receiver,
	                              final Intent intent) {
		super.onReceive(manager, receiver, intent);
	}

	@Override
	public void onNumberResolved(String number) {
	}


	public void startOutgoingActivity(final Bundle extras,  final Context context) {
		logInfo("in startActivity");

		// A stored intent JSON takes priority. If it fails to parse, null is passed to
		// startActivity.
		String intentString = extras.getString("intent");
		if(intentString != null) {
			JSONObject intent = null;
			try {
				intent = new JSONObject(intentString);
			} catch ( JSONException e) {
				intent = null;
			}
			logInfo("startactivity " + intent);
			application.startActivity(intent);
		} else {
			final Intent activityIntent = new Intent(application, OutgoingCallActivity.class);
			activityIntent.putExtra("contact_point",extras.getString("contact_point"));
			activityIntent.putExtra("hangup_call", extras.getBoolean("hangup_call"));
			activityIntent.putExtra("url", extras.getString("url"));
			activityIntent.putExtra("profile json", extras.getString("profile json"));
			activityIntent.putExtra("originalPhoneNumber", extras.getString("originalPhoneNumber"));
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			logInfo("start activity" + activityIntent.toString());

			// Waits the preference delay, default 0 ms, before queueing. The activity is launched
			// by a worker from the intent URI, and the work runs non-expedited once the expedited
			// quota is spent.
			int sleepBeforeStartLoadProfileActivityACR = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
			application.executeDelayed(new Runnable() {
				@Override
				public void run() {

					Data.Builder dataBuilder = new Data.Builder();
					dataBuilder.putString("activityIntentString", activityIntent.toUri(Intent.URI_INTENT_SCHEME));
					Data data = dataBuilder.build();

					WorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(StartActivityWorker.class)
							.setInputData(data).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
							.build();

					WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
				}
			}, sleepBeforeStartLoadProfileActivityACR, TimeUnit.MILLISECONDS);
		}

	}

	public void tryEndCall(Message msg) {
		logInfo("try end call");
		final Bundle extras = msg.getData();
		String contactPoint = extras.getString("contact_point");
		// A ** prefix or an existing hangup_call flag marks the call for the activity to end.
		if (contactPoint != null && contactPoint.startsWith("**") || extras.getBoolean("hangup_call")) {
			msg.getData().putBoolean("hangup_call", true);
		}
		startOutgoingActivity(msg.getData(),  (Context) msg.obj);
	}

	@Override
	public void onInterceptMessage(final Message msg, Handler handler) {
		BaseApplication.logInfo("in callReceiverHandleMessage");

		final Context ctx = (Context) msg.obj;
		switch (msg.what) {
			case 0: {
				final boolean idle = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

				logInfo("Idle: " + idle);

				// While the state is still idle, this polls every 50 ms and counts the checks in
				// TriesCount. With the default of 30, the 31st check gives up and shows the
				// activity anyway.
				if (idle) {
					final Message handle = handler.obtainMessage(0, 0, 0, ctx);
					if(msg.getData() != null) {
						int counter = msg.getData().getInt("TriesCount") + 1;
						if (counter > application.getPreferences().getInt("DMA_MAX_NUMBER_OF_TRIES_OCR", 30)) {
							Message noCall = handler.obtainMessage(1, 0, 0, ctx);
							noCall.setData(msg.getData());
							handler.sendMessageDelayed(noCall, 50);
							return;
						} else {
							msg.getData().putInt("TriesCount", counter);
						}
					}
					handle.setData(msg.getData());
					handler.sendMessageDelayed(handle, 50);
				}
				else {
					logInfo("Final delay");
					final Message handle = handler.obtainMessage(1, 0, 0, ctx);
					handle.setData(msg.getData());
					handler.sendMessageDelayed(handle, application.getPreferences().getInt("DMA_FINAL_DELAY_OCR", 0));
				}
				break;
			}
			case 1: {
				tryEndCall(msg);
				break;
			}
		}
	}

	@Override
	public String extractPhoneNumber(Intent intent) {
		// The outgoing broadcast carries the dialed number; phone-state broadcasts carry
		// incoming_number.
		if (Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
			return intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		else {
			return intent.getStringExtra("incoming_number");
		}
	}

	@Override
	public void onReceive(final ReceivingManager manager, final AppReceiver receiver, final Intent intent) {
		if(intent == null) {
			BaseApplication.logInfo("intent is null, quitting");
			return;
		}
		logInfo("onReceiveAction=" + intent.getAction() + " state=" + intent.getStringExtra("state"));

		// Nothing is intercepted behind the lock screen. lastState is still recorded so the next
		// OFFHOOK is judged correctly.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			logInfo("skipping call interception");
			try {
				lastState = intent.getStringExtra("state");
			} catch (Throwable t) {
			}
			return;
		}

		// getCallState is IDLE only in this class, so subclasses skip this branch.
		if (getCallState() == TelephonyManager.CALL_STATE_IDLE && Intent.ACTION_NEW_OUTGOING_CALL
				.equalsIgnoreCase(intent.getAction())) {
			callHandled = true;
			forwardOnReceive(manager, receiver, intent);
		}

		if (!callHandled && TelephonyManager.ACTION_PHONE_STATE_CHANGED
				.equalsIgnoreCase(intent.getAction()) && Flags.detectOutgoingByPhoneState) {
			// An OFFHOOK not preceded by RINGING is taken as outgoing. After RINGING it was an
			// answered incoming call.
			if (!TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(lastState)
					&& TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(intent.getStringExtra("state"))) {
				forwardOnReceive(manager, receiver, intent);
			}
		}

		final String state = intent.getStringExtra("state");
		// Reached from FinishCallReceiver, whose call state is OFFHOOK. There an IDLE broadcast
		// goes to the base handler.
		if (getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
				&& TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state)) {
			super.onReceive(manager, receiver, intent);
		}
		// Recorded last, so the check above compares against the previous broadcast.
		try {
			lastState = intent.getStringExtra("state");
		} catch (Throwable t) {
		}
	}

	@Override
	public String getProfileUrl(ProfileContact pc) {
		return pc.getOutgoing();
	}

	@Override
	public boolean handleProfileFound() {
		return true;
	}

	@Override
	public int getCallState() {
		return TelephonyManager.CALL_STATE_IDLE;
	}
}
