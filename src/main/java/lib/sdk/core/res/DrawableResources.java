package lib.sdk.core.res;

import br.wyden.mobile.R;

/**
 * Ids of the small icons of the foreground work notifications.
 */
public final class DrawableResources {

    private DrawableResources() {
    }

    public static final int dma_transparent_icon = R.drawable.dma_transparent_icon;
}
