package org.fenberex.dialmyapp.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

import org.fenberex.dialmyapp.api.DMAController;

public class MediaFilesDeleteReceiver extends BroadcastReceiver {
    public MediaFilesDeleteReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing while the controller is in the stopped state.
        if (DMAController.getStoppedState(context)) return;

        if (intent == null) return;

        // File deletion runs in an AsyncTask, off the thread that delivers the broadcast.
        DeleteOldMediaFilesTask deleteMediaFilesAsyncTask = new DeleteOldMediaFilesTask(context);
        deleteMediaFilesAsyncTask.execute();
    }

    public static final class DeleteOldMediaFilesTask extends AsyncTask<Void, Void, Void> {
        public Context context;

        public DeleteOldMediaFilesTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... voids) {
            File[] mediaFiles = MediaPluginsUtils.getMediaDirFile(context).listFiles();
            // the folder is made only by a capture that writes there, e.g. none after captureAudio
            if (mediaFiles == null) return null;
            for (File file : mediaFiles) {
                // Only plain files are aged out. Subdirectories are left in place.
                if (!file.isFile()) continue;
                long lastModified = file.lastModified();
                // Deletes files last modified more than one hour ago.
                if (System.currentTimeMillis() - lastModified > MediaPluginsUtils.MEDIA_FILES_DELETE_DELAY) {
                    file.delete();
                }
            }
            return null;
        }
    }
}
