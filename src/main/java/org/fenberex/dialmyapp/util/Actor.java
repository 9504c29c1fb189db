package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Runs its tasks one at a time, in the order they were given, on the application's SharedExecutor.
 * A failing task is logged and the next one runs.
 */
public class Actor extends AppAware<BaseApplication> {
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    public Actor(final Context context, final String name) {
        super(context, name);
    }

    public Actor(final Context context) {
        this(context, "Actor");
    }

    @Override
    public void execute(final Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            if (running) {
                return;
            }
            running = true;
        }
        application.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }

            @Override
            public String toString() {
                return name;
            }
        });
    }

    @Override
    public void executeDelayed(final Runnable task, final long delay, final TimeUnit unit) {
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, delay, unit);
    }

    private void drain() {
        while (true) {
            final Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                logError(t);
            }
        }
    }
}
