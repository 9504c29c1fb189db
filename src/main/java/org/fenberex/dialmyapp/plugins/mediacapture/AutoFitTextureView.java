/*
 * Sizes a TextureView to a chosen width-to-height ratio. setAspectRatio stores the ratio and asks
 * for a new layout, and onMeasure then shrinks one side of the space it is offered so the view
 * keeps that ratio.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    public int aspectWidth = 0;
    public int aspectHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part of the ratio, which is also the starting value, means the view
        // fills all the offered space.
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Example: ratio 4:3 in 1080x1920 gives 1920*4/3 = 2560, and 1080 < 2560, so the size
            // is 1080 x 1080*3/4 = 810. The same ratio in 1920x1080 gives 1440, so the size is
            // 1440 x 1080. Integer division rounds down.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    public void setAspectRatio(int width, int height) {
        // Zero passes this check and turns the ratio off.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }
}
