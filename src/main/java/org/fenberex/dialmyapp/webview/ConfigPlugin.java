/*
 * Cordova plugin whose only handled action, "load", sends the hosting WebViewActivity's
 * lucyConnector.config to the JavaScript success callback. The cast requires the plugin to run
 * inside a WebViewActivity.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

public class ConfigPlugin extends PlatformPlugin {
    @Override
    public ExecuteResult handleAction(String action, final CordovaArgs args, CallbackContext callbackContext, boolean async) throws JSONException {
        if ("load".equals(action)) {
            callbackContext.success(((WebViewActivity) cordova).lucyConnector.config);
        }
        return ExecuteResult.WRONG;
    }
}
