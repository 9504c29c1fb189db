/*
 * Base activity that adds each instance to a shared synchronized list in onCreate and removes it
 * in onDestroy. It kills the process when the list becomes empty after finishAllActivities has set
 * killOnExit. When the base context is attached, it injects its fields from the application, marks
 * OnAirManager as on air and starts the application, all skipped if the DMA stopped flag is set.
 * It also builds an about dialog with version details and an icon taken from IconManager.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.dma.core.config.DrawableIds;
import app.config.Flags;
import app.config.LayoutIds;
import app.config.StringResources;
import app.config.ViewIds;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;

public class AppAwareActivity extends AppCompatActivity {
    public final String tag;

    /**
     * Entries are kept in creation order, so the last element is the most recently created
     * activity still alive.
     */
    public static final List<AppAwareActivity> activities = Collections.synchronizedList(new LinkedList<AppAwareActivity>());
    public static List getActivities(){
        return activities;
    }

    /**
     * Only finishAllActivities sets this, and only to true; onDestroy reads it to decide whether
     * to kill the process.
     */
    public static volatile boolean killOnExit = false;

    public BaseApplication application;

    public OnAirManager onAirManager;
    public IconManager iconManager;

    public static void finishAll(BaseApplication application) {
        finishAllActivities(application, false);
    }

    /**
     * Runs on the UI thread. Each finish() leads to onDestroy, which removes the activity; the
     * last removal, with killOnExit true, ends the process. When excludeFromRecents is true, only
     * the first app task is hidden from recents.
     */
    public static void finishAllActivities(final BaseApplication application, final boolean excludeFromRecents) {
        killOnExit = true;
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AppAwareActivity activity : (List<AppAwareActivity>) getActivities())
                    activity.finish();

                if (excludeFromRecents) {
                    ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.AppTask> tasks = am.getAppTasks();
                        if (tasks != null && tasks.size() > 0)
                            tasks.get(0).setExcludeFromRecents(true);
                    }
                }
            }
        });
    }
    public static void goBackTopActivity(final BaseApplication application) {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends back to the newest activity; any exception is logged at info level and
                    // not rethrown.
                    if (!getActivities().isEmpty()) {
                        ((AppAwareActivity) getActivities().get(getActivities().size() - 1)).onBackPressed();
                    }
                } catch (Exception e) {
                    BaseApplication.i("onBackPressed err: " + e.getLocalizedMessage());
                }
            }
        });
    }

    {
        // Instance initializer: tag is the simple name of the runtime subclass, not
        // "AppAwareActivity".
        tag = getClass().getSimpleName();
    }

    public AppAwareActivity() {
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Runs before onCreate, so the injected fields are already set when subclasses reach
        // onCreate.
        initApplication(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activities.add(this);
        super.onCreate(savedInstanceState);

        // Strictly greater than LOLLIPOP, so this needs API 22 or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if(Flags.showTaskDescription) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), DrawableIds.dma_dialmyapp_ic_launcher);
                String appName = getString(StringResources.dialmyapp_name);
                setTaskDescription(new ActivityManager.TaskDescription(appName, icon));
            }
        }
    }

    @Override
    public void onDestroy() {
        activities.remove(this);
        // killProcess runs before super.onDestroy, so the process ends during the last activity's
        // destroy.
        if (activities.isEmpty() && killOnExit)
            android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Needs application to be set: if initApplication returned early because of the stopped flag,
     * application.get fails. Example: version name "1.2" and code 34 give "1.2 (build: 34)", which
     * is put into the about_version format.
     */
    public final AlertDialog.Builder createAlertBuilder(String title, String icon) {
        BaseApplication.i("app aware activity getAlertInfoBuider");

        DiscoveryManager discoveryManager = application.get(DiscoveryManager.class);
        View view = LayoutInflater.from(this).inflate(LayoutIds.dma_about, null);
        ((TextView) view.findViewById(ViewIds.version)).setText(String.format(getString(StringResources.about_version), discoveryManager.getVersionName() + " (build: " + discoveryManager.getVersionCode() + ')'));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title == null)
            builder.setTitle(StringResources.dialmyapp_name);
        else builder.setTitle(title);

        if (icon == null)
            builder.setIcon(DrawableIds.dma_dialmyapp_ic_launcher);
        else {
            ITypedCallback.Await<Bitmap> callback = new ITypedCallback.Await<Bitmap>();

            iconManager.getData(icon, callback);

            // A null bitmap from await falls back to the launcher icon, the same icon used when no
            // icon name is given.
            Bitmap bitmap = callback.await(null);
            if (bitmap != null)
                builder.setIcon(new BitmapDrawable(bitmap));
            else
                builder.setIcon(DrawableIds.dma_dialmyapp_ic_launcher);
        }

        builder
                .setCancelable(true)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    public void logMessage(String message) {
        BaseApplication.i(String.format("@%s %s", tag, message));
    }

    public void initApplication(Context context) {
        if(DMAController.getStoppedState(context)) {
            return;
        }
        // Uses this activity rather than the context argument; if the result is null, nothing is
        // injected and onAirManager stays null.
        application = InjectingRef.getApplicationInstance(this);

        if (application != null) {
            application.inject(this);

            // Depends on inject having filled onAirManager in the line above.
            onAirManager.setOnAir(true);
            application.startup();
        }
    }

    public void showAlert(String title, String icon) {
        // Guards against the stopped state, in which application was never set and
        // createAlertBuilder cannot work.
        if(DMAController.getStoppedState(getApplicationContext()))
            return;

        createAlertBuilder(title, icon)
                .create().show();
    }

}
