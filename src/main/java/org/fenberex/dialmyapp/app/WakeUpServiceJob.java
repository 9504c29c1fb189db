/*
 * Static helpers that schedule WorkManager jobs. The schedule methods make sure the matching
 * enqueue method runs on the main thread, posting it there when called from another thread.
 * One-time requests are tagged "one_time_start_<action>" and are skipped when work with that tag
 * is running or enqueued. Periodic requests are unique work named by their tag and use KEEP or
 * REPLACE. Bundles become Data through buildInputData, and getWorkManager tries to initialize
 * WorkManager when the first lookup fails.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// WakeUpServiceJob schedules work through WorkManager


public class  WakeUpServiceJob {
  public CountDownLatch initLatch = new CountDownLatch(0);
  public String pendingTag = null;
    
    public WakeUpServiceJob() {
    }

    public static void scheduleOneTimeWork(final String action, final long timeout, final long window, final Bundle bundle, final Context context) {

      final Handler handler = new Handler(Looper.getMainLooper());

      // Looper.myLooper() is null on threads without a looper, and such threads take the posting
      // branch.
      if( Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper()) ) {
        // called in the main thread
	enqueueOneTimeWork(action, timeout, window, bundle, context);
      } else {
	handler.post(new Runnable() {
	    @Override
	    public void run() {
		enqueueOneTimeWork(action, timeout, window, bundle, context);
	    }
	});
      }
    }

  

    // Schedules work to run without delay
    public static void scheduleImmediateWork(final String action, final Bundle bundle, final Context context) {

      // Zero delay; enqueueOneTimeWork does not read the window argument.
      scheduleOneTimeWork(action, 0, 0, bundle, context); 
    }


    /**
     * With check_new true, nothing is enqueued while work tagged for this action is running or
     * enqueued.
     */
    public static void scheduleIntentWork(final String action, final Intent intent, final Context context, final boolean check_new) {
	
      final Handler handler = new Handler(Looper.getMainLooper());

      if( Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper()) ) {
        enqueueIntentWork(action, intent, context, check_new);
      } else{
      handler.post(new Runnable() {
	      @Override
	      public void run() {
		  enqueueIntentWork(action, intent, context, check_new);
	      }
          });
      }

    }

  
    /**
     * Copies only String, Boolean, Double, Integer, Long and String[] values. Values of other
     * types and null values fail every instanceof test and are dropped.
     */
    public static Data buildInputData(final Bundle bundle, final String action) {
	  Data.Builder builder = new Data.Builder();

	  if(bundle != null) {
	    Set<String> keys = bundle.keySet();
	    Iterator<String> it = keys.iterator();
	    while (it.hasNext()) {
	      String key = it.next();
	      Object data = bundle.get(key);
	      if( data instanceof String) {
		builder.putString(key, (String)data);
	      }
	      if( data instanceof Boolean) {
		builder.putBoolean(key, (Boolean)data);
	      }
	      if( data instanceof Double) {
		builder.putDouble(key, (Double)data);
	      }
	      if( data instanceof Integer) {
		builder.putInt(key, (Integer)data);
	      }
	      if( data instanceof Long) {
		builder.putLong(key, (Long)data);
	      }
	      if( data instanceof String[] ) {
		builder.putStringArray(key, (String[])data);
	      }

	    }
	  }

	  // Written after the bundle loop, so it overrides a bundle "force" of false. The "action" put
	  // below likewise replaces an "action" extra. Data.build throws when the data exceeds
	  // WorkManager's size limit, and the enqueue methods catch and log that.
	  builder.putBoolean("force", true);
	  
	  // store the action next to the extras
	  builder.putString("action", action);
	  return builder.build();
   }

  /**
   * If the first lookup throws or returns null, WorkManager.initialize is called with a default
   * Configuration and the
   * lookup is retried. The result can still be null.
   */
  public static WorkManager getWorkManager(final Context context) {
    WorkManager work_manager;
    try {
      // The no-argument getInstance throws when WorkManager has not been initialized, which leads
      // into the initialize branch.
      work_manager = WorkManager.getInstance();
    } catch (Throwable e) {
      work_manager = null;
    }
    if( work_manager == null ) {
      try {
	    
	// initialize throws if WorkManager is already initialized; the catch leaves the result null.
	WorkManager.initialize(context, new Configuration.Builder().build());
	work_manager = WorkManager.getInstance();
      } catch (Throwable e) {
	work_manager = null;
      }
      BaseApplication.i("WorkManager getInstance() returned null, now: " + work_manager);
    }

    return work_manager;
  }

  public static void cancelOneTimeWork(final String action, final Context context) {
    try {
      // A null manager raises a NullPointerException here, which is logged. The tag also matches
      // the short prefix tag that enqueueOneTimeWork adds.
      getWorkManager(context).cancelAllWorkByTag("one_time_start_" + action);
    } catch (Throwable e) {
      BaseApplication.i("WakeUpServiceJob exception: " + e);
    }
  }

  /**
   * Answers true when the manager is missing or the query fails, so callers treat the work as
   * present and enqueue nothing. A main-thread timeout answers false, which lets the caller
   * enqueue.
   */
  public static boolean hasActiveWork(final String tag, final Context context) {
    WorkManager work_manager = getWorkManager(context);

    if(work_manager == null ) {
      return true;
    }

      Future<List<WorkInfo>>  work_live = work_manager.getWorkInfosByTag(tag);
      try {
	List<WorkInfo> work_info_list;
	
	if(Looper.myLooper() == Looper.getMainLooper()) {
	  // a blocking "get" in the main thread may freeze, so wait there only for a limited time
	  work_info_list = work_live.get(200, TimeUnit.MILLISECONDS);
	} else {
	  // Off the main thread this blocks until WorkManager answers.
	  work_info_list = work_live.get();
	}
	// the result is true when any work in the list is running or enqueued
	boolean alive = false;
	// An empty list gives false.
	for(Iterator<WorkInfo> i = work_info_list.iterator(); i.hasNext();) {
	  WorkInfo.State  status = i.next().getState();
	  if(status == WorkInfo.State.RUNNING || status == WorkInfo.State.ENQUEUED ) {
	    alive = true;
	    break;
	  }
	}
	if(alive)
	  return true;
      } catch (ExecutionException e) {
	e.printStackTrace();
	return true;
      } catch (InterruptedException e) {
	e.printStackTrace();
	return true;
      } catch (TimeoutException e) {
	BaseApplication.i("TimeoutException in get statuses tag=" + tag);
	e.printStackTrace();
	return false;
      }
      return false;
  }

  public static void enqueueIntentWork(final String action, final Intent intent, final Context context, boolean check_new) {
    
    try {
      WorkManager work_manager = getWorkManager(context);
      if(work_manager == null ) {
	throw new IllegalStateException("WorkManager is null");
      }

      if(check_new && hasActiveWork("one_time_start_" + action, context)) {
	BaseApplication.i("WorkManager job already exists action=one_time_start_" + action);
      } else {
        
	BaseApplication.i("WakeUpServiceJob workmanager create action=one_time_start_" + action);
	// Intent fields are added to the extras. A null type or package is stored as null and is later
	// dropped by buildInputData.
	Bundle bundle = intent.getExtras();
	if( bundle == null )
	  bundle = new Bundle();
	bundle.putString("intent_action", intent.getAction());
	if( intent.getData() != null )
	  bundle.putString("intent_data", intent.getData().toString());
	bundle.putString("intent_type", intent.getType());
	bundle.putString("intent_package", intent.getPackage());
	  
	// Runs DialMyAppIntentWorker after a 10 ms delay, with the intent fields and "action" in its
	// input data.
	OneTimeWorkRequest work_request =
	  new OneTimeWorkRequest.Builder(DialMyAppIntentWorker.class)
	    .addTag("one_time_start_" + action)
	  .setInitialDelay(10, TimeUnit.MILLISECONDS)
	  .setInputData(buildInputData(bundle, action))
	  .build();

	work_manager.enqueue(work_request);
      }
    } catch (Throwable e) {
      BaseApplication.i("WakeUpServiceJob exception: " + e);
    }
  }

  public static void enqueueOneTimeWork(final String action, final long timeout, final long window, final Bundle bundle, final Context context) {
    try {
	WorkManager work_manager = getWorkManager(context);
	if(work_manager == null) {
	  throw new IllegalStateException("WorkManager is null");	
	}

	// Checked on every call, unlike enqueueIntentWork's optional check.
	if(hasActiveWork("one_time_start_" + action, context)) {
	  BaseApplication.i("WorkManager job already exists action=one_time_start_" + action);
	} else {
	  BaseApplication.i("WakeUpServiceJob workmanager create action=one_time_start_" + action);
	  Data inputData = buildInputData(bundle, action);
	  // timeout is the initial delay in milliseconds.
	  OneTimeWorkRequest  work_request =
	    new OneTimeWorkRequest.Builder(DialMyAppWorker.class)
	    .setInitialDelay(timeout, TimeUnit.MILLISECONDS)
	    .addTag("one_time_start_" + action)
	    // Also under the name before "_", the subsystem DialMyAppWorker runs, so that
	    // cancelOneTimeWork(name) reaches every request of that name.
	    .addTag("one_time_start_" + action.split("_")[0])
	    .setInputData(inputData)
	    .build();

	  work_manager.enqueue(work_request);
	}
    } catch (Throwable e) {
      BaseApplication.i("WakeUpServiceJob exception: " + e);
    }
  }
  
  /**
   * The manager is not null-checked here; a null makes the enqueue call throw, and the throw is
   * caught and logged.
   */
  public static void enqueueDelayedWork(final String tag, final long timeout, final Bundle bundle, final boolean force, final Context context) {
      try {
	WorkManager work_manager = getWorkManager(context);
	// hasActiveWork is evaluated even when force is true, but its result only matters when force
	// is false.
	if( hasActiveWork(tag, context) && !force) {
	  BaseApplication.i("WorkManager job already exists action=" + tag);
	  return;
	}
	BaseApplication.i("WakeUpServiceJob create action=" + tag);

	Data inputData = buildInputData(bundle, tag);

	// periodic work repeating every "timeout" milliseconds
	PeriodicWorkRequest work_request =
	  new PeriodicWorkRequest.Builder(DialMyAppWorker.class, timeout, TimeUnit.MILLISECONDS)
	  .setInputData(inputData)
	  .addTag(tag)
	  .build();

	// a forced request replaces the existing unique work, otherwise the existing one is kept
	if (force) {
	  // REPLACE cancels the existing work under this name and enqueues the new request, which
	  // restarts the period.
	  work_manager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, work_request);
	} else {
	  // KEEP leaves any existing unfinished work under this name in place and discards the new
	  // request.
	  work_manager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, work_request);
	}
      } catch (Throwable e) {
	BaseApplication.i("WakeUpServiceJob exception: " + e);
      }
    }

  /**
   * Non-forced variant: existing periodic work with this tag is kept.
   */
  public static void scheduleDelayedWorkKeep(final String tag, final long timeout, final Bundle bundle, final Context context) {
      scheduleDelayedWork(tag, timeout, bundle, false, context);
  }

  public static void scheduleDelayedWork(final String tag, final long timeout, final Bundle bundle, final boolean force, final Context context) {
     final Handler handler = new Handler(Looper.getMainLooper());
      // Same main-thread dispatch as scheduleOneTimeWork.
      if( Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper()) ) {
        enqueueDelayedWork(tag, timeout, bundle, force, context);
     } else {
      handler.post(new Runnable() {
      @Override
      public void run() {
	enqueueDelayedWork(tag, timeout, bundle, force, context);
      }
     });
      }
   }
}
