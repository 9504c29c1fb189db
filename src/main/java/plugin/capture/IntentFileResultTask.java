/*
 * Replies to a capture request with the file named by the data URI of a returned Intent, using the
 * inherited helpers.
 */
package plugin.capture;

import android.content.Intent;
import android.net.Uri;

import lib.sdk.core.plugins.capture.CaptureErrors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

public class IntentFileResultTask extends CaptureCallbackTask {
    public final Intent intent;

    public IntentFileResultTask(Capture capture, CallbackContext callbackContext, Intent intent) {
        super(capture, callbackContext);
        this.intent = intent;
    }

    @Override
    public void run() {
        // A null URI also reaches the error path below, because uriToFileJson returns null for it.
        Uri uri = intent.getData();

        // The success result is always a one-element JSON array; a URI that names no file answers
        // error 0.
        JSONObject file = uriToFileJson(uri);
        if (file == null) {
            // The error goes straight to the callback, so an override of sendResult only sees
            // success results.
            callbackContext.error(CaptureErrors.create(0));
            return;
        }
        JSONArray res = new JSONArray();
        res.put(file);
        sendResult(new PluginResult(PluginResult.Status.OK, res));
    }
}
