/*
 * When handleIntent is called, it posts a check of the phone's call state to the main thread. If a
 * call is active, or the intent's "ignorePhoneState" extra is true, it opens OutgoingCallActivity
 * with the intent's extras plus two fixed extras. Otherwise nothing is started. The
 * telephonyManager field is set from outside and must be assigned before handleIntent runs,
 * because run reads it.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.activities.OutgoingCallActivity;

public class StartProfileIfCallInProgress extends Subsystem {
  /**
   * Not set by either constructor; run calls getCallState on it, so it must hold a manager before
   * the posted runnable executes.
   */
  public TelephonyManager telephonyManager;

  public StartProfileIfCallInProgress(Context application) {
    super(application, "StartProfileIfCallInProgress");
  }
  
  @Override
    public void handleIntent(final Intent intent) {
    BaseApplication.i("StartProfileIfCallInProgress in handleIntent");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
          public void run() {
          final Intent intent4outgoing = new Intent(application, OutgoingCallActivity.class);
          BaseApplication.i("StartProfileIfCallInProgress in run");

          boolean idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

          boolean ignorePhoneState = intent.getBooleanExtra("ignorePhoneState", false);

          // the profile is started only while a call is active, unless the phone state is ignored
          if(!idle || ignorePhoneState) {
            
          BaseApplication.i("StartProfileIfCallInProgress not idle");

          // The incoming extras are copied first, so the two putExtra calls that follow override
          // any "state" or "ignoreOpenAfterDelay" value the caller sent.
          intent4outgoing.putExtras(intent);
          intent4outgoing.putExtra("state", 0);
          intent4outgoing.putExtra("ignoreOpenAfterDelay", true);
          // NEW_TASK lets startActivity work from a context that is not an activity. CLEAR_TOP
          // finishes any activities above an existing OutgoingCallActivity in its task.
          intent4outgoing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          application.startActivity(intent4outgoing);
          BaseApplication.i("StartProfileIfCallInProgress finish");
          }
          }
      });
  }

  public StartProfileIfCallInProgress(Context context, String name) {
    super(context, name);
  }

}
