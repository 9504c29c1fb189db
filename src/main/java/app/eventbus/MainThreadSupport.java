package app.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells whether the caller runs on the main thread and makes the poster that delivers there.
 */
public interface MainThreadSupport {
    boolean isMainThread();

    Poster createPoster(EventBus eventBus);
}
