/*
 * Callback base class with a success hook and an error hook that by default logs and then reports
 * success with null. Latch-based subclasses let a thread block until a result arrives. asRunnable
 * adapts a Runnable so that its completion or exception is reported to this callback.
 */
package org.fenberex.dialmyapp.util;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;

public abstract class ITypedCallback<T> {

    public abstract void onSucceed(T data);

    /**
     * Subclasses that don't override this see errors as onSucceed(null), indistinguishable from a
     * success with no data.
     */
    public void onError(final int code, final String message) {
        Log.e(BaseApplication.TAG, "code: " + code + "\n" + message);
        onSucceed(null);
    }

    /**
     * The returned Runnable runs r, then calls onSucceed(null); if r throws, onError(0, message)
     * runs instead, which by default also ends in onSucceed(null). An exception thrown by
     * onSucceed itself is caught and sent to onError as well.
     */
    public Runnable asRunnable(final Runnable r) {

        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                    ITypedCallback.this.onSucceed(null);
                } catch (Exception e) {
                    ITypedCallback.this.onError(0, e.getMessage());
                }
            }
        };
    }

    public static class Await<T> extends ITypedCallback.WithResult<T, T> {
        /**
         * The await methods don't apply this on their own; a caller passes it to the timed await.
         */
        public static final int TIMEOUT_SECONDS = 4;

        @Override
        public void onSucceed(final T data) {
            // Stores the value and releases any waiting thread, which turns a callback into a
            // blocking get.
            setResult(data);
        }
    }

    public abstract static class WithResult<T, R> extends ITypedCallback<T> {
        /**
         * Count of one: the first setResult releases waiters, and later calls still overwrite the
         * volatile result, though await may already have returned.
         */
        private final CountDownLatch cdl;
        private volatile R result;

        public WithResult() {
            this.cdl = new CountDownLatch(1);
        }

        public WithResult<T, R> setResult(R result) {
            this.result = result;
            cdl.countDown();
            return this;
        }

        public R await(final R defaultValue) {
            R v = defaultValue;
            try {
                // Blocks with no limit; an interrupt returns defaultValue, and catching
                // InterruptedException leaves the thread's interrupt status cleared.
                cdl.await();
                v = result;
            } catch (InterruptedException e) {
                //do nothing
            }
            return v;
        }

        public R await(final R defaultValue, long timeout, TimeUnit unit) {
            R v = defaultValue;
            try {
                // If the time passes before setResult, await returns false and defaultValue is
                // kept; for example, await(null, TIMEOUT_SECONDS, TimeUnit.SECONDS) returns null
                // after 4 seconds without a result.
                if (cdl.await(timeout, unit))
                    v = result;
            } catch (InterruptedException e) {
                //do nothing
            }
            return v;
        }
    }

    /**
     * Shared raw-typed callback that ignores success; errors still go through the default onError,
     * which logs and then calls this empty onSucceed.
     */
    static public ITypedCallback NOOP = new ITypedCallback() {
        @Override
        public void onSucceed(Object data) {

        }
    };

}
