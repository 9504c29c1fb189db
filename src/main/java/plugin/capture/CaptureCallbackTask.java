/*
 * Base for capture tasks that reply to a Cordova callback once their run method finishes. They
 * resolve a URI to a local file through the capture's web view resource API and describe that file
 * as JSON.
 */
package plugin.capture;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

public abstract class CaptureCallbackTask implements Runnable {
    public final CallbackContext callbackContext;
    public final Capture capture;

    public CaptureCallbackTask(Capture capture, CallbackContext callbackContext) {
        this.capture = capture;
        this.callbackContext = callbackContext;
    }

    /** Null when the URI is missing or names no local file. */
    public final JSONObject uriToFileJson(Uri uri) {
        File file = uri == null ? null : capture.webView.getResourceApi().mapUriToFile(uri);

        return file == null ? null : fileToJson(file);
    }

    public final JSONObject fileToJson(File file) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", file.getName());
            // The file URI form, such as file:/sdcard/a.jpg for /sdcard/a.jpg.
            json.put("fullPath", file.toURI().toString());
        } catch (JSONException e) {
            // On a JSON error the trace is printed and the partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }

    public final Capture getCapture() {
        return capture;
    }

    /**
     * Not final, so a subclass can reroute results.
     */
    public void sendResult(PluginResult res) {
        callbackContext.sendPluginResult(res);
    }
}
