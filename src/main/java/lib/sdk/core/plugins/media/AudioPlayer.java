package lib.sdk.core.plugins.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.media.AudioHandler;

/**
 * One audio object of the Media plugin: plays one file or stream, or records one file. Each state,
 * duration, position and error goes to the page as a "status" event {id, msgType, value} on the
 * handler's message channel.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum State { MEDIA_NONE, MEDIA_STARTING, MEDIA_RUNNING, MEDIA_PAUSED, MEDIA_STOPPED }

    // msgType values of the status events
    private static final int MEDIA_STATE = 1;
    private static final int MEDIA_DURATION = 2;
    private static final int MEDIA_POSITION = 3;
    private static final int MEDIA_ERROR = 9;

    // error codes sent with MEDIA_ERROR
    private static final int MEDIA_ERR_NONE_ACTIVE = 0;
    private static final int MEDIA_ERR_ABORTED = 1;

    private static final String ASSET_PREFIX = "/android_asset/";

    public final AudioHandler handler;
    public final String id;
    public String audioFile;
    public State state = State.MEDIA_NONE;
    public float duration = -1;

    public MediaPlayer player;
    public boolean prepared;
    public boolean playWhenPrepared;
    public int seekWhenPrepared = -1;

    public MediaRecorder recorder;
    public String recordingPath;

    public AudioPlayer(AudioHandler handler, String id, String file) {
        this.handler = handler;
        this.id = id;
        this.audioFile = file;
    }

    /**
     * Starts the file, or resumes the paused or stopped one; a null file resumes the current one.
     */
    public void startPlaying(String file) {
        if (recorder != null) {
            sendError(MEDIA_ERR_ABORTED);
            return;
        }
        if (file == null)
            file = audioFile;
        if (player != null && file != null && file.equals(audioFile)) {
            if (!prepared) {
                playWhenPrepared = true;
            } else if (state != State.MEDIA_RUNNING) {
                player.start();
                setState(State.MEDIA_RUNNING);
            }
            return;
        }
        load(file, true);
    }

    public void pausePlaying() {
        if (state == State.MEDIA_RUNNING && player != null) {
            player.pause();
            setState(State.MEDIA_PAUSED);
        } else {
            sendError(MEDIA_ERR_NONE_ACTIVE);
        }
    }

    /**
     * Stops and rewinds, so the next start plays from the beginning.
     */
    public void stopPlaying() {
        if ((state == State.MEDIA_RUNNING || state == State.MEDIA_PAUSED) && player != null) {
            player.pause();
            player.seekTo(0);
            setState(State.MEDIA_STOPPED);
        } else {
            sendError(MEDIA_ERR_NONE_ACTIVE);
        }
    }

    /**
     * A seek before the file is ready is applied once it is.
     */
    public void seekToPlaying(int milliseconds) {
        if (player != null && prepared) {
            player.seekTo(milliseconds);
            sendStatus(MEDIA_POSITION, milliseconds / 1000.0f);
        } else {
            seekWhenPrepared = milliseconds;
        }
    }

    public void setVolume(float volume) {
        if (player != null)
            player.setVolume(volume, volume);
    }

    /**
     * Position in milliseconds, also sent as a position event in seconds; -1 when nothing plays.
     */
    public int getCurrentPosition() {
        if (player != null && prepared && (state == State.MEDIA_RUNNING || state == State.MEDIA_PAUSED)) {
            int position = player.getCurrentPosition();
            sendStatus(MEDIA_POSITION, position / 1000.0f);
            return position;
        }
        return -1;
    }

    /**
     * Duration in seconds. A local file that is not loaded yet is loaded without playing; a stream
     * gives -1 and sends its duration as an event once it is ready.
     */
    public float getDuration(String file) {
        if (recorder != null)
            return -2;
        if (player != null && (file == null || file.equals(audioFile)))
            return duration;
        load(file, false);
        return duration;
    }

    /**
     * Records from the microphone as AAC in an MPEG-4 file; quality "high", "medium" or "low".
     */
    public void startRecording(String file, String quality) {
        if (recorder != null || state == State.MEDIA_RUNNING) {
            sendError(MEDIA_ERR_ABORTED);
            return;
        }
        releasePlayer();
        int sampleRate = 8000;
        int bitRate = 16000;
        if ("high".equals(quality)) {
            sampleRate = 44100;
            bitRate = 128000;
        } else if ("medium".equals(quality)) {
            sampleRate = 22050;
            bitRate = 64000;
        }
        recordingPath = file;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setOutputFile(file);
            recorder.prepare();
            recorder.start();
            setState(State.MEDIA_RUNNING);
        } catch (IOException | RuntimeException e) {
            BaseApplication.e("AudioPlayer: recording failed: " + e);
            recorder.release();
            recorder = null;
            sendError(MEDIA_ERR_ABORTED);
        }
    }

    /**
     * The recorded file becomes this object's file, so it can be played next.
     */
    public void stopRecording() {
        if (recorder == null)
            return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio arrived: the file holds no valid data
            BaseApplication.e("AudioPlayer: stop recording: " + e);
        }
        recorder.release();
        recorder = null;
        audioFile = recordingPath;
        setState(State.MEDIA_STOPPED);
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    public int getState() {
        return state.ordinal();
    }

    public void destroy() {
        stopRecording();
        releasePlayer();
        state = State.MEDIA_NONE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // a synchronous prepare reports here directly; the player's own later call is ignored
        if (prepared || mp != player)
            return;
        prepared = true;
        duration = mp.getDuration() / 1000.0f;
        sendStatus(MEDIA_DURATION, duration);
        if (seekWhenPrepared >= 0) {
            mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = -1;
        }
        if (playWhenPrepared) {
            playWhenPrepared = false;
            mp.start();
            setState(State.MEDIA_RUNNING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.MEDIA_STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BaseApplication.e("AudioPlayer: error " + what + "/" + extra + " on " + audioFile);
        releasePlayer();
        sendError(MEDIA_ERR_ABORTED);
        return true;
    }

    private void load(String file, boolean play) {
        releasePlayer();
        audioFile = file;
        duration = -1;
        playWhenPrepared = play;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                player.setDataSource(file);
                setState(State.MEDIA_STARTING);
                player.prepareAsync();
            } else {
                if (file.startsWith(ASSET_PREFIX)) {
                    AssetFileDescriptor fd = handler.cordova.getActivity().getAssets()
                            .openFd(file.substring(ASSET_PREFIX.length()));
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                } else {
                    player.setDataSource(file);
                }
                if (play)
                    setState(State.MEDIA_STARTING);
                player.prepare();
                onPrepared(player);
            }
        } catch (IOException | RuntimeException e) {
            BaseApplication.e("AudioPlayer: cannot load " + file + ": " + e);
            releasePlayer();
            sendError(MEDIA_ERR_ABORTED);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playWhenPrepared = false;
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            sendStatus(MEDIA_STATE, newState.ordinal());
        }
    }

    private void sendError(int code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
        } catch (JSONException e) {
            // a plain int: cannot happen
        }
        sendStatus(MEDIA_ERROR, error);
    }

    private void sendStatus(int msgType, Object value) {
        JSONObject status = new JSONObject();
        try {
            status.put("id", id);
            status.put("msgType", msgType);
            status.put("value", value);
        } catch (JSONException e) {
            BaseApplication.e("AudioPlayer: status: " + e.getMessage());
        }
        handler.sendEvent("status", status);
    }
}
