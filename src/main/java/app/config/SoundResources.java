package app.config;

import br.wyden.mobile.R;

/**
 * Ids of the sounds in res/raw.
 */
public final class SoundResources {

    private SoundResources() {
    }

    public static final int notification_sound = R.raw.notification;
}
