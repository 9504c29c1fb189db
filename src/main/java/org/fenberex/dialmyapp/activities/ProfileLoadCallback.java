/*
 * Handles a loaded company profile. It can play the notification sound, schedules
 * ShowProfileRunnable after a delay from preferences, and closes the LoadProfileActivity without
 * waiting for that runnable.
 */
package org.fenberex.dialmyapp.activities;

import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import app.config.StringResources;
import app.company.profiles.CompanyProfile;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class ProfileLoadCallback extends ITypedCallback<CompanyProfile> {

    public final LoadProfileActivity activity;
    public final String originalPhoneNumber;

    public ProfileLoadCallback(final LoadProfileActivity activity, final String originalPhoneNumber) {
        this.activity = activity;
        this.originalPhoneNumber = originalPhoneNumber;
    }

    @Override
    public void onSucceed(final CompanyProfile profile) {
        activity.logMessage("Profile=" + profile + " loaded, showing activity");
        if (activity.application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
            AsyncPlayer player = new AsyncPlayer(activity.application.getString(StringResources.dialmyapp_name));
            player.play(activity.application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
        }
        int profileShowDelay = activity.application.getPreferences().getInt("DMA_KEY_SHOW_PROFILE_DELAY_LPA", 0);
        // The default delay of 0 ms still posts the runnable, so the close below is requested
        // first. The runnable keeps using the activity's fields afterwards.
        activity.application.runOnUiThreadDelayed(new ShowProfileRunnable(this, profile), profileShowDelay, TimeUnit.MILLISECONDS);
        LoadProfileActivity.closeActivity(activity);
    }
}
