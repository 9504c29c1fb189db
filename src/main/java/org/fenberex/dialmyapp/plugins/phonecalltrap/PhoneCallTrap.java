/*
 * Reports phone call state changes to the web page through Cordova. Any action starts a single
 * call-state listener on first use and then hands it the latest callback context, so state updates
 * go to whichever page call came last.
 */
package org.fenberex.dialmyapp.plugins.phonecalltrap;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import plugin.phonestate.PhoneStateCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;

public class PhoneCallTrap extends CordovaPlugin {
    public PhoneStateCallback callListener;

    /**
     * The listener is created only once; because the field is set before listen runs, a failed
     * registration is only logged and is not retried on later calls.
     */
    public final void startListening() {
        if (callListener == null) {
            callListener = new PhoneStateCallback();
            TelephonyManager telephonyManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        startListening();
        callListener.setCallbackContext(callbackContext);
        return true;
    }
}
