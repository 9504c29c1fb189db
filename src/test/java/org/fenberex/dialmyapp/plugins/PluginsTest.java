package org.fenberex.dialmyapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.webview.Page;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureImageActivity;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureVideoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import app.config.ViewIds;

/**
 * The Cordova plugins of the profile pages (WhitelistPlugin, Capture, Media, PhoneCallTrap), called
 * from a profile page as cordova.exec calls them. Camera, microphone, recorder and player are
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private static final String PAGE = "https://acme.service-host.example/p.html";

    @Test
    public void whitelistAllowsTheConfiguredNavigationRequestsAndIntents() {
        AppUnderTest.start();
        PluginManager plugins = Page.open(PAGE).activity.webView.getPluginManager();
        assertTrue(plugins.shouldAllowNavigation("https://www.service-host.example/profile.html"));
        assertFalse(plugins.shouldAllowNavigation("https://elsewhere.example/"));
        assertTrue(plugins.shouldAllowNavigation("zip://acme/index.html"));
        assertTrue(plugins.shouldAllowRequest("https://cdn.vendor.example/logo.png"));
        assertTrue(plugins.shouldAllowRequest("https://www.service-host.example/api"));
        assertFalse(plugins.shouldAllowRequest("https://elsewhere.example/x.js"));
        assertTrue(plugins.shouldOpenExternalUrl("tel:+15550100"));
        assertFalse(plugins.shouldOpenExternalUrl("geo:0,0"));
    }

    @Test
    public void captureRecordsVideoAndAnswersFilesOrErrorCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUnderTest.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Page page = Page.open(PAGE);
        ShadowActivity pageActivity = shadowOf(page.activity);

        // video: the capture screen records with the device's back camera and answers the file
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, 1, 2, 3, 17000000, 30, 640, 480, 3, 128000, 44100, 1));
        String video = page.exec("Capture", "captureVideo", new JSONObject().put("quality", "medium"));
        Intent videoIntent = pageActivity.getNextStartedActivityForResult().intent;
        CaptureVideoActivity screen = Robolectric.buildActivity(CaptureVideoActivity.class, videoIntent).setup().get();
        SurfaceView surface = screen.findViewById(ViewIds.dma_capture_base_activity_surface_view);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(screen.getSurfaceHolder());
        screen.getShutterButton().performClick();
        ShadowMediaRecorder recorder = shadowOf(screen.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(17000000 / 15, recorder.getVideoEncodingBitRate());
        screen.getShutterButton().performClick();
        // a screen whose camera never opened closes its surface all the same
        CaptureVideoActivity unopened = Robolectric.buildActivity(CaptureVideoActivity.class, videoIntent).setup().get();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) shadowOf((SurfaceView) unopened.findViewById(ViewIds.dma_capture_base_activity_surface_view))).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(unopened.getSurfaceHolder());
        pageActivity.receiveResult(videoIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        File file = new File(recorder.getOutputPath());
        JSONObject captured = new JSONArray(page.ok(video)).getJSONObject(0);
        assertEquals("Capture.mp4", captured.getString("name"));
        assertEquals(file.toURI().toString(), captured.getString("fullPath"));

        // image: its screen starts; a cancelled capture answers code 3
        String image = page.exec("Capture", "captureImage");
        Intent imageIntent = pageActivity.getNextStartedActivityForResult().intent;
        assertEquals(CaptureImageActivity.class.getName(), imageIntent.getComponent().getClassName());
        pageActivity.receiveResult(imageIntent, Activity.RESULT_CANCELED, null);
        assertEquals(3, new JSONObject(page.reply(image)[3]).getInt("code"));

        // audio: the sound recorder's intent; with the microphone taken away meanwhile, code 2
        String audio = page.exec("Capture", "captureAudio");
        Intent audioIntent = pageActivity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, audioIntent.getAction());
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        pageActivity.receiveResult(audioIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(2, new JSONObject(page.reply(audio)[3]).getInt("code"));
        // a recording that names no file: code 0
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String unnamed = page.exec("Capture", "captureAudio");
        pageActivity.receiveResult(pageActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, new JSONObject(page.reply(unnamed)[3]).getInt("code"));
        // the camera refused when asked: code 1
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        String refused = page.exec("Capture", "captureImage");
        page.activity.onRequestPermissionsResult(125, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, new JSONObject(page.reply(refused)[3]).getInt("code"));

        // an hour later the alarm that capture set deletes the media older than an hour
        File old = MediaPluginsUtils.getMediaFile(app, "old.jpg");
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppUnderTest.await(() -> !old.exists());
        assertTrue(file.exists());
    }

    @Test
    public void mediaRecordsPlaysAndReportsOnItsChannelAndCallTrapSendsCallStates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUnderTest.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page page = Page.open(PAGE);
        String channel = page.exec("Media", "messageChannel");

        page.exec("Media", "startRecordingAudio", "m1", "memo.m4a", new JSONObject().put("quality", "high"));
        String path = page.ok(page.exec("Media", "stopRecordingAudio", "m1")).substring(1);
        assertEquals(MediaPluginsUtils.getMediaFile(app, "memo.m4a").getAbsolutePath(), path);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        page.exec("Media", "startPlayingAudio", "m1", "file://" + path);
        page.exec("Media", "pausePlayingAudio", "m1");
        page.exec("Media", "seekToAudio", "m1", 2000);
        shadowOf(Looper.getMainLooper()).idle(); // the player completes the seek
        page.exec("Media", "setVolume", "m1", "0.5");
        assertEquals("n2.0", page.ok(page.exec("Media", "getCurrentPositionAudio", "m1")));
        assertEquals("n5.0", page.ok(page.exec("Media", "getDurationAudio", "m1", path)));
        page.exec("Media", "stopPlayingAudio", "m1");
        page.reply(channel, 9);
        // msgType:value - state running (recording), stopped, starting, duration 5 s, running,
        // paused, position 2 s (seek), position 2 s (asked), state stopped
        assertEquals("[1:2, 1:4, 1:1, 2:5, 1:2, 1:3, 3:2, 3:2, 1:4]", page.replies(channel).stream()
                .map(event -> event[3].replaceAll(".*\"msgType\":(\\d),\"value\":([0-9.]+).*", "$1:$2")).toList().toString());

        String calls = page.exec("PhoneCallTrap", "onCall");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550100");
        assertEquals("sRINGING", page.ok(calls));
    }
}
