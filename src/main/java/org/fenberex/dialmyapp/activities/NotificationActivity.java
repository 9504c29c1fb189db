/*
 * Cancels notification id 1 once the activity reports it is ready.
 */
package org.fenberex.dialmyapp.activities;

public class NotificationActivity extends LucyAwareActivity {

    @Override
    public void onActivityReady() {
        super.onActivityReady();
        application.getNotificationManager().cancel(1);
    }
}
