package sdk.core.common.res;

import br.wyden.mobile.R;

/**
 * Id of the small icon of the profile notification.
 */
public final class IconResources {

    private IconResources() {
    }

    public static final int dma_notification_new = R.drawable.dma_notification_new;
}
