package br.soltaro.shadows;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's native libraries can't load on a JVM; the shadows beside this one stand in for them. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    public static void loadLibrary(String name) {
    }
}
