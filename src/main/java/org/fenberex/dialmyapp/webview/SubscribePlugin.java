/*
 * Keeps the page's subscription callback and pushes events to it; callbackContext must be set
 * before sendEvent is called.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public abstract class SubscribePlugin extends PlatformPlugin {
    public CallbackContext callbackContext = null;

    public void sendEvent(JSONObject jo) {
        PluginResult res = new PluginResult(PluginResult.Status.OK, jo);
        // Keeping the callback lets the same JavaScript callback receive later events as well.
        res.setKeepCallback(true);

        callbackContext.sendPluginResult(res);
    }
}
