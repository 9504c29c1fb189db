/*
 * Records a video through MediaRecorder on the camera opened by CaptureBaseActivity. The first
 * shutter press stops the preview, unlocks the camera, prepares and starts the recorder, and sets
 * the state to RECORDING. A second press, or the timeout message after the duration limit, stops
 * the recorder, sets RESULT_OK and finishes. The back button stops the recorder without setting a
 * result, so Capture receives RESULT_CANCELED.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import lib.sdk.core.res.DrawableIds;

public class CaptureVideoActivity extends CaptureBaseActivity {

    /**
     * The message id that TimeoutHandler reacts to.
     */
    private static final int MSG_FINISH = 1;

    private static final int IDLE = 2;
    private static final int RECORDING = 1;
    public MediaRecorder mediaRecorder;
    public int recordingState = IDLE;
    public TimeoutHandler handler;
    /**
     * The limit in seconds, read from EXTRA_DURATION.
     */
    public double durationLimit;

    @Override
    public int usesFragmentLayout() {
        return 0;
    }

    /**
     * The handler is static and holds only a weak reference, so a delayed message does not keep a
     * finished activity alive. Once the activity has been collected, the message does nothing.
     */
    public static final class TimeoutHandler extends Handler {

        public final WeakReference<CaptureVideoActivity> activityRef;

        public TimeoutHandler(CaptureVideoActivity activity) {
            this.activityRef = new WeakReference<CaptureVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    CaptureVideoActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.finishRecording();
                    }
                    break;
            }
        }

    }

    /**
     * The order matters for MediaRecorder. The audio and video sources must be set before
     * setProfile, the bitrates set after it replace the profile's values, and the output file is
     * set before prepare.
     */
    public final void prepareRecorder(Surface preview) throws IOException {
        // A recorder reset by stopRecorder is reused here.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.setPreviewDisplay(preview);
        mediaRecorder.setCamera(getCamera());
        mediaRecorder.setOrientationHint(90);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mediaRecorder.setProfile(camcorderProfile);
        if(getQuality().equals("low")){
            // Example: a profile with 17,000,000 bps gives 566,666 for "low", 1,133,333 for
            // "medium" and 8,500,000 for any other quality.
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate / 30); //Low quality video bitrate
            mediaRecorder.setAudioEncodingBitRate(64000); //Low quality audio bitrate
        } else if(getQuality().equals("medium")) {
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate / 15); //Medium quality video bitrate
        } else {
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate / 2); //High quality video bitrate
        }
        Camera.Size s = chooseVideoSize();
        mediaRecorder.setVideoSize(s.width, s.height);
        mediaRecorder.setOutputFile(getOutputUri().getPath());
        // Capture always sends a duration, which is 0 when no option was given, so no timeout is
        // set then. A 10.5 s limit fires after 10500 ms.
        if (durationLimit > 0) {
            handler.sendEmptyMessageDelayed(MSG_FINISH, (int) (durationLimit * 1000));
        }
        // An IOException from prepare reaches onClick, which removes the timeout that was just
        // scheduled.
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            //Do nothing
        }
    }

    public final void stopRecorder() {
        if (mediaRecorder != null) {
            // reset returns the recorder to its idle state so that prepareRecorder can set it up
            // again.
            mediaRecorder.stop();
            mediaRecorder.reset();
        }
    }

    public final void finishRecording() {
        // The state is set back first, so a later click would prepare a new recording rather than
        // stop this one.
        recordingState = IDLE;
        stopRecorder();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The pending timeout is removed so that it cannot call finishRecording after the activity
        // has gone.
        handler.removeMessages(MSG_FINISH);
        stopRecorder();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (recordingState) {
            case RECORDING:
                // Stops the timeout from firing a second finish.
                handler.removeMessages(MSG_FINISH);
                finishRecording();
                break;
            case IDLE:
                try {
                    // The preview is stopped and the camera unlocked so that MediaRecorder can
                    // take the camera in setCamera.
                    getCamera().stopPreview();
                    getCamera().unlock();
                    prepareRecorder(getSurfaceHolder().getSurface());
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the state stays IDLE, nothing starts and no timeout is left pending.
                    handler.removeMessages(MSG_FINISH);
                    return;
                }
                // start is reached only after prepareRecorder returned without throwing.
                mediaRecorder.start();
                recordingState = RECORDING;
                getShutterButton().setImageResource(DrawableIds.dma_btn_shutter_video_recording);
                break;
            default:
                throw new IllegalStateException("Unsupported state");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getShutterButton().setImageResource(DrawableIds.dma_btn_shutter_video);
        durationLimit = getIntent().getDoubleExtra("EXTRA_DURATION", Double.MIN_VALUE);
        // The handler exists before any shutter press can schedule a timeout.
        handler = new TimeoutHandler(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The base class stops and releases the camera first.
        super.surfaceDestroyed(holder);
        // The base class has already released the camera. The recorder is reset and released, and
        // the next recording makes a new one.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
