/*
 * Cordova plugin that starts audio, image or video capture and reports the outcome to JavaScript.
 * execute stores the callback and options, then starts the capture if both the camera and
 * microphone permissions are held. If either is missing, it saves the action and asks for both
 * permissions, and onRequestPermissionResult starts the saved action once they are granted. Each
 * capture starts an activity with request code 0 for audio, 1 for image or 2 for video.
 * onActivityResult uses that code to pick a result task, which runs on Cordova's thread pool.
 * Error codes come from CaptureErrors.create: 0 when the capture cannot start, 1 for a missing
 * camera permission, 2 for a missing microphone permission, and 3 for a cancelled or failed
 * capture.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import lib.sdk.core.plugins.capture.CaptureErrors;
import lib.sdk.core.plugins.capture.ImageResultTask;
import lib.sdk.core.plugins.capture.VideoResultTask;
import plugin.capture.IntentFileResultTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.util.PermissionUtils;

public class Capture extends CordovaPlugin {

    /**
     * Permission request code. onRequestPermissionResult ignores any other code.
     */
    public final int REQUEST_CODE = 125;

    /**
     * Replaced on every execute call. sendError and the result tasks answer only the most recent
     * call.
     */
    public CallbackContext callbackContext;                // The callback context from which we were invoked.
    /**
     * Holds an action name while permissions are being requested. It is empty otherwise.
     */
    public String pendingAction = "";

    public JSONArray mediaFiles;
    public double duration = 0.0f;
    public String quality = "low";

    /**
     * setWritable(true, false) grants write access to every user, not only the owner.
     */
    public static void createFile(File file) throws IOException {
        file.createNewFile();
        file.setWritable(true, false);
    }

    /**
     * Provides an intent for Audio capture
     */
    public final void captureAudio() {
        Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Request code 0 selects the audio branch in onActivityResult.
        cordova.startActivityForResult(this, intent, 0);
    }

    /**
     * Provides an intent for Image captures.
     */
    public final void captureImage(String quality) {
        Intent intent = new Intent(cordova.getActivity(), CaptureImageActivity.class);
        intent.putExtra("EXTRA_QUALITY", quality);
        // An existing Capture.jpg is kept, because createNewFile does not touch a file that
        // already exists.
        File imageFile = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.jpg");
        try {
            createFile(imageFile);
        } catch (IOException e) {
            sendError(CaptureErrors.create(0));
            return;
        }
        // CaptureBaseActivity reads this Uri as the file to write.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        try{
            // Request code 1 selects the image branch in onActivityResult.
            cordova.startActivityForResult(this, intent, 1);
        }catch(ActivityNotFoundException e){
            // If the activity cannot be started, a toast and a log line follow, and JS gets error 0.
            sendError(CaptureErrors.create(0));
            Toast.makeText(cordova.getActivity(), "CaptureImageActivity is not declared. Cannot start it", Toast.LENGTH_SHORT).show();
            BaseApplication.i("CaptureImageActivity is not in Manifest, cannot start it");
        }
    }

    /**
     * Provides an intent for video capture.
     */
    public final void captureVideo(String quality, double duration) {
        Intent intent = new Intent(cordova.getActivity(), CaptureVideoActivity.class);
        intent.putExtra("EXTRA_DURATION", duration);
        intent.putExtra("EXTRA_QUALITY", quality);
        File videoFile = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.mp4");
        try {
            // The old video is deleted so that createFile makes a new, empty file.
            if (videoFile.exists()) {
                videoFile.delete();
            }
            createFile(videoFile);
        } catch (IOException e) {
            sendError(CaptureErrors.create(0));
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
        try{
            // Request code 2 selects the video branch in onActivityResult.
            cordova.startActivityForResult(this, intent, 2);
        }catch(ActivityNotFoundException e){
            sendError(CaptureErrors.create(0));
            Toast.makeText(cordova.getActivity(), "CaptureVideoActivity is not declared. Cannot start it", Toast.LENGTH_SHORT).show();
            BaseApplication.i("CaptureVideoActivity is not in Manifest, cannot start it");
        }
    }

    public void sendError(JSONObject error) {
        callbackContext.error(error);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // These values are reset on each call so that options from an earlier call do not carry
        // over.
        this.callbackContext = callbackContext;
        this.mediaFiles = new JSONArray();
        this.duration = 0;
        this.quality = "low";

        // optJSONObject returns null when the first argument is missing or is not an object, and
        // then the defaults are kept.
        JSONObject options = args.optJSONObject(0);
        if (options != null) {
            this.duration = options.optDouble("duration", this.duration);
            this.quality = options.optString("quality", this.quality);
        }

        // Both permissions are required for every action, audio included.
        if (cordova.hasPermission(Manifest.permission.RECORD_AUDIO) &&
                cordova.hasPermission(Manifest.permission.CAMERA)) {
            if (action.equals("captureAudio")) {
                captureAudio();
            } else if (action.equals("captureImage")) {
                captureImage(this.quality);
            } else if (action.equals("captureVideo")) {
                captureVideo(this.quality, this.duration);
            } else {
                // This rejects unknown actions only when permissions are already held. Without
                // them, any action name is saved and true is returned.
                return false;
            }
            // File deletion is scheduled only after a recognised capture has started.
            MediaPluginsUtils.scheduleMediaFilesDelete(cordova.getActivity());
            return true;
        }

        pendingAction = action;
        // The answer arrives in onRequestPermissionResult with REQUEST_CODE.
        cordova.requestPermissions(this, REQUEST_CODE, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        return true;
    }

    /**
     * Handle the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The permission is checked again here, because the user could have revoked it while the
        // capture activity was open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: // video
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA)) {
                        VideoResultTask videoTask = new VideoResultTask(this, callbackContext);
                        // The video task is given this plugin and the callback, and it runs off
                        // the UI thread.
                        cordova.getThreadPool().execute(videoTask);
                    } else {
                        sendError(CaptureErrors.create(1));
                    }
                    break;
                case 0: // audio
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.RECORD_AUDIO)) {
                        IntentFileResultTask audioTask = new IntentFileResultTask(this, callbackContext, intent);
                        cordova.getThreadPool().execute(audioTask);
                    } else {
                        sendError(CaptureErrors.create(2));
                    }
                    break;
                case 1: // image
                    if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA)) {
                        ImageResultTask imageTask = new ImageResultTask(this, callbackContext);
                        cordova.getThreadPool().execute(imageTask);
                    } else {
                        sendError(CaptureErrors.create(1));
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // If we have partial results send them back to the user
            if (mediaFiles.length() > 0) {
                // mediaFiles starts as an empty array in each execute call, so only entries added
                // after that call are sent as a success.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mediaFiles));
            }
            // user canceled the action
            else {
                sendError(CaptureErrors.create(3));
            }
        } else {
            // If we have partial results send them back to the user
            if (mediaFiles.length() > 0) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mediaFiles));
            }
            // something bad happened
            else {
                sendError(CaptureErrors.create(3));
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any permission that is not granted answers the camera or microphone error (as a result
        // without the permission does) and clears pendingAction.
        if (requestCode == REQUEST_CODE) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    // The error is 2 for a pending audio capture and 1 for any other action.
                    sendError(CaptureErrors.create(pendingAction.equals("captureAudio") ? 2 : 1));
                    pendingAction = "";
                    return;
                }
            }
            // quality and duration are the values stored by the execute call that saved this
            // action.
            if (pendingAction.equals("captureAudio")) {
                captureAudio();
            } else if (pendingAction.equals("captureImage")) {
                captureImage(quality);
            } else if (pendingAction.equals("captureVideo")) {
                captureVideo(quality, duration);
            }
            // Cleared so that a later permission answer cannot start this capture again.
            pendingAction = "";
        }
    }

}
