/*
 * One-shot receiver that waits for "ACTION_COORDINATES_SELECTED", then answers the stored Cordova
 * callback with the JSON in the "BUNDLE_COORDINATES" extra.
 */
package org.fenberex.dialmyapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class UIPluginBroadcastReceiver extends BroadcastReceiver {
    public final BaseApplication application;
    public final CallbackContext callbackContext;


    public UIPluginBroadcastReceiver(BaseApplication application, CallbackContext callbackContext) {
        this.application = application;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || !"ACTION_COORDINATES_SELECTED".equals(intent.getAction())) {
            return;
        }
        // Unregistered from the application on the first matching broadcast, so it must have been
        // registered there; it receives no broadcasts after this.
        application.unregisterReceiver(this);
        try {
            JSONObject resultObject = new JSONObject(intent.getStringExtra("BUNDLE_COORDINATES"));
            callbackContext.success(resultObject);
        } catch (JSONException e) {
            // On a parse failure only the message is logged, and the callback gets no answer.
            BaseApplication.logError(e.getMessage());
        }
    }
}
