/*
 * Subsystem that runs the application's background, delayed and main-thread tasks, holding a
 * partial wake lock while any of them is pending. Every submitted Runnable is wrapped in a
 * CountedTask whose constructor increments pendingTasks and whose run decrements it, acquiring the
 * lock on the 0 to 1 step and releasing it on 1 to 0. waitForTasks polls that counter, and destroy
 * uses it to drain work before shutting the executors down.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedExecutor extends Subsystem {

    public static class NamedThread extends Thread {
        /**
         * Static, so thread numbers keep rising across all SharedExecutor instances.
         */
        public static final AtomicInteger threadNumber = new AtomicInteger(1);

        public NamedThread(Runnable r) {
            super(r, "SharedExecutor #" + threadNumber.getAndIncrement());
        }
    }

    public static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new NamedThread(r);
        }
    };

    /**
     * Static and unbounded: ThreadPoolExecutor adds threads above the core size only when the
     * queue refuses a task, which this queue never does, so at most 8 pool threads run.
     */
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    final public PowerManager.WakeLock wakeLock;
    final public Handler uiHandler;
    final public ExecutorService executor;
    final public ScheduledExecutorService scheduler;

    /**
     * Counts wrapped tasks from submission until they finish, including ones still waiting out a
     * delay.
     */
    final public AtomicInteger pendingTasks = new AtomicInteger();
    final public Set<CountedTask> runningTasks = Collections.synchronizedSet(new HashSet<CountedTask>());

    public SharedExecutor(Context context){
        super(context, "SharedExecutor");
        executor = new ThreadPoolExecutor(8, 128, 1, TimeUnit.SECONDS,
                workQueue, threadFactory);

        uiHandler = new Handler(application.getMainLooper());
        scheduler = Executors.newSingleThreadScheduledExecutor();
        wakeLock = application.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SharedExecutor Lock");
    }

    @Override
    public void destroy() {
        // Draining first lets queued and delayed tasks finish before shutdown; an interrupted wait
        // for termination is ignored.
        waitForTasks();
        executor.shutdown();
        scheduler.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {

        }
    }

    public void waitForTasks() {
        if (BaseApplication.IS_TEST && pendingTasks.get() != 0) {
            for (CountedTask task : runningTasks) {
                logInfo("Await: " + task.task);
            }
        }

        // Polls every 100 ms with no timeout, returning only once every counted task has finished.
        while (pendingTasks.get() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
    }

    public void execute(Runnable task) {
        executor.execute(wrapTask(task));
    }

    public void executeDelayed(final Runnable task, long delay, TimeUnit timeunit) {
        // Wrapping before scheduling counts the task, and keeps the wake lock held, for the whole
        // delay.
        final CountedTask countedTask = wrapTask(task);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                executor.execute(countedTask);
            }
        }, delay, timeunit);
    }

    @Override
    public void runOnUiThread(Runnable task) {
        uiHandler.post(wrapTask(task));
    }

    @Override
    public void runOnUiThreadDelayed(Runnable task, long delay, TimeUnit timeunit) {
        uiHandler.postDelayed(wrapTask(task), timeunit.toMillis(delay));
    }

    public CountedTask wrapTask(Runnable task) {
        // An already-wrapped task is reused, so resubmitting a CountedTask does not count it
        // twice.
        return task instanceof CountedTask ? (CountedTask)task : new CountedTask(task);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public class CountedTask implements Runnable {
        final public Runnable task;

        public CountedTask(Runnable task) {
            // Example: two submissions move the count 0→1, acquiring the lock, then 1→2; as they
            // finish it goes 2→1, then 1→0, releasing it, so each acquire is paired with one
            // release.
            int tasks = pendingTasks.incrementAndGet();
            if (BaseApplication.IS_TEST) logInfo("SharedExecutor++: " + tasks + " tasks: " + task);

            if (tasks == 1) {
                if (BaseApplication.IS_TEST) logInfo("SharedExecutor - not empty");

                wakeLock.acquire();
            }

            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable th) {
                logError("Unhandled in SharedExecutor", th);
            } finally {
                int tasks = pendingTasks.decrementAndGet();
                if (BaseApplication.IS_TEST) logInfo("SharedExecutor--: " + tasks + " tasks: " + task);

                if (tasks == 0) {
                    wakeLock.release();

                    if (BaseApplication.IS_TEST) logInfo("SharedExecutor - empty");
                }
            }
        }

        @Override
        public String toString() {
            // Delegates so log lines show the wrapped task.
            return task.toString();
        }
    }
}
