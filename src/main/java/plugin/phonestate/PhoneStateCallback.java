package plugin.phonestate;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Call-state listener of PhoneCallTrap: each change goes to the page as "IDLE", "OFFHOOK" or
 * "RINGING" on the newest callback context, which is kept for the next change.
 */
public class PhoneStateCallback extends PhoneStateListener {
    public CallbackContext callbackContext;

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        String callState;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                callState = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callState = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callState = "RINGING";
                break;
            default:
                return;
        }

        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, callState);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }
}
