package app.sdk.core.config;

import br.wyden.mobile.R;

/**
 * Ids of the drawables of the map screen.
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int dma_map_my_loc = R.drawable.dma_map_my_loc;
    public static final int dma_map_pin = R.drawable.dma_map_pin;
    public static final int dma_ic_menu_edit = R.drawable.dma_ic_menu_edit;
}
