/*
 * Plugs a value-reporting subsystem for delivery phone numbers into the base class that never has
 * anything to report. wantToSend always returns null, doSend always returns false, and the default
 * update interval is one day.
 */
package org.fenberex.dialmyapp.deliveryphonenumber;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.ValueReportingSubsystem;

public class DeliveryPhoneNumberManager extends ValueReportingSubsystem {
    public static final Long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final Long ONE_WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);

    public DeliveryPhoneNumberManager(final Context context) {
        // Passes the subsystem name and a label to the base class.
        super(context, "DeliveryPhoneNumberManager", "delivery phone");
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return ONE_DAY_MILLIS;
    }

    @Override
    public Object wantToSend() {
        return null;
    }

    @Override
    public boolean doSend(final Object value) throws Exception {
        return false;
    }
}
