package lib.sdk.core.plugins.capture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

import plugin.capture.CaptureCallbackTask;

/**
 * Sends the picture that CaptureImageActivity wrote to Capture.jpg back to the page, together with
 * the files captured before it in the same call.
 */
public class ImageResultTask extends CaptureCallbackTask {

    public ImageResultTask(Capture capture, CallbackContext callbackContext) {
        super(capture, callbackContext);
    }

    @Override
    public void run() {
        capture.mediaFiles.put(fileToJson(MediaPluginsUtils.getMediaFile(capture.cordova.getActivity(), "Capture.jpg")));
        sendResult(new PluginResult(PluginResult.Status.OK, capture.mediaFiles));
    }
}
