package lib.engine.base.config;

import br.wyden.mobile.R;

/**
 * Id of the default icon of the configuration.
 */
public final class Drawables {

    private Drawables() {
    }

    public static final int dma_ic_launcher_lucy = R.drawable.dma_ic_launcher_lucy;
}
