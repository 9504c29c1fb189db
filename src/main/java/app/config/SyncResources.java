package app.config;

import br.wyden.mobile.R;

/**
 * Id of the Cordova configuration res/xml/dma_config.xml.
 */
public final class SyncResources {

    private SyncResources() {
    }

    public static final int dma_config = R.xml.dma_config;
}
