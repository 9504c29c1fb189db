package org.fenberex.dialmyapp.plugins.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import lib.sdk.core.plugins.media.AudioPaths;
import lib.sdk.core.plugins.media.AudioPlayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;

/**
 * Cordova plugin that keeps one AudioPlayer per JS id. While at least one player exists, the
 * activity's volume keys control the music stream. The previous stream comes back when the last
 * player is released or the plugin is destroyed.
 */
public class AudioHandler extends CordovaPlugin {
    public static String TAG = "AudioHandler";
    public static String RECORD_AUDIO_PERMISSIONS[] = {Manifest.permission.RECORD_AUDIO};
    public static int RECORD_AUDIO_PERMISSION_INDEX = 0;
    public static int DEFAULT_INDEX = 1;

    public int savedVolumeStream = -1;
    public HashMap<String, AudioPlayer> players = new HashMap<>();  // Audio player objects by id
    public ArrayList<AudioPlayer> pausedPlayers = new ArrayList<>(); //Audio players that were paused when a call came in
    public CallbackContext messageCallback;
    public String  recordingId;
    public String  recordingPath;
    public String recordingQuality;

    public float getCurrentPosition(String id) {
        AudioPlayer audio = this.players.get(id);
        // The player reports milliseconds and this returns seconds, e.g. 2500 becomes 2.5. An
        // unknown id gives -1.
        return audio != null ? audio.getCurrentPosition() / 1000.0f : -1;
    }

    public float getDuration(String id, String file) {
        // This creates the player if the id is unknown. A duration query can therefore register a
        // player and switch the volume stream.
        AudioPlayer audio = getOrCreatePlayer(id, file);
        return audio.getDuration(file);
    }

    public void requestRecordPermission(final int requestCode) {
        cordova.requestPermission(this, requestCode, RECORD_AUDIO_PERMISSIONS[RECORD_AUDIO_PERMISSION_INDEX]);
    }

    /**
     * Returns the audio player with the given id, creating it if it does not exist yet
     *
     * @param id       The id of the audio player
     * @param resource The resource object for the audio
     */
    public final AudioPlayer getOrCreatePlayer(String id, String resource) {
        AudioPlayer ret = this.players.get(id);
        if (ret == null) {
            // Only the first player saves and switches the stream. Later players leave
            // savedVolumeStream alone, so restoring returns to the stream that was active before
            // any player existed.
            if(this.players.isEmpty()) {
                useMusicVolumeStream();
            }
            ret = new AudioPlayer(this, id, resource);
            this.players.put(id, ret);
        }
        return ret;
    }

    public final void useMusicVolumeStream() {
        savedVolumeStream = cordova.getActivity().getVolumeControlStream();
        cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action        The action to execute.
     * @param args          JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        CordovaResourceApi resourceApi = webView.getResourceApi();
        PluginResult.Status status = PluginResult.Status.OK;
        String result = "";

        if (action.equals("startRecordingAudio")) {
            // Arguments are 0 = player id, 1 = file name resolved through getMediaFile, 2 =
            // options object. A missing options object or a missing "quality" key falls back to
            // "low".
            this.recordingPath = MediaPluginsUtils.getMediaFile(webView.getContext(), args.getString(1)).getAbsolutePath();
            this.recordingId = args.getString(0);
            try{
                JSONObject options = args.getJSONObject(2);
                this.recordingQuality = options.getString("quality");
            } catch(JSONException orig) {
                this.recordingQuality = "low";
            }
            // beginRecording reads the three recording fields, so they must be set first. If
            // permission has to be requested, the same fields are reused once it is granted.
            beginRecording();
        }
        else if (action.equals("stopRecordingAudio")) {
            result = stopRecording(args.getString(0));
        }
        else if (action.equals("startPlayingAudio")) {
            String target = args.getString(1);
            String targetUri;
            try {
                // remapUri may throw IllegalArgumentException. In that case the raw string is
                // used.
                Uri targetUriAsUri = resourceApi.remapUri(Uri.parse(target));
                targetUri = targetUriAsUri.toString();
            } catch (IllegalArgumentException ignore) {
                targetUri = target;
            }
            startPlaying(args.getString(0), AudioPaths.normalize(targetUri));
        }
        else if (action.equals("seekToAudio")) {
            seekTo(args.getString(0), args.getInt(1));
        }
        else if (action.equals("pausePlayingAudio")) {
            pausePlaying(args.getString(0));
        }
        else if (action.equals("stopPlayingAudio")) {
            stopPlaying(args.getString(0));
        }
        else if (action.equals("setVolume")) {
            try {
                // The volume arrives as a string. An unparsable value is ignored and OK is still
                // returned.
                setVolume(args.getString(0), Float.parseFloat(args.getString(1)));
            } catch (NumberFormatException nfe) {
                //no-op
            }
        }
        else if (action.equals("getCurrentPositionAudio")) {
            float f = getCurrentPosition(args.getString(0));
            callbackContext.sendPluginResult(new PluginResult(status, f));
            return true;
        }
        else if (action.equals("getDurationAudio")) {
            float f = getDuration(args.getString(0), args.getString(1));
            callbackContext.sendPluginResult(new PluginResult(status, f));
            return true;
        }
        else if(action.equals("create")){
            getOrCreatePlayer(args.getString(0), AudioPaths.normalize(args.getString(1)));
        }
        else if(action.equals("release")){
            boolean b = releasePlayer(args.getString(0));
            callbackContext.sendPluginResult(new PluginResult(status, b));
            return true;

        }
        else if(action.equals("messageChannel")) {
            // The context is kept for sendEvent and no result is sent here. Events sent before
            // this action arrives are dropped.
            messageCallback = callbackContext;
            return true;
        } else {
            // Unrecognized action.
            return false;
        }

        // Every other action replies OK with result. It is empty except for stopRecordingAudio,
        // which puts the recording path there, or "" for an unknown id.
        callbackContext.sendPluginResult(new PluginResult(status, result));

        return true;
    }

    public final void restoreVolumeStream() {
        // -1 means nothing is saved. The guard makes repeated calls harmless.
        if(savedVolumeStream != -1) {
            cordova.getActivity().setVolumeControlStream(savedVolumeStream);
            savedVolumeStream = -1;
        }
    }

    /**
     * Pause playing the audio file by the given id
     *
     * @param id
     */
    public void pausePlaying(String id) {
        // Get the audio file
        AudioPlayer audio = this.players.get(id);
        if (audio != null) {
            audio.pausePlaying();
        }
    }

    /**
     * Starts recording if the record permission is granted, otherwise requests it
     */
    public final void beginRecording() {
        if (cordova.hasPermission(RECORD_AUDIO_PERMISSIONS[RECORD_AUDIO_PERMISSION_INDEX])) {
            startRecording(recordingId, recordingPath, recordingQuality);
            MediaPluginsUtils.scheduleMediaFilesDelete(cordova.getActivity());
        } else {
            // The request code is RECORD_AUDIO_PERMISSION_INDEX (0). onRequestPermissionResult
            // does not check the code.
            requestRecordPermission(RECORD_AUDIO_PERMISSION_INDEX);
        }
    }

    public final boolean releasePlayer(String id) {
        // The player is removed from the map before the emptiness check, so removing the last
        // player restores the stream.
        AudioPlayer audio = players.remove(id);
        if (audio != null) {
            if (players.isEmpty()) {
                restoreVolumeStream();
            }
            audio.destroy();
            return true;
        }
        return false;
    }

    /**
     * Seek to a location.
     *
     * @param id   		
     * @param miliseconds 	number of milliseconds to skip 1000 milliseconds = 1 second
     */
    public void seekTo(String id, int miliseconds) {
        AudioPlayer audio = this.players.get(id);
        if (audio != null) {
            audio.seekToPlaying(miliseconds);
        }
    }

    /**
     * Send an event message to JS over the message channel
     * 
     * @param action
     * @param dataPayload
     */
    public void sendEvent(String action, JSONObject dataPayload) {
        JSONObject event = new JSONObject();
        try {
            event.put("action", action);
            if(dataPayload != null){
                // The payload goes under a key equal to the action name, e.g.
                // {"action":"status","status":{...}}. If building the JSON fails, the error is
                // logged and the partly built event is still sent.
                event.put(action, dataPayload);
            }
        } catch (JSONException e){
            Log.e(TAG, "Failed to create event message", e);
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
        pluginResult.setKeepCallback(true);
        if(messageCallback != null){
            this.messageCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Set the volume for audio player
     *
     * @param id
     * @param volume
     */
    public void setVolume(String id, float volume) {
        AudioPlayer audio = this.players.get(id);
        if (audio != null) {
            audio.setVolume(volume);
        } else {
            System.out.println("AudioHandler.setVolume() Error: Unknown Audio Player " + id);
        }
    }

    /**
     * Start or resume playing audio file
     *
     * @param id       The id of the audio player
     * @param file     The file to play
     */
    public void startPlaying(String id, String file) {
        AudioPlayer audio = this.getOrCreatePlayer(id, file);
        audio.startPlaying(file);
    }

    /**
     * Start recording and save the specified file
     *
     * @param id       The id of the audio player
     * @param file     The name of the file
     */
    public void startRecording(String id, String file, String recordingQuality) {
        AudioPlayer audio = this.getOrCreatePlayer(id, file);
        audio.startRecording(file, recordingQuality);
    }

    /**
     * Stop playing the audio file by the given id
     *
     * @param id
     */
    public void stopPlaying(String id) {
        AudioPlayer audio = this.players.get(id);
        if (audio != null) {
            audio.stopPlaying();
        }
    }

    public String stopRecording(String id) {
        AudioPlayer audio = this.players.get(id);
        String path = "";
        if (audio != null) {  // audio is being managed by audio player
            audio.stopRecording();
            path = audio.getRecordingPath();
        }
        return path;
    }

    /**
    * Called when the activity is to be shut down.
    * Stop listener.
    */
    @Override
    public void onDestroy() {
        // savedVolumeStream is only set while players exist, so an empty map means there is
        // nothing to restore.
        if(!this.players.isEmpty()) {
            restoreVolumeStream();
        }
        // Stop all audio players and recorders
        for (AudioPlayer audio : this.players.values()) {
            audio.destroy();
        }
        this.players.clear();
    }

    /**
     * Pauses running players while a phone call is active and resumes them afterwards.
     *
     * @param id
     * @param params
     * @return
     */
    @Override
    public Object onMessage(String id, Object params) {
        // If phone message
        if (id.equals("telephone")) {

            // If phone ringing, then pause playing
            if ("ringing".equals(params) || "offhook".equals(params)) {

                // Get all audio players and pause them
                for (AudioPlayer audio : this.players.values()) {
                    // Only players that are running when the call starts are remembered. At idle,
                    // only those resume, and players paused by the user stay paused.
                    if (audio.getState() == AudioPlayer.State.MEDIA_RUNNING.ordinal()) {
                        this.pausedPlayers.add(audio);
                        audio.pausePlaying();
                    }
                }

            }

            // If phone idle, then resume playing those players we paused
            else if ("idle".equals(params)) {
                for (AudioPlayer audio : this.pausedPlayers) {
                    audio.startPlaying(null);
                }
                this.pausedPlayers.clear();
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any denied permission sends ERROR 20 on the message channel and drops the recording. If
        // every permission is granted, beginRecording runs again with the saved id, path and
        // quality.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                messageCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 20));
                return;
            }
        }
        beginRecording();
    }

    @Override
    public void onReset() {
        // A page reset is handled like destroy: every player is torn down.
        onDestroy();
    }
}
