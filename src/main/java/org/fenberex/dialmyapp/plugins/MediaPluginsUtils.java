package org.fenberex.dialmyapp.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.fenberex.dialmyapp.util.Utils;

public class MediaPluginsUtils {
    private static final String MEDIA_FOLDER = "SampleApp/Media";
    public static final String DEFAULT_QUALITY = "low";

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final int MEDIA_FILES_DELETE_DELAY = 60 * 60 * 1000; // 1 hour
    private static final int MEDIA_FILES_DELETE_REQ_CODE = 1;

    public static File getMediaDirFile(Context context) {
        return new File(context.getFilesDir() + File.separator + MEDIA_FOLDER);
    }

    public static File getMediaFile(Context context, String name) {
        File result = new File(context.getFilesDir() + File.separator + MEDIA_FOLDER, name);
        // Creates the folder so a new file can be written. getMediaDirFile does not create it.
        result.getParentFile().mkdirs();
        return result;
    }

    public static void scheduleMediaFilesDelete(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmServiceIntent = new Intent();
        // The explicit component makes only MediaFilesDeleteReceiver get this broadcast.
        alarmServiceIntent.setClassName(context.getPackageName(), MediaFilesDeleteReceiver.class.getName());

        // Same request code and same intent give the same PendingIntent, so scheduling again
        // replaces the pending alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, MEDIA_FILES_DELETE_REQ_CODE, alarmServiceIntent, Utils.getPendingIntentFlag());

        long whenTo = System.currentTimeMillis() + MEDIA_FILES_DELETE_DELAY;
        // RTC does not wake the device, so the cleanup can run later than one hour if the device
        // is asleep.
        alarmManager.set(AlarmManager.RTC, whenTo, pendingIntent);
    }

    public static final String WEB_PARAM_QUALITY = "quality";

    public static final String WEB_PARAM_QUALITY_VAL_HIGH = "high";
    public static final String WEB_PARAM_QUALITY_VAL_MEDIUM = "medium";
    public static final String WEB_PARAM_QUALITY_VAL_LOW = "low";
}
