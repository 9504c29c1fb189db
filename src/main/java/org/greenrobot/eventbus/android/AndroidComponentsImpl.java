package org.greenrobot.eventbus.android;

import app.eventbus.android.AndroidMainThreadSupport;
import app.eventbus.android.PlatformComponents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Logger;

/**
 * The Android components that app.eventbus.android.ComponentsLoader loads under this name:
 * EventBus's Android logger and the main looper's thread support.
 */
public class AndroidComponentsImpl extends PlatformComponents {
    public AndroidComponentsImpl() {
        super(new Logger.AndroidLogger(EventBus.TAG), new AndroidMainThreadSupport());
    }
}
