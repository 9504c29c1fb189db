package org.fenberex.dialmyapp.util;

import app.company.profiles.ProfileContact;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Gate for a per-contact interception script. The profile format read here carries no script, so
 * every contact found passes and interception goes on to the next checks.
 */
public class RhinoHelper {

    public static boolean shouldDoInterception(BaseApplication application, String phoneNumber, ProfileContact contact) {
        BaseApplication.logInfo("RhinoHelper: no interception script for " + phoneNumber + ", interception allowed");
        return true;
    }
}
