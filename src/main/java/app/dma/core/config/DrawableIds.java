package app.dma.core.config;

import br.wyden.mobile.R;

/**
 * Id of the launcher icon shown by the library's activities.
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int dma_dialmyapp_ic_launcher = R.drawable.dma_dialmyapp_ic_launcher;
}
