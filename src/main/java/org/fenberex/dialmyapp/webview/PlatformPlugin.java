/*
 * Base class that runs each Cordova action through handleAction and lets the returned
 * ExecuteResult pick the thread and how the callback ends. execute first calls dispatch on the
 * calling thread with async false; the *_SYNC results complete the callback immediately and then,
 * like ASYNC_POOL and UI, run handleAction again with async true on the application's executor or
 * the UI thread. initialize must run before any action, since it sets application and injects
 * dependencies into the subclass.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

public abstract class PlatformPlugin extends CordovaPlugin {
    public BaseApplication application;

    public enum ExecuteResult {
        ASYNC, SYNC, ASYNC_POOL_SYNC, ASYNC_POOL, UI_SYNC, UI, WRONG
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
            ExecuteResult executeResult = dispatch(action, args, callbackContext, false);
            // The missing breaks are needed: ASYNC_POOL_SYNC and UI_SYNC complete the callback now
            // and then fall into the branch that reruns the action on another thread.
            switch (executeResult) {
                case ASYNC_POOL_SYNC:
                    completeIfNotFinished(callbackContext);
                case ASYNC_POOL:
                    application.execute(new Runnable() {
                        @Override
                        public void run() {
                            // On the second pass, any result except ASYNC completes the callback
                            // if it is still open.
                            if (dispatch(action, args, callbackContext, true) != ExecuteResult.ASYNC)
                                completeIfNotFinished(callbackContext);
                        }
                    });
                    return true;
                case UI_SYNC:
                    completeIfNotFinished(callbackContext);
                case UI:
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dispatch(action, args, callbackContext, true) != ExecuteResult.ASYNC)
                                completeIfNotFinished(callbackContext);
                        }
                    });
                    return true;
                case SYNC:
                    completeIfNotFinished(callbackContext);
                    return true;

                case ASYNC:
                    return true;
            }
            // Reached only for WRONG; it returns false unless the action already answered, which
            // Cordova treats as an unknown action.
            return callbackContext.isFinished();
        }

    public final void completeIfNotFinished(CallbackContext callbackContext) {
        if(!callbackContext.isFinished()) {
            callbackContext.success();
        }
        }

    public final ExecuteResult dispatch(final String action, final CordovaArgs args, final CallbackContext callbackContext, boolean async) {
        try {
            return handleAction(action, args, callbackContext, async);
        } catch (Throwable t) {
            application.logError(t);
            callbackContext.error(t.getMessage());
            return ExecuteResult.SYNC;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        application = InjectingRef.getApplicationInstance(webView.getContext());
        application.inject(this);
    }

    public abstract ExecuteResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean async) throws JSONException;
}
