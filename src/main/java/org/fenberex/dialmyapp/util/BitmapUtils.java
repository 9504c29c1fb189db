package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Scales downloaded icons, drawn for a baseline density, to the screen's density.
 */
public class BitmapUtils {

    /**
     * Returns null for a null bitmap, so a failed icon download passes through.
     */
    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.max(1, Math.round(bitmap.getWidth() * density));
        int height = Math.max(1, Math.round(bitmap.getHeight() * density));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
