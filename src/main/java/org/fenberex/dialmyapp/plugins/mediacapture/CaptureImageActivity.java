/*
 * Takes a single photo and saves it to the output Uri given by Capture. On Lollipop and later, the
 * base class hosts a CameraFragment. On earlier versions, a press of the shutter button takes a
 * JPEG with the camera the base class opened, writes it, and returns RESULT_OK.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.sdk.core.res.DrawableIds;

/**
 * Activity for capture images
 */
public class CaptureImageActivity extends CaptureBaseActivity {

    @Override
    public int usesFragmentLayout() {
        return 1;
    }

    @Override
    public int getRotation() {
        // Records the JPEG as turned 90 degrees, to match the portrait preview.
        return 90;
    }

    @Override
    public void onClick(View v) {
        // Only the JPEG callback is given, so the raw image data is not requested.
        getCamera().takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // The Uri is a file Uri that Capture made with Uri.fromFile, so its path is a
                    // local file.
                    File file = new File(getOutputUri().getPath());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    bos.write(data);
                    bos.flush();
                    bos.close();
                    setResult(RESULT_OK);
                    finish();
                } catch (IOException e) {
                    // After a write failure no result is set and the activity stays open, so the
                    // user can press the shutter again.
                    e.printStackTrace();
                }
            }
            
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Lollipop, the base class built the SurfaceView layout, so the shutter button
        // exists.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            getShutterButton().setImageResource(DrawableIds.dma_btn_shutter);
        }
    }
}
