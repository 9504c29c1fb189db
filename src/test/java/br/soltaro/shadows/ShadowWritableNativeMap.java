package br.soltaro.shadows;

import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Writes a native map's values on the JVM, in place of React Native's native library. */
@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
