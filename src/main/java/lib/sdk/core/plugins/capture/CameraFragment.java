package lib.sdk.core.plugins.capture;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.sdk.core.res.DrawableIds;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.mediacapture.AutoFitTextureView;

/**
 * Camera2 picture screen of CaptureImageActivity: a preview on an AutoFitTextureView and a shutter
 * button. The JPEG goes to the "uri" argument, in the size that "quality" picks ("high" the
 * largest, "medium" the middle one, else the smallest); then the activity finishes with RESULT_OK.
 * A camera that cannot be opened finishes it with RESULT_CANCELED.
 */
public class CameraFragment extends Fragment implements TextureView.SurfaceTextureListener {
    public AutoFitTextureView textureView;
    public CameraDevice camera;
    public CameraCaptureSession session;
    public ImageReader imageReader;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public int sensorOrientation;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        textureView = new AutoFitTextureView(inflater.getContext());
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ImageButton shutter = new ImageButton(inflater.getContext());
        shutter.setImageResource(DrawableIds.dma_btn_shutter);
        shutter.setBackground(null);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        root.addView(shutter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraFragment");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        if (textureView.isAvailable())
            openCamera();
        else
            textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void onPause() {
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK))
                    cameraId = id;
            }
            if (cameraId == null) {
                finish(Activity.RESULT_CANCELED);
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size pictureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), getArguments().getString("quality"));
            // the largest preview up to 1920x1080, the most a preview stream is sure to get
            Size largest = null;
            for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                        && (largest == null || size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()))
                    largest = size;
            }
            final Size previewSize = largest != null ? largest : chooseSize(map.getOutputSizes(SurfaceTexture.class), "low");
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    savePicture(reader.acquireNextImage());
                }
            }, backgroundHandler);

            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    camera = cameraDevice;
                    startPreview(previewSize);
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    cameraDevice.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    cameraDevice.close();
                    camera = null;
                    finish(Activity.RESULT_CANCELED);
                }
            }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            BaseApplication.e("CameraFragment: cannot open the camera: " + e);
            finish(Activity.RESULT_CANCELED);
        }
    }

    public void startPreview(Size previewSize) {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface surface = new Surface(texture);
            camera.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            if (camera == null)
                                return;
                            session = captureSession;
                            try {
                                CaptureRequest.Builder preview = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                preview.addTarget(surface);
                                session.setRepeatingRequest(preview.build(), null, backgroundHandler);
                            } catch (CameraAccessException | RuntimeException e) {
                                BaseApplication.e("CameraFragment: preview failed: " + e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            finish(Activity.RESULT_CANCELED);
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            BaseApplication.e("CameraFragment: preview failed: " + e);
            finish(Activity.RESULT_CANCELED);
        }
    }

    public void takePicture() {
        if (camera == null || session == null)
            return;
        try {
            CaptureRequest.Builder capture = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            capture.addTarget(imageReader.getSurface());
            // pictures are taken with the device upright, as the legacy screen rotates them by 90
            capture.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            session.capture(capture.build(), null, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            BaseApplication.e("CameraFragment: capture failed: " + e);
        }
    }

    public void savePicture(Image image) {
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Uri uri = getArguments().getParcelable("uri");
            OutputStream out = getActivity().getContentResolver().openOutputStream(uri);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            finish(Activity.RESULT_OK);
        } catch (Exception e) {
            // the screen stays open, so the user can try again
            BaseApplication.e("CameraFragment: cannot write the picture: " + e);
        } finally {
            image.close();
        }
    }

    public void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void finish(final int resultCode) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setResult(resultCode);
                activity.finish();
            }
        });
    }

    /**
     * Sizes ordered from the largest area down, then picked as the legacy capture screen does.
     */
    public static Size chooseSize(Size[] choices, String quality) {
        List<Size> sizes = Arrays.asList(choices.clone());
        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Long.signum((long) b.getWidth() * b.getHeight() - (long) a.getWidth() * a.getHeight());
            }
        });
        if ("high".equals(quality))
            return sizes.get(0);
        if ("medium".equals(quality))
            return sizes.get(sizes.size() / 2);
        return sizes.get(sizes.size() - 1);
    }
}
