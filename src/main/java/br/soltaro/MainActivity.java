package br.soltaro;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The embedding app's launcher activity: React Native's host for the app's JavaScript and its
 * modules; push notifications open it.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "Wyden";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new AppPackage());
    }
}
