/*
 * Probes at runtime whether Android support is present by looking up the AndroidComponentsImpl
 * class and the main Looper through reflection. It then creates that implementation without a
 * compile-time dependency on it.
 */
package app.eventbus.android;

import java.lang.reflect.InvocationTargetException;

public class ComponentsLoader {
    /**
     * Checks only that the class can be loaded, not that it can be constructed, so
     * createComponents can still return null.
     */
    public static boolean isAndroidAvailable() {
        try {
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Instantiates the Android implementation reflectively; null if it cannot be created
    public static PlatformComponents createComponents() {
        try {
            return (PlatformComponents) Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl").getConstructor().newInstance();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * True only when android.os.Looper exists and getMainLooper returns a non-null looper. Each
     * listed reflection failure yields false.
     */
    public static boolean isMainLooperAvailable() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            return looperClass.getDeclaredMethod("getMainLooper").invoke(null) != null;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e2) {
        } catch (IllegalAccessException e3) {
        } catch (InvocationTargetException e4) {
        }
        return false;
    }
}
