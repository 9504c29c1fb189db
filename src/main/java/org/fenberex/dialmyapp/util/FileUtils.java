package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Removes what the app keeps in its files and cache directories.
 */
public class FileUtils {

    public static void clearApplicationData(Context context) {
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        BaseApplication.logInfo("FileUtils: application data cleared");
    }

    private static void deleteContents(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!org.apache.commons.io.FileUtils.deleteQuietly(child)) {
                BaseApplication.logInfo("FileUtils: cannot delete " + child);
            }
        }
    }
}
