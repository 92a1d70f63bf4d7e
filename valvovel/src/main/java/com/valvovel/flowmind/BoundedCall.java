/*
 * Runs a Callable on its own daemon thread and waits at most the given milliseconds for its
 * result. On timeout it calls the cancellation hook, interrupts the task and throws Timeout; a
 * failure inside the callable is rethrown as its original exception.
 */
package com.valvovel.flowmind;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class BoundedCall {
    private BoundedCall() {}

    static <T> T run(
            String name,
            long millis,
            Callable<T> callable,
            Runnable cancellation) throws Exception {
        final FutureTask<T> task = new FutureTask<>(callable);
        final Thread worker = new Thread(task, name);
        // Daemon, so a worker stuck past its timeout does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            try {
                // Errors from the hook are swallowed so the caller still receives Timeout.
                cancellation.run();
            } catch (RuntimeException ignored) {
            }
            task.cancel(true);
            throw new Timeout(name);
        } catch (ExecutionException failure) {
            final Throwable cause = failure.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            // A cause that is not an Exception, such as an Error, is wrapped because run only
            // declares Exception.
            throw new IllegalStateException(cause);
        }
    }

    static final class Timeout extends Exception {
        Timeout(String name) {
            super(name + " timed out");
        }
    }
}
