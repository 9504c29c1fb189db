/*
 * Declares the host-app settings the library queries: push registration, contact permission, files
 * directory, default drawable, phone-number filtering, interception sounds, user-agent prefix,
 * dialogs, shortcut creation and predefined JSON content.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

public interface IConfiguration {
    public boolean canRegisterPush();

    ILinkHandler getLinkHandler();

    public boolean allowContactPermission();

    public String getFilesDir(Context context);

    public int getDefaultDrawableId(Context context);

    boolean shouldFilterUserPhoneNumber();

    String getPhonePermissionIntentAction();

    boolean shouldPlaySecondSoundDuringInterception();

    boolean shouldPlayFirstSoundDuringInterception();

    String getUserAgentStringPrefix(Context context);

    boolean shouldDiscoverTelcelPhoneNumberOverWebPage();

    boolean shouldShowHuaweiDialog();

    boolean shouldCreateShortcut();

    public String getPredefinedJsonContent(Context context);
}
