package plugin.capture;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Runnable that sends the file named by a returned intent's data URI back to the Cordova callback.
 */
public class IntentFileResultTask extends CaptureCallbackTask {
    public final Intent intent;

    public IntentFileResultTask(Capture capture, CallbackContext callbackContext, Intent intent) {
        super(capture, callbackContext);
        this.intent = intent;
    }

    @Override
    public void run() {
        Uri uri = intent.getData();

        // The success result is always a one-element JSON array.
        JSONArray res = new JSONArray();
        res.put(uriToFileJson(uri));
        sendResult(new PluginResult(PluginResult.Status.OK, res));
    }
}
