package br.soltaro;

import android.app.Application;
import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * The embedding app's Application: starts the library with its subsystems on creation.
 */
public class MainApplication extends Application {

    /**
     * The library's application object for this app, with the library's default subsystems.
     */
    public static class DialMyApp extends BaseApplication {
        public DialMyApp(final Context context) {
            super(context, "DialMyApp");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        InjectingRef.defineApplication(this, DialMyApp.class, getPackageName());
    }
}
