/*
 * Holds the logger and main-thread support for the running platform. One shared instance is
 * resolved once at class load through ComponentsLoader.
 */
package app.eventbus.android;

import app.eventbus.MainThreadSupport;

import org.greenrobot.eventbus.Logger;

public abstract class PlatformComponents {
    // Only created when an Android main looper can be found
    public static final PlatformComponents INSTANCE = ComponentsLoader.isMainLooperAvailable() ? ComponentsLoader.createComponents() : null;
    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;

    public PlatformComponents(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

    /**
     * False off Android, and also when the implementation class could not be created.
     */
    public static boolean isAvailable() {
        return INSTANCE != null;
    }

    public static PlatformComponents getInstance() {
        return INSTANCE;
    }
}
