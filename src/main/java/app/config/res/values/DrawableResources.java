package app.config.res.values;

import br.wyden.mobile.R;

/**
 * Ids of the drawables of the Xiaomi background-start notification.
 */
public final class DrawableResources {

    private DrawableResources() {
    }

    public static final int xiaomi_restriction_notification_small_icon = R.drawable.xiaomi_restriction_notification_small_icon;
    public static final int xiaomi_restriction_notification_large_icon = R.drawable.xiaomi_restriction_notification_large_icon;
}
