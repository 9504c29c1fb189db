/*
 * Base for the capture activities. It reads the output Uri and the quality from the starting
 * intent. On Lollipop and later, a subclass whose usesFragmentLayout returns 1 is given a
 * CameraFragment with those values. Otherwise the activity builds its own SurfaceView and drives
 * the older Camera API through the SurfaceHolder callbacks. In that case surfaceCreated opens the
 * camera, picks the preview and picture sizes from the quality, and starts the preview.
 * surfaceChanged restarts the preview, and surfaceDestroyed releases the camera. Subclasses supply
 * the click handling, the layout choice and the picture rotation.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import lib.sdk.core.plugins.capture.CameraFragment;
import app.config.LayoutIds;
import app.config.ViewIds;

/**
 * Base activity for capture plugin
 */
public abstract class CaptureBaseActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    public Camera camera;
    public ImageButton shutterButton;
    /**
     * Filled in surfaceCreated. It stays null on the fragment path.
     */
    public List<Camera.Size> previewSizes;

    public String quality;
    /**
     * Stays null before Honeycomb, or when getSupportedVideoSizes reports no separate video sizes.
     */
    public List<Camera.Size> videoSizes;
    public Uri outputUri;

    public Uri getOutputUri() {
        return outputUri;
    }

    public String getQuality() {
        return quality;
    }

    public SurfaceHolder surfaceHolder;

    /* Visible for child activity*/
    public ImageButton getShutterButton() {
        return shutterButton;
    }

    /**
     * The base value of 0 is passed to Camera.Parameters.setRotation in surfaceCreated. Subclasses
     * can override it.
     */
    public int getRotation() {
        return 0;
    }

    public Camera getCamera() {
        return camera;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public Camera.Size choosePreviewSize() {
        return chooseSize(previewSizes);
    }

    public Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        return chooseSize(sizes);
    }

    public Camera.Size chooseVideoSize() {
        // With no video size list, the preview size list is used in its place.
        return videoSizes != null ? chooseSize(videoSizes) : choosePreviewSize();
    }

    /**
     * Picks a size by its position in the list. For 5 sizes, "high" takes index 0, "medium" takes
     * 5/2 = 2, and any other value takes index 4. An empty list makes get throw
     * IndexOutOfBoundsException.
     */
    public final Camera.Size chooseSize(List<Camera.Size> sizes) {
        if(quality.equals("high")){
            return sizes.get(0);
        } else if(quality.equals("medium")) {
            int medianIndex = sizes.size() / 2;
            return sizes.get(medianIndex);
        } else {
            // The last size in the list is used for the lowest quality
            return sizes.get(sizes.size() - 1);
        }
    }

    public abstract int usesFragmentLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        quality = getIntent().getStringExtra("EXTRA_QUALITY");

        // On the fragment path, shutterButton and surfaceHolder stay null, so the surface
        // callbacks never run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usesFragmentLayout() == 1) {
            setContentView(LayoutIds.activity_camera);
            // A restored activity already has its fragment back from the FragmentManager, so a new
            // one is added only on first creation.
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putParcelable("uri", outputUri);
                args.putString("quality", quality);
                Fragment fragment = CameraFragment.newInstance();
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(ViewIds.camera_container, fragment)
                        .commit();
            }
        } else {
            setContentView(LayoutIds.dma_capture_base_activity);
            // Load shutter button
            this.shutterButton = findViewById(ViewIds.dma_capture_base_activity_button);
            this.shutterButton.setOnClickListener(this);
            SurfaceView cameraView = findViewById(ViewIds.dma_capture_base_activity_surface_view);
            this.surfaceHolder = cameraView.getHolder();
            this.surfaceHolder.addCallback(this);
            // Push buffers are needed for a camera preview surface on older platform versions.
            this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // There is no surface to show a preview on yet.
        if (this.surfaceHolder.getSurface() == null) {
            return;
        }
        // Stopping can fail when no preview is running, or when camera is null because it failed
        // to open. Both cases are ignored.
        try {
            this.camera.stopPreview();
        } catch (Exception e) {
            //no-op
        }

        try {
            this.camera.setPreviewDisplay(this.surfaceHolder);
            this.camera.startPreview();
        } catch (Exception e) {
            //no-op
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() opens the first back-facing camera.
            this.camera = Camera.open();
            // Turns the preview 90 degrees for portrait display.
            this.camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            // No-op, camera could not be opened
            return;
        }
        Camera.Parameters parameters = this.camera.getParameters();
        previewSizes = parameters.getSupportedPreviewSizes();

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // getSupportedVideoSizes exists only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            videoSizes = parameters.getSupportedVideoSizes();
        }
        Camera.Size previewSize = choosePreviewSize();
        Camera.Size pictureSize = choosePictureSize(pictureSizes);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        // Sets the rotation recorded for JPEG pictures: 0 here and 90 in CaptureImageActivity.
        parameters.setRotation(getRotation());
        this.camera.setParameters(parameters);
        try {
            this.camera.setPreviewDisplay(this.surfaceHolder);
            this.camera.startPreview();
        } catch (Exception e) {
            //no-op
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A camera that failed to open has nothing to release.
        if (this.camera == null) {
            return;
        }
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
    }
}
