package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

/**
 * A receiving subsystem that DiscoveryManager asks for its capabilities, tells about the data of
 * other packages and about the replacement of this package. The hooks do nothing by default.
 */
public class DiscoverableSubsystem extends ReceivingSubsystem {

    public DiscoverableSubsystem(final Context context, final String name) {
        super(context, name);
    }

    public void fillCapabilities(final Bundle capabilities) {
    }

    public void onPackageReplaced() {
    }

    public void onReceivedOtherData(final Bundle data) {
    }

    public String getMyPackage() {
        return application.getPackageName();
    }
}
