package lib.sdk.core.res;

import br.wyden.mobile.R;

/**
 * Ids of the shutter button images of the capture activities.
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int dma_btn_shutter = R.drawable.dma_btn_shutter;
    public static final int dma_btn_shutter_video = R.drawable.dma_btn_shutter_video;
    public static final int dma_btn_shutter_video_recording = R.drawable.dma_btn_shutter_video_recording;
}
