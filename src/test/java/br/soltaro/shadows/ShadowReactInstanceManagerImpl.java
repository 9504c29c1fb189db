package br.soltaro.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * React Native's JS engine (JavaScriptCore) and the bridge that runs the JS bundle in it are
 * native and can't load on a JVM: the launcher's instance manager starts no React context here.
 */
@Implements(className = "com.facebook.react.ReactInstanceManagerImpl")
public class ShadowReactInstanceManagerImpl {
    @Implementation
    protected void recreateReactContextInBackgroundFromBundleFile() {
    }
}
