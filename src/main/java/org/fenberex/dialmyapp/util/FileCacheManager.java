/*
 * Subsystem that copies an existing file to a target path and hands a file Uri for the copy to a
 * callback on the UI thread.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;

public class FileCacheManager extends Subsystem {
    private static final String FILE_TO_SHARE_DIR = ".fileToShareDir";
    private static final String FILE_TO_SHARE = "fileToShare.png";

    public FileCacheManager(final Context context) {
        super(context, "FileCacheManager");
    }

    /**
     * Returns false without calling back when savingFile does not exist or when the copy throws
     * IOException. Otherwise it returns true before the callback has run.
     */
    private boolean checkCachedFileAndInformIfNeeded(final File savingFile,
                                                     final File cacheDirToStoreLocalFile,
                                                     final FileCacheManagerCallback callback) {
        boolean hasCachedFile = false;

        if (savingFile.exists()) {
            try {
                // copyFile treats the second argument as the destination file, not a directory,
                // and overwrites it.
                org.apache.commons.io.FileUtils.copyFile(savingFile, cacheDirToStoreLocalFile);
            } catch (final IOException e) {
                BaseApplication.logError(e.getMessage());
                return hasCachedFile;
            }

            // application comes from Subsystem; posting keeps the callback on the UI thread
            // whichever thread did the copy.
            application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Uri points at the copy, not at savingFile.
                    callback.onUriReady(Uri.fromFile(cacheDirToStoreLocalFile));
                }
            });

            hasCachedFile = true;
        }

        return hasCachedFile;
    }

    /**
     * Receives the copy's Uri on the UI thread.
     */
    public interface FileCacheManagerCallback {
        void onUriReady(final Uri uri);
    }
}
