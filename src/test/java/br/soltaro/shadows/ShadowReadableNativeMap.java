package br.soltaro.shadows;

import com.facebook.react.bridge.ReadableNativeMap;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps a native map's values on the JVM, in place of React Native's native library. */
@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
    protected final Map<String, Object> values = new HashMap<>();

    @Implementation
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    @Implementation
    public boolean getBoolean(String key) {
        return (Boolean) values.get(key);
    }
}
