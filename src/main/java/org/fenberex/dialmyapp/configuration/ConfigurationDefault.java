/*
 * Supplies a fixed set of configuration answers, mostly constants: push registration and the
 * contact permission are off, and no GCM manager is provided. The only mutable state is a link
 * handler, which stays null until setLinkHandler is called. Two methods touch the device.
 * getFilesDir creates a ClientData folder under the app's private files directory when it is
 * missing, and getPredefinedJsonContent reads a bundled JSON asset into a string.
 */
package org.fenberex.dialmyapp.configuration;

import android.content.Context;

import java.io.File;

import lib.engine.base.config.Drawables;
import app.config.Flags;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.api.IGCMManager;
import org.fenberex.dialmyapp.api.ILinkHandler;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.StreamUtils;

public class ConfigurationDefault implements IConfiguration {
    private static final String PREDIFINED_JSON_PATH = "asset:///lib/predefined.json";
    private static final String FILES_DIR_SUBDIR = "ClientData";

    /**
     * Null until setLinkHandler is called, so callers of getLinkHandler must cope with null.
     */
    private ILinkHandler linkHandler = null;

    @Override
    public boolean canRegisterPush() {
        // GCMManager checks this in both configure and wantToSend and returns early when it is
        // false.
        return false;
    }

    @Override
    public String getFilesDir(Context context) {
        File f = new File(context.getFilesDir(), FILES_DIR_SUBDIR);
        // The folder is created only when it is missing, and an existing one is reused as it is.
        if(!f.exists())
            //noinspection ResultOfMethodCallIgnored
            f.mkdirs();

        return f.getAbsolutePath();
    }

    @Override
    public String getPredefinedJsonContent(Context context) {
        // Reads the whole asset into one string on every call, with nothing cached between calls.
        return StreamUtils.getStreamContents(StreamUtils.openAsset(context, PREDIFINED_JSON_PATH));
    }

    @Override
    public boolean shouldPlayFirstSoundDuringInterception() {
        return false;
    }

    @Override
    public boolean shouldPlaySecondSoundDuringInterception() {
        return true;
    }

    @Override
    public String getUserAgentStringPrefix(Context context) {
        return BaseApplication.getPackageForNetwork(context);
    }

    @Override
    public ILinkHandler getLinkHandler() {
        return linkHandler;
    }

    public void setLinkHandler(final ILinkHandler linkHandler) {
        this.linkHandler = linkHandler;
    }

    public IGCMManager getGCMManager() {
        return null;
    }

    @Override
    public int getDefaultDrawableId(final Context context) {
        return Drawables.dma_ic_launcher_lucy;
    }

    public boolean shouldCreateAccount() {
        return true;
    }

    public boolean shouldCreateContacts() {
        return true;
    }

    @Override
    public boolean shouldShowHuaweiDialog() {
        return false;
    }

    @Override
    public boolean shouldFilterUserPhoneNumber() {
        // Comes from the shared Flags setting instead of a value fixed in this class.
        return Flags.FILTER_USER_PHONE_NUMBER;
    }

    @Override
    public boolean shouldCreateShortcut() { return true; }

    @Override
    public boolean allowContactPermission() {
        return false;
    }

    @Override
    public String getPhonePermissionIntentAction() {
        return "";
    }

    @Override
    public boolean shouldDiscoverTelcelPhoneNumberOverWebPage() {
        return false;
    }
}
