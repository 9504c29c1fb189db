package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.company.profiles.ProfileContact;

import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Reuses the outgoing flow for the end of a call. It attaches how long the phone was off hook.
 */
public class FinishCallReceiver extends OutgoingCallReceiver {

	/**
	 * Set false on RINGING. The next IDLE that has a number is then consumed without processing.
	 */
	public boolean notRinging = true;

	public FinishCallReceiver(PhoneManager phoneManager) {
		super(phoneManager, "FinishCallReceiver");
	}

	@Override
	public boolean isStateProcessable(ProfileContact pc) {
		if (pc.hasOutgoingAfterFinish())
			return true;
		return pc.isSilentMode();
	}

	@Override
	public void onInterceptMessage(final Message msg, Handler handler) {
		tryEndCall(msg);
	}

	@Override
	public String extractPhoneNumber(final Intent intent) {
		return intent.getStringExtra("incoming_number");
	}

	@Override
	public void onReceive(final ReceivingManager manager, final AppReceiver receiver, final Intent intent) {
		final String state = intent.getStringExtra("state");
		final String phoneNumber = intent.getStringExtra("incoming_number");

		logInfo("onReceive, state=" + state + " phoneNumber=" + intent.getStringExtra("incoming_number"));

		if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {
			notRinging = false;
		}

		// Without a number nothing is recorded or processed; only the scheduled work is cancelled.
		if (!TextUtils.isEmpty(phoneNumber)) {
			final PreferencesHolder prefs = new PreferencesHolder(
					application.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));

			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// A call that rang is skipped at its end. The stored off-hook time and the work
				// cancel below are skipped too.
				if (!notRinging) {
					notRinging = true;
					return;
				}
				long duration = 0;
				long callStarted = prefs.getLong("dma_lastOffHookKey", 0L);
				if (callStarted > 0) {
					// Example: off hook at 10,000 ms and idle at 70,000 ms gives a duration of
					// 60,000 ms.
					duration = System.currentTimeMillis() - callStarted;
					intent.putExtra("duration", duration);
					logInfo("set duration to" + duration);
				} else {
					logInfo("duration cannot be calculated");
				}

				super.onReceive(manager, receiver, intent);
			}

			// Only OFFHOOK records a start time. Any other state with a number clears it, so a
			// later IDLE cannot reuse it.
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(state)) {
				prefs.putLong("dma_lastOffHookKey", System.currentTimeMillis());
			} else {
				prefs.putLong("dma_lastOffHookKey", 0L);
			}
		}

		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			WakeUpServiceJob.cancelOneTimeWork("StartProfileIfCallInProgress", application);
		}
	}

	@Override
	public String getProfileUrl(ProfileContact pc) {
		return pc.getOutgoingAfterFinish();
	}

	@Override
	public boolean handleProfileFound() {
		return false;
	}

	@Override
	public int getCallState() {
		return TelephonyManager.CALL_STATE_OFFHOOK;
	}
}
