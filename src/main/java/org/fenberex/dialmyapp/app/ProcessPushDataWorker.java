/*
 * Takes an intent serialized as a URI string from the worker's input data and uses its action to
 * pick what to refresh: user data, well-known data, bloomer data, app configuration or company
 * profiles. doWork parses the intent, looks up the application instance, dispatches through the
 * switch and reports success whatever happens. When WorkManager runs the work in the foreground,
 * getForegroundInfoAsync supplies a silent notification built by createForegroundInfo. The profile
 * path reads optional "profiles" and "full" extras and hands the actual checking to
 * application.execute.
 */
package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import lib.sdk.core.res.DrawableResources;
import app.config.StringResources;

import org.json.JSONArray;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;

public class ProcessPushDataWorker extends Worker {

    public ProcessPushDataWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        try {
            // A missing "intentString" input gives null, in which case doWork does nothing and
            // still returns success.
            String intentString = getInputData().getString("intentString");
            BaseApplication.logInfo("ProcessPushDataWorker, intent=" + intentString);

            if(intentString!=null) {

                // URI_INTENT_SCHEME parses the "intent:" form written by Intent.toUri with the
                // same flag; a malformed string throws URISyntaxException, which the first catch
                // below handles.
                Intent intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);

                BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
                // A null application is only logged here; dispatch still goes ahead with it.
                if(application==null) BaseApplication.logInfo("ApplicationInstance is NULL");

                if(intent!=null && intent.getAction()!=null) {
                    // Actions are matched exactly and case-sensitively; an unlisted action falls
                    // out of the switch with no work and no log.
                    switch (intent.getAction()) {
                        case "userDataSendUpdateAction":
                            sendUserDataUpdate(application);
                            break;
                        case "wellKnownSendUpdateAction":
                            sendWellKnownUpdate(application);
                            break;
                        case "bloomerSendUpdateAction":
                            sendBloomerUpdate(application);
                            break;
                        case "appConfigUpdateAction":
                            sendAppConfigUpdate(application);
                            break;
                        case "forceUpdateProfiles":
                            forceUpdateProfiles(application, intent);
                            break;
                    }
                }
                else {
                    BaseApplication.logInfo("Error: Intent is NOT ready!");
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e){
            BaseApplication.logError("cannot ProcessPushDataWorker " + e.getLocalizedMessage());
        }
        // Success is returned on every path, including parse and manager errors, so WorkManager
        // does not retry this work.
        return ListenableWorker.Result.success();
    }

    public ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification must name a channel, so the channel-id constructor is
            // used there; older versions use the single-argument builder.
            builder = new Notification.Builder(context, "org.fenberex.dialmyapp.app.ringer_channel");
        }
        else builder = new Notification.Builder(context);

        Notification notification = builder
                .setContentTitle(context.getString(StringResources.updating))
                .setContentText("")
                .setSmallIcon(DrawableResources.dma_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();
        // 91 is the notification id for this foreground work; StartActivityWorker uses 1 for its
        // own.
        return new ForegroundInfo(91, notification);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.logInfo("ProcessPushDataWorker foreground info async");
        // The notification is built synchronously and returned as an already-completed future,
        // which satisfies the async signature.
        return Futures.immediateFuture(createForegroundInfo());
    }

    public final void sendUserDataUpdate(BaseApplication application){
        BaseApplication.logInfo("ProcessPushDataWorker: start userDataManagerTrySendUpdate");
        // Each send helper skips silently when the manager lookup returns null; the three
        // sendUpdateIfForced calls all pass true.
        UserDataManager udm = InjectingRef.getManager(application).get(UserDataManager.class);
        if (udm!=null) udm.sendUpdateIfForced(true);
    }

    public final void sendWellKnownUpdate(BaseApplication application){
        BaseApplication.logInfo("ProcessPushDataWorker: start wellKnownManagerTrySendUpdate");
        WellknownManager wkm = InjectingRef.getManager(application).get(WellknownManager.class);
        if (wkm!=null) wkm.sendUpdateIfForced(true);
    }

    public final void sendBloomerUpdate(BaseApplication application){
        BaseApplication.logInfo("ProcessPushDataWorker: start bloomerManagerTrySendUpdate");
        BloomerManager bm = InjectingRef.getManager(application).get(BloomerManager.class);
        // The bloomer manager is triggered through requestUpdate rather than sendUpdateIfForced.
        if (bm!=null) bm.requestUpdate();
    }

    public final void sendAppConfigUpdate(BaseApplication application){
        BaseApplication.logInfo("ProcessPushDataWorker: start appConfigTrySendUpdate");
        ConfigurationDataManager cdm = InjectingRef.getManager(application).get(ConfigurationDataManager.class);
        if (cdm!=null) cdm.sendUpdateIfForced(true);
    }

    public final void forceUpdateProfiles(BaseApplication application, Intent intent){
        BaseApplication.logInfo("ProcessPushDataWorker: start forceUpdateProfiles");
        CompanyProfileManager cpm = application.get(CompanyProfileManager.class);
        // "full" defaults to false when absent and is passed as the last argument to whichever
        // check runs below.
        boolean inCaseNoServices = intent.getBooleanExtra("full", false);
        // The presence of a "profiles" extra selects a targeted update, otherwise all profiles are
        // checked. For example profiles=["a","b"] parses to length 2 and queues
        // checkProfilesForUpdate, while "[]" parses to length 0 and queues nothing.
        if(intent.hasExtra("profiles")){
            String listString = intent.getStringExtra("profiles");
            // An empty or null value returns before the closing log line, so no "end" message is
            // written in this case.
            if(TextUtils.isEmpty(listString)) {
                BaseApplication.logInfo("ProcessPushDataWorker: profiles list to update is empty; stopping");
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(listString);
                BaseApplication.logInfo("ProcessPushDataWorker: number of profiles to update -> " + jsonArray.length());
                // The check goes to application.execute as a lambda instead of running inline,
                // capturing jsonArray and inCaseNoServices.
                if(jsonArray.length()>0) application.execute(()-> cpm.checkProfilesForUpdate(jsonArray, true, false, inCaseNoServices));
            } catch (Exception e) {
                // Invalid JSON is caught here, so it is logged with this message and never reaches
                // doWork's catch blocks.
                BaseApplication.logInfo("ProcessPushDataWorker: errors in parsing profiles to update: " + e.getLocalizedMessage());
            }
        }
        else {
            BaseApplication.logInfo("ProcessPushDataWorker: no extras found for update specific profiles; Start checking all profiles!");
            application.execute(()-> cpm.refreshAddressBook(null, inCaseNoServices));
        }
        BaseApplication.logInfo("ProcessPushDataWorker end forceUpdateProfiles");
    }
}
