package lib.core.sdk.res;

import br.wyden.mobile.R;

/**
 * Ids of the icons of the message notifications.
 */
public final class Drawables {

    private Drawables() {
    }

    public static final int dma_ic_stat_notify_lucy = R.drawable.dma_ic_stat_notify_lucy;
    public static final int dma_ic_launcher_lucy = R.drawable.dma_ic_launcher_lucy;
}
